package com.garlevan.android.freevpn.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.tunnels.model.TunnelManager
import com.wireguard.android.backend.Tunnel

/**
 * Receives Intent.ACTION_USER_UNLOCKED while the app process runs.
 */
class UserUnlockReceiver : BroadcastReceiver() {

    /**
     * With auto-connect on, connects the last tunnel, as a connect from the tunnel list would.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (!VPNApplication.Settings.autoConnect) return
        val tunnel = VPNApplication.lastTunnel ?: return
        Toast.makeText(context, R.string.boot_connecting_to_vpn, Toast.LENGTH_SHORT).show()
        if (VPNApplication.tunnelManager.connect(tunnel.uid, false) == TunnelManager.ConnectResult.OK) {
            VPNApplication.lastState = Tunnel.State.UP
            VPNApplication.prefsSaveState(context)
        }
    }

    companion object {
        private var registeredOn: Context? = null

        /**
         * Registers one receiver on the application context; later calls for the same application
         * do nothing.
         */
        @Synchronized
        fun ensureReceiverRegistered(context: Context) {
            if (registeredOn === context.applicationContext) return
            registerExported(context.applicationContext, UserUnlockReceiver(), IntentFilter(Intent.ACTION_USER_UNLOCKED))
            registeredOn = context.applicationContext
        }
    }
}
