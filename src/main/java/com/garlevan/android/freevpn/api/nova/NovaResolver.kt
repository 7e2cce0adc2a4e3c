/*
 * Resolver field codes and flag values.
 */
package com.garlevan.android.freevpn.api.nova

object NovaResolver {
  val CACHE_ENABLED = Nova.bool_id(0x3)

  val SERVERS = Nova.message_array_id(0xa)

  val DYNAMIC_SERVERS = Nova.message_array_id(0xb)

  val ADDR4 = Nova.be32_id(0x1)

  val ADDR6 = Nova.addr6_id(0x2)

  val FLAGS = Nova.u32_id(0x3)

  const val RESOLVER = 2

  object ServerFlags {
    /**
     * A single-bit value, tested by and-ing it with a flags word.
     */
    const val FROM_VPN = 0x1
  }
}
