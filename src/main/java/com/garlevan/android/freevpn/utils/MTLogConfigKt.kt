/*
 * Adds two logging endpoint addresses as properties on the MTLog companion.
 */
@file:JvmName("MTLogConfigKt")

package com.garlevan.android.freevpn.utils

val MTLog.Companion.LOG2_URL get() = "https://log-host.example/bthlog/log2.php"
val MTLog.Companion.LOG_URL get() = "https://log-host.example/bthlog/log.php"
