package com.garlevan.android.freevpn.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Receives Intent.ACTION_USER_UNLOCKED while the app process runs.
 */
class UserUnlockReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // handled by the background job
    }

    companion object {
        private var receiver: UserUnlockReceiver? = null

        /**
         * Registers one receiver on the application context; later calls do nothing.
         */
        @Synchronized
        fun ensureReceiverRegistered(context: Context) {
            if (receiver != null) return
            val userUnlockReceiver = UserUnlockReceiver()
            val filter = IntentFilter(Intent.ACTION_USER_UNLOCKED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.applicationContext.registerReceiver(userUnlockReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.applicationContext.registerReceiver(userUnlockReceiver, filter)
            }
            receiver = userUnlockReceiver
        }
    }
}
