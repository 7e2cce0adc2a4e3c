/*
 * Device field codes in the 0x10000 range, typed through Nova helpers, with the two 64-bit
 * counters built through u64_id.
 */
package com.garlevan.android.freevpn.api.nova

object NovaDevice {
  val TYPE = Nova.u32_id(0x10001)
  val LNAME = Nova.string_id(0x10005)
  val UNAME = Nova.string_id(0x10006)
  val LAST_LINK_DOWN_TIME = Nova.u32_id(0x10037)
  val LAST_LINK_UP_TIME = Nova.u32_id(0x10038)
  val LINK_DOWNS = Nova.u32_id(0x10039)
  val ANSW_RX_B_64 = Nova.u64_id(0x100d3)
  val ANSW_TX_B_64 = Nova.u64_id(0x100d4)

  /**
   * Plain Ints, not Nova ids, meant for comparison rather than lookup.
   */
  val T_ETH = 1
  val T_BRIDGE = 12
  val T_WIRELESS = 35
  val T_LTE = 58
  val T_WIREGUARD = 70
}
