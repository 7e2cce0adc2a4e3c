/*
 * Saves the resolver reply as msgDns and puts the first known server address into the tunnel's DNS
 * field on the UI thread.
 */
package com.garlevan.android.freevpn.tunnels

import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaResolver

internal class DnsResponseHandler(
    val fragment: WinboxTunnelFragment,
    val act: MainActivity
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        fragment.msgDns = msg
        val staticServers: Array<Message> =
            fragment.msgDns.get(NovaResolver.SERVERS, arrayOf<Message>())
        val dynamicServers: Array<Message> =
            fragment.msgDns.get(NovaResolver.DYNAMIC_SERVERS, arrayOf<Message>())
        // Static servers are added before dynamic ones, so a static address wins. Missing lists
        // default to empty, and with no addresses the field keeps its text.
        val addrs = ArrayList<String>()
        addrs.addAll(fragment.getIpAddrs(staticServers))
        addrs.addAll(fragment.getIpAddrs(dynamicServers))

        if (addrs.isNotEmpty()) {
            act.runOnUiThread {
                fragment.binding.tunnelDnsText.setText(addrs.first())
            }
        }
    }

}
