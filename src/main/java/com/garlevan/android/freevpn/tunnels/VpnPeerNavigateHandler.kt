/*
 * Handles a reply message by saving newTunnel through addTunnel, then, on the UI thread, clearing
 * the bound connection and going up two navigation levels.
 */
package com.garlevan.android.freevpn.tunnels

import androidx.navigation.fragment.findNavController
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig

internal class VpnPeerNavigateHandler(
    private val act: MainActivity,
    private val newTunnel: TunnelConfig,
    private val fragment: WinboxTunnelFragment
) : (Message) -> Unit {
    override fun invoke(rsp: Message) {
        act.addTunnel(newTunnel)
        // The controller is taken from the fragment before the UI-thread block runs.
        val navController = fragment.findNavController()
        act.runOnUiThread {
            act.bindConnection(null)
            // Two navigateUp calls in a row step back two destinations.
            navController.navigateUp()
            navController.navigateUp()
        }
    }
}
