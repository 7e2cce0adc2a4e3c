/*
 * Stores any reply as msgDdns and moves the fragment to the offer page.
 */
package com.garlevan.android.freevpn.tunnels

import com.garlevan.android.freevpn.api.message.Message

internal class DdnsResponseHandler(
    val fragment: WinboxTunnelFragment
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        fragment.msgDdns = msg
        fragment.setState(WinboxTunnelFragment.State.PAGE_OFFER)
    }

}
