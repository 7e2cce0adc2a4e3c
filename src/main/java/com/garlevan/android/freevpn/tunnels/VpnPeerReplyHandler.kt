/*
 * Handles a reply message. On error, it shows the error text in a short toast on the UI thread.
 * Otherwise, it adds newTunnel with false as the second argument, calls launchShareIntent unless
 * the fragment's "no_share" argument is true, and then calls dismiss.
 */
package com.garlevan.android.freevpn.tunnels

import android.widget.Toast
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.tunnels.utils.launchShareIntent

internal class VpnPeerReplyHandler(
    private val act: MainActivity,
    private val newTunnel: TunnelConfig,
    private val fragment: WinboxTunnelFragment,
    private val dismiss: () -> Unit
) : (Message) -> Unit {
    override fun invoke(rsp: Message) {
        if (rsp.hasErrors()) {
            act.runOnUiThread {
                Toast.makeText(act, rsp.error, Toast.LENGTH_SHORT).show()
            }
        } else {
            act.addTunnel(newTunnel, false)
            // Missing arguments or a missing "no_share" key both count as false, so
            // launchShareIntent is called by default.
            if (!(fragment.arguments?.getBoolean("no_share", false) ?: false)) {
                launchShareIntent(newTunnel, fragment.requireContext(), rsp)
            }
            dismiss()
        }
    }
}
