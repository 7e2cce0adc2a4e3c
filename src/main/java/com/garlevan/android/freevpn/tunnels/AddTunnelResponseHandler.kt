/*
 * Completes tunnel creation once the router replies. On error it shows a toast and leaves the
 * dialog open. On success it fills newTunnel's interface address and files token from the reply
 * and saves it through the activity. It then either flags the tunnel's VPN sheet to open or
 * launches a share intent, and dismisses.
 */
package com.garlevan.android.freevpn.tunnels

import android.widget.Toast
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.tunnels.utils.launchShareIntent

internal class AddTunnelResponseHandler(
    val act: MainActivity,
    val freeAddrs: List<Int>,
    val newTunnel: TunnelConfig,
    val fragment: WinboxTunnelFragment,
    val dismiss: () -> Unit
) :
    (Message) -> Unit {
    override fun invoke(rsp: Message) {
        if (rsp.hasErrors()) {
            act.runOnUiThread {
                Toast.makeText(act, rsp.getError(), Toast.LENGTH_SHORT).show()
            }
        } else {
            // first() is evaluated even when the slot is present, so freeAddrs must not be empty.
            val address =
                rsp.get(NovaBth.ADDRESS_SLOT, freeAddrs.first())
            val token = rsp.get(NovaBth.FILE_ACCESS_TOKEN, "")
            // The slot number is appended to fixed prefixes, so slot 7 yields a /32 IPv4 and a
            // /128 IPv6 address, both ending in 7.
            val ip6 = "fc00:0:0:216::" + address.toString()
            val ip4 = "192.168.216." + address.toString()
            var ifaceAddress = "$ip4/32,$ip6/128"

            newTunnel.ifaceAddress = ifaceAddress
            newTunnel.filesToken = token

            val tunnelId = act.addTunnel(newTunnel, false)
            // Missing fragment arguments count as no_share false.
            val noShare = fragment.arguments?.getBoolean("no_share", false) ?: false
            if (noShare || !fragment.isShare()) {
                VPNApplication.Companion.Flags.openVpnSheet = tunnelId
            } else {
                launchShareIntent(newTunnel, act, rsp)
            }
            dismiss()
        }
    }

}
