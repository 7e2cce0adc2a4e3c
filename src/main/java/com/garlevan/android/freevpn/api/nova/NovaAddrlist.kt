package com.garlevan.android.freevpn.api.nova

/**
 * Ids pair a number with a type helper; the value sent must match it, e.g. u32 for TIMEOUT.
 */
object NovaAddrlist {
    val ADDR_FROM = Nova.be32_id(3) // IPv4 addr_from
    val ADDR_TO = Nova.be32_id(4) // IPv4 addr_to
    val TIME_CREATED = Nova.u32_id(10) // time when entry was created
    val TIMEOUT = Nova.u32_id(5)
    val ADDR6_PREFIX = Nova.addr6_id(6) // IPv6 prefix
    val ADDR6_LEN = Nova.u32_id(7) // IPv6 prefix length
    val DNS_NAME = Nova.string_id(8) // dynamic dns list dns name
    val PARENT_ID = Nova.u32_id(9) // uniq ID of parent entry in dynamic dns list
    val FLUSH_ON_ADD = Nova.bool_id(11)
}
