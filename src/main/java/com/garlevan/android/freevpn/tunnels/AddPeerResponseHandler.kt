/*
 * Reports the result of an add-peer request: an error is shown as a short toast on the UI thread,
 * and only a successful reply calls dismiss.
 */
package com.garlevan.android.freevpn.tunnels

import android.widget.Toast
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.api.message.Message

internal class AddPeerResponseHandler(
    val act: MainActivity,
    val dismiss: () -> Unit
) : (Message) -> Unit {
    override fun invoke(rsp: Message) {
        if (rsp.hasErrors()) {
            act.runOnUiThread {
                Toast.makeText(act, rsp.getError(), Toast.LENGTH_SHORT).show()
            }
        } else {
            dismiss()
        }
    }

}
