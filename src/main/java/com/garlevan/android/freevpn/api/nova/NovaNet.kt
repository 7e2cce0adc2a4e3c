/*
 * Plain Int constants, written in decimal or hex, with no Nova typing helper.
 */
package com.garlevan.android.freevpn.api.nova

object NovaNet {
  const val DEVICES  = 0

  const val ADDRS = 1

  const val IPT_NAT_RULES = 5

  const val ARPS = 0x8

  const val ADDRLIST_ENTRIES = 0x23

  const val DEV_LISTS = 90

  const val ADDRLIST6_ENTRIES = 0x30

  const val WIREGUARD_PEERS = 110
}
