/*
 * Ethernet rate field code and its display table.
 */
package com.garlevan.android.freevpn.api.nova

object NovaEth {
  val RATE = Nova.u32_id(0x44e)
  /**
   * Pairs of number and unit text by index, e.g. 4 gives "2.5" and "Gbps"; indices above 10 throw.
   */
  val rates = arrayOf(
    "unknown" to "",
    "10" to "Mbps",
    "100" to "Mbps",
    "1" to "Gbps",
    "2.5" to "Gbps",
    "5" to "Gbps",
    "10" to "Gbps",
    "25" to "Gbps",
    "40" to "Gbps",
    "50" to "Gbps",
    "100" to "Gbps")
}
