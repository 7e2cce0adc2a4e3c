package com.garlevan.android.freevpn.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build

/**
 * Receives ConnectivityManager.CONNECTIVITY_ACTION while the app process runs.
 */
class NetChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // handled by the background job
    }

    companion object {
        private var receiver: NetChangeReceiver? = null

        /**
         * Registers one receiver on the application context; later calls do nothing.
         */
        @Synchronized
        fun ensureReceiverRegistered(context: Context) {
            if (receiver != null) return
            val netChangeReceiver = NetChangeReceiver()
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.applicationContext.registerReceiver(netChangeReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.applicationContext.registerReceiver(netChangeReceiver, filter)
            }
            receiver = netChangeReceiver
        }
    }
}
