/*
 * Runs when the config wait expires: shows a generic unknown-error message in the fragment and
 * stops the config poller.
 */
package com.garlevan.android.freevpn.tunnels

import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.api.helpers.ItemPoller
import java.util.TimerTask

class ConfigTimeoutTask(val fragment: WinboxTunnelFragment, val configPoller: ItemPoller) :
    TimerTask() {
    override fun run() {
        fragment.setError(fragment.getString(R.string.error_freevpn_unknown), "")
        configPoller.stop()
    }
}
