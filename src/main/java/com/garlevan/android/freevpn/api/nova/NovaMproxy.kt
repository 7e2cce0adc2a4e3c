package com.garlevan.android.freevpn.api.nova

/**
 * Fields of the relay request that opens a session to a MAC address.
 */
object NovaMproxy {
    val MACADDR = Nova.raw_id(1)
    val SECURE = Nova.bool_id(2)
    val USERNAME = Nova.string_id(3)
    val PASSWORD = Nova.string_id(4)
}
