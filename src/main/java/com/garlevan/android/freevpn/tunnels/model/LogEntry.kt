package com.garlevan.android.freevpn.tunnels.model

/**
 * All fields are var, so an entry can change after it is built.
 */
data class LogEntry(
    var uid: Long,
    var level: Int,
    var tag: String,
    var message: String,
    var extra: String
)
