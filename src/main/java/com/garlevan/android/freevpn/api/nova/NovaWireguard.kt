/*
 * Holds the WireGuard field keys, numbered from 1001 to 1029. Each is built through the Nova
 * factory that matches its value kind: string for keys, u32 for ports and counters, and message
 * for endpoints and address lists.
 */
package com.garlevan.android.freevpn.api.nova

object NovaWireguard {
    val PRIVATE_KEY = Nova.string_id(1001)
    val PUBLIC_KEY = Nova.string_id(1002)
    val LISTEN_PORT = Nova.u32_id(1003)
    val FWMARK = Nova.u32_id(1004)
    /**
     * Numbered 1024, apart from the other peer fields at 1005 to 1016; the order of declarations
     * does not follow the numbers.
     */
    val PEER_PRIVATE_KEY = Nova.string_id(1024)
    val PEER_PUBLIC_KEY = Nova.string_id(1005)
    val PEER_ENDPOINT = Nova.message_id(1006)
    val PEER_WG_INTERFACE = Nova.u32_id(1007)
    val PEER_ALLOWED_IPS = Nova.message_array_id(1008)
    val PEER_PRESHARED_KEY = Nova.string_id(1009)
    val PEER_PERSISTENT_KEEPALIVE = Nova.u32_id(1010)
    val PEER_ENDPOINT_PORT = Nova.u32_id(1014)
    val PEER_RX = Nova.u32_id(1011)
    val PEER_TX = Nova.u32_id(1012)
    val PEER_LAST_HANDSHAKE = Nova.u32_id(1013)
    val PEER_CURRENT_ENDPOINT = Nova.message_id(1015)
    val PEER_CURRENT_ENDPOINT_PORT = Nova.u32_id(1016)
    val CLIENT_ADDRESS = Nova.message_array_id(1019)
    val CLIENT_DNS = Nova.message_array_id(1020)
    val CLIENT_ENDPOINT = Nova.message_id(1021)
    val CLIENT_SET_PRESHARED = Nova.bool_id(1022)
    val CLIENT_PUBLIC_KEY = Nova.string_id(1023)
    val CLIENT_KEEPALIVE = Nova.u32_id(1028)
    val CLIENT_LISTEN_PORT = Nova.u32_id(1029)
}
