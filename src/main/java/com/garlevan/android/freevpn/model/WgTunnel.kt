/*
 * Observable WireGuard tunnel handle that binds the selected tunnel's uid and name to the UI and
 * tracks its backend state. When the backend reports a change, onStateChange stores the state and
 * time, refreshes the state binding and the document provider roots, then broadcasts the new
 * state.
 */
package com.garlevan.android.freevpn.model

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.garlevan.android.freevpn.BR
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.providers.BthFileProvider
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.wireguard.android.backend.Tunnel

class WgTunnel : BaseObservable(), Tunnel {

	var since: Long = 0

	var tunnelName: String = ""
		private set

	@get:Bindable
	var uid: Long = -1
		private set

	@get:Bindable
	var state: Tunnel.State = Tunnel.State.DOWN
		private set

	fun set(uid: Long, name: String) {
		this.uid = uid
		tunnelName = name
		notifyChange()
	}

	fun set(tc: TunnelConfig?) {
		set(tc?.uid ?: -1, tc?.name ?: "")
	}

	override fun getName(): String {
		return tunnelName
	}

	override fun onStateChange(newState: Tunnel.State) {
		state = newState
		since = System.currentTimeMillis()
		notifyPropertyChanged(BR.state)
		val ctx = VPNApplication.get()
		BthFileProvider.notifyRootsChanged(ctx)
		VPNApplication.broadcastStateChanged(newState);
	}

	val isUp: Boolean
		get() = state == Tunnel.State.UP
}
