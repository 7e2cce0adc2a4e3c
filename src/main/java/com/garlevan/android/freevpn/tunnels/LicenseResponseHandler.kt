/*
 * Stores each license reply in the fragment as msgLic, with no other effect.
 */
package com.garlevan.android.freevpn.tunnels

import com.garlevan.android.freevpn.api.message.Message

internal class LicenseResponseHandler(
    val fragment: WinboxTunnelFragment
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        fragment.msgLic = msg
    }

}
