/*
 * Runs one tunnel connection attempt at a time as a process-wide singleton. connect starts the
 * tunnel, then two tasks on one Timer thread race: a poll that reports success once a handshake is
 * seen, and a 10-second timeout that disconnects and reports failure. Whichever fires first
 * cancels both, and cancel stops the tasks and drops the tunnel.
 */
package com.garlevan.android.freevpn.utils

import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.tunnels.model.TunnelManager

import java.util.Timer
import java.util.TimerTask

class VpnConnectionHelper private constructor() {
    companion object {
        private var helper = VpnConnectionHelper()
        val instance get() = helper
    }
    private val timer = Timer()
    private var connectTimerTask: TimerTask? = null
    private var connectTimeoutTimerTask: TimerTask? = null
    private var selectedTunnel: TunnelConfig? = null

    fun connect(tunnelConfig: TunnelConfig,
                onSuccess: (() -> Unit)? = null,
                onFailure: (() -> Unit)? = null): Boolean {
        // A new call abandons any pending attempt, which also disconnects the tunnel once one has
        // been selected.
        if (isConnecting()) cancel()
        this.selectedTunnel = tunnelConfig
        // If this tunnel is already the active one and has a handshake, succeeds at once without
        // reconnecting.
        if (tunnelConfig.uid == VPNApplication.tunnel.uid && VPNApplication.lastHandshake > 0) {
            onSuccess?.let { it() }
            return true
        }
        VPNApplication.tunnelManager.disconnect()
        val res = VPNApplication.tunnelManager.connect(tunnelConfig.uid, true)
        // The return value only says the connect request was accepted; the outcome arrives later
        // through the callbacks, which run on the Timer thread.
        if (res == TunnelManager.ConnectResult.OK) {
            cancelTimers()
            // Poll until the connection is up and a handshake has happened
            connectTimerTask = (object : TimerTask() {
                override fun run() {
                    if (!VPNApplication.connecting && VPNApplication.lastHandshake > 0) {
                        cancelTimers()
                        onSuccess?.let { it() }
                    }
                }
            })
            // Provide info on connection timeout
            connectTimeoutTimerTask = (object : TimerTask() {
                override fun run() {
                    cancelTimers()
                    VPNApplication.tunnelManager.disconnect()
                    onFailure?.let {it()}
                }
            })
            // The poll starts after 100 ms and repeats every 500 ms, and the timeout fires once
            // after 10 s, so about 20 polls get a chance first.
            timer.scheduleAtFixedRate(connectTimerTask, 100, 500)
            timer.schedule(connectTimeoutTimerTask, 10000)
        }
        return res == TunnelManager.ConnectResult.OK
    }

    private fun cancelTimers() {
        connectTimerTask?.cancel()
        connectTimeoutTimerTask?.cancel()
        // Nulling the tasks is what makes isConnecting return false.
        connectTimerTask = null
        connectTimeoutTimerTask = null
    }

    private fun cancelConnection() {
        // selectedTunnel is never cleared, so after the first connect every cancel disconnects.
        if (selectedTunnel != null)
            VPNApplication.tunnelManager.disconnect()
    }

    fun isConnecting(): Boolean {
        return connectTimerTask != null
    }

    fun cancel() {
        cancelTimers()
        cancelConnection()
    }
}
