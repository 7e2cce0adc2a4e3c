/*
 * Defines field ids for user and login data, as static fields that Java can read. Their numbers
 * run from 1 to 9, with 6 absent; USER_NAME, for example, has key 0x20000001.
 */
package com.garlevan.android.freevpn.api.nova

/**
 * User and login fields; Java reads them too.
 */
object NovaUserman {
    @JvmField val USER_NAME = Nova.string_id(1)
    @JvmField val USER_PASSWORD = Nova.string_id(2)
    @JvmField val USER_POLICY = Nova.u32_id(3)
    @JvmField val USER_CHALLENGE = Nova.raw_id(4)
    @JvmField val USER_RESPONSE = Nova.raw_id(5)
    @JvmField val USER_CONN_TYPE = Nova.u32_id(7)
    @JvmField val USER_BOARDNAME = Nova.string_id(8)
    @JvmField val WINBOX_REQVER = Nova.string_id(9)
}
