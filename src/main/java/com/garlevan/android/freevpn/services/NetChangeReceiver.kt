package com.garlevan.android.freevpn.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.VPNApplication.ToggleState
import com.garlevan.android.freevpn.workers.ConnectivityWorker
import com.garlevan.android.freevpn.workers.DiscoveryWorker
import com.wireguard.android.backend.Tunnel

/**
 * Receives ConnectivityManager.CONNECTIVITY_ACTION while the app process runs.
 */
class NetChangeReceiver : BroadcastReceiver() {

    /**
     * Checks the tunnel's connectivity. In keep alive mode, a running tunnel that has its router's
     * software id is paused when that router answers discovery on this network, and resumed when
     * another router answers.
     */
    override fun onReceive(context: Context, intent: Intent) {
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(ConnectivityWorker::class.java).build())

        if (!VPNApplication.Settings.zombieMode || VPNApplication.failed || VPNApplication.state != Tunnel.State.UP) return
        val swId = VPNApplication.activeTunnel?.swId
        if (swId.isNullOrBlank()) return
        DiscoveryWorker.start { routerboard ->
            val app = VPNApplication.get()
            if (routerboard.softwareid == swId) {
                if (!VPNApplication.paused) {
                    val error = app.pauseActiveTunnel()
                    app.buildTunnelToggleNotification(if (error.isEmpty()) ToggleState.PAUSED else ToggleState.ERROR, error)
                }
                true
            } else {
                if (VPNApplication.paused) {
                    val error = app.resumeActiveTunnel()
                    app.buildTunnelToggleNotification(if (error.isEmpty()) ToggleState.RESUMED else ToggleState.ERROR, error)
                }
                false
            }
        }
    }

    companion object {
        private var registeredOn: Context? = null

        /**
         * Registers one receiver on the application context; later calls for the same application
         * do nothing.
         */
        @Synchronized
        fun ensureReceiverRegistered(context: Context) {
            if (registeredOn === context.applicationContext) return
            registerExported(context.applicationContext, NetChangeReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            registeredOn = context.applicationContext
        }
    }
}

/** Registers receiver for filter, exported from Android 13 on, where the flag is needed. */
internal fun registerExported(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    } else {
        context.registerReceiver(receiver, filter)
    }
}
