/*
 * Writes each message to logcat first, then stores the same level, tag and text in LogDatabase, so
 * both hold every entry.
 */
package com.garlevan.android.freevpn.utils

import android.util.Log
import com.garlevan.android.freevpn.database.LogDatabase

/**
 * Logs to logcat and stores the same entry in LogDatabase.
 */
class MTLog {
    companion object {
        /**
         * JvmStatic lets Java callers write MTLog.d(tag, msg) without naming Companion.
         */
        @JvmStatic
        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
            LogDatabase.log(Log.DEBUG, tag, msg)
        }

        @JvmStatic
        fun i(tag: String, msg: String) {
            Log.i(tag, msg)
            LogDatabase.log(Log.INFO, tag, msg)
        }

        @JvmStatic
        fun w(tag: String, msg: String) {
            Log.w(tag, msg)
            LogDatabase.log(Log.WARN, tag, msg)
        }

        @JvmStatic
        fun e(tag: String, msg: String) {
            Log.e(tag, msg)
            LogDatabase.log(Log.ERROR, tag, msg)
        }
    }
}
