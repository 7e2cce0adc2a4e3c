/*
 * Checks a WireGuard tunnel's health as a WorkManager job and always reports success. While paused
 * it does nothing; if the tunnel dropped from UP it asks the tunnel manager to reconnect. Once the
 * tunnel is UP with an endpoint listed as active, it compares byte counters with the previous run
 * and may request an endpoint update.
 */
package com.garlevan.android.freevpn.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.utils.MTLog
import com.wireguard.android.backend.Tunnel

class ConnectivityWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        /**
         * These are counters from the previous run, kept in the companion so that they outlast
         * each worker instance in the process. Both start at zero, so on a first run any sent
         * bytes with nothing received trigger an update.
         */
        private var rxBytes = 0L
        private var txBytes = 0L
    }

    override fun doWork(): Result {

        if (VPNApplication.paused) {
            return Result.success()
        }

        if (VPNApplication.state != Tunnel.State.UP) {
            if (VPNApplication.lastState == Tunnel.State.UP) { // Lost connection
                MTLog.d("ConnectivityWorker", "Tunnel should be up, but it's not.")
                VPNApplication.tunnelManager.connect(VPNApplication.prefsGetId(VPNApplication.get()), false)
            }
            return Result.success()
        }

        val endpointHosts = VPNApplication.getActiveEndpoints(false)

        val t = VPNApplication.tunnelManager
        // An address family counts only if its VPN endpoint is set and its endpointSn value is
        // among the active endpoints.
        val found4 = t.endpointVpn4.isNotBlank() && endpointHosts.contains(t.endpointSn4)
        val found6 = t.endpointVpn6.isNotBlank() && endpointHosts.contains(t.endpointSn6)

        if (!found4 && !found6) {
            MTLog.d("ConnectivityWorker", "Not hole-punched")
            return Result.success()
        }

        val stats = VPNApplication.statistics
        val rxb = stats.totalRx()
        val txb = stats.totalTx()

        MTLog.d("ConnectivityWorker", "Checking connectivity: $rxb .. $rxBytes")

        // Traffic goes out but nothing comes back: refresh the endpoint
        if (rxb == rxBytes && txb != txBytes && txb > 0) {
            MTLog.d("ConnectivityWorker", "Update endpoints")
            VPNApplication.updateEndpoint()
        }
        // Example: the last run saw rx=1000 and tx=500, and this run sees rx=1000 and tx=800, so
        // an update is requested. The counters are stored either way.
        rxBytes = rxb
        txBytes = txb

        return Result.success()
    }
}
