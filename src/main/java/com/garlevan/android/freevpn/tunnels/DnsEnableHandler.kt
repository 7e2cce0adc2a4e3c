/*
 * Reports only a failed DNS-enable request, as a short fixed toast posted to the UI thread; a
 * successful reply does nothing.
 */
package com.garlevan.android.freevpn.tunnels

import android.widget.Toast
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.api.message.Message

internal class DnsEnableHandler(
    val act: MainActivity
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        if (msg.hasErrors()) {
            act.runOnUiThread {
                Toast.makeText(act, "Failed to enable DNS server on router", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

}
