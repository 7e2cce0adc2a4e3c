/*
 * On an error reply, shows the error in the fragment and ends the config wait by cancelling the
 * timeout and stopping the poller; replies without errors are ignored.
 */
package com.garlevan.android.freevpn.tunnels

import com.garlevan.android.freevpn.api.helpers.ItemPoller
import com.garlevan.android.freevpn.api.message.Message

internal class ConfigErrorHandler(
    val fragment: WinboxTunnelFragment, val timeoutTask: ConfigTimeoutTask, val configPoller: ItemPoller
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        if (msg.hasErrors()) {
            fragment.setError(msg.error, "")
            timeoutTask.cancel()
            configPoller.stop()
        }
    }

}
