/*
 * Handles each poll result of the cloud config. The message is always stored as msgDdns. Once VPN
 * mode is enabled and the port, public key and interface are all set, the fragment sets up the
 * peer, and both the timeout and the polling stop.
 */
package com.garlevan.android.freevpn.tunnels

import com.garlevan.android.freevpn.api.helpers.ItemPoller
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaCloud

class ConfigLoadListener(val fragment: WinboxTunnelFragment, val timeoutTask: ConfigTimeoutTask, val configPoller: ItemPoller) :
    ItemPoller.OnItemLoadListener {
    override fun onObjectChanged(obj: Message) {
    }

    override fun onObjectRemoved(obj: Message) {
    }

    override fun onStopped() {
    }

    override fun onLoaded(message: Message) {
        fragment.msgDdns = message
        var vpnEnabled =
            message.get(NovaCloud.VPN_MODE, NovaCloud.VPN_MODE_DISABLED) == NovaCloud.VPN_MODE_ENABLED
        // A value of -1, or an empty key, marks a missing field; any other value counts as
        // defined.
        var vpnPortDefined: Boolean = (message.get(NovaCloud.VPN_PORT, -1) != -1)
        var vpnPubKey = message.get(NovaCloud.VPN_PUB_KEY, "")
        var vpnPubKeyDefined = vpnPubKey.length > 0
        var vpnIfacePresent: Boolean = (message.get(NovaCloud.VPN_IFACE, -1) != -1)
        if (vpnEnabled && vpnPortDefined && vpnPubKeyDefined && vpnIfacePresent) {
            fragment.setupVpnPeer(message)
            timeoutTask.cancel()
            configPoller.stop()
        }
    }

}
