/*
 * Named numeric codes for cloud, dynamic DNS and VPN settings; each field id passes its code
 * through a Nova helper matching the value kind, such as bool, string, be32, addr6 or u32.
 */
package com.garlevan.android.freevpn.api.nova

object NovaCloud {
  val CONFIG_HANDLER = 1
  val DDNS_ENABLED = Nova.bool_id(100)
  val DDNS_STATUS = Nova.string_id(101)
  val DDNS_DNS_NAME = Nova.string_id(112)
  val PUBLIC_IP_ADDR = Nova.be32_id(113)
  val DDNS_WARNING = Nova.string_id(114)
  val AUTO_TIME_ENABLED = Nova.bool_id(115)
  val DDNS_USE_LOCAL_ADDR = Nova.bool_id(116)
  val PUBLIC_IP_ADDR6 = Nova.addr6_id(124)
  val DDNS_UPDATE_INTERVAL = Nova.u32_id(125)
  val VPN_MODE = Nova.u32_id(126)

  /**
   * Plain Ints 1 to 3 rather than Nova ids, so they are values to compare, not fields to look up.
   */
  val VPN_MODE_DISABLED = 1
  val VPN_MODE_ENABLED = 2
  val VPN_MODE_STOPPED = 3

  val VPN_RELAY_IP = Nova.be32_id(127)
  val VPN_RELAY_IP6 = Nova.addr6_id(128)
  val VPN_NAME = Nova.string_id(129)
  val VPN_PORT = Nova.u32_id(130)
  val VPN_PRIV_KEY = Nova.string_id(131)
  val VPN_PUB_KEY = Nova.string_id(132)
  val VPN_PEER_PRIV_KEY = Nova.string_id(133)
  val VPN_PEER_PUB_KEY = Nova.string_id(134)
  val VPN_STATUS = Nova.string_id(135)
  val VPN_IFACE = Nova.u32_id(136)
  val VPN_CLIENT_CONFIG = Nova.string_id(137)
  val VPN_CLIENT_CONFIG_QRCODE = Nova.string_id(138)
  val HAS_VPN = Nova.bool_id(139)
}
