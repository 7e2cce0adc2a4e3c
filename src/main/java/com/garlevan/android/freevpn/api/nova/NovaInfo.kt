package com.garlevan.android.freevpn.api.nova

/**
 * Fields of the app's own login info message; they never go to the router. ROMON holds the login
 * info of the next hop.
 */
object NovaInfo {
    val HOST = Nova.string_id(0xFD0001)
    val LOAD_JGMS = Nova.bool_id(0xFD0002)
    val JGMS = Nova.bool_id(0xFD0003)
    val ROMON = Nova.message_id(0xFD0004)
}
