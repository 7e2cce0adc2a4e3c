package com.garlevan.android.freevpn.tunnels.utils

import com.wireguard.config.Config

/**
 * both IPv4 and IPv6 addresses can be present in case of DNS-name is used,
 * [IpAddr.getIP] should be used to get one
 */
data class TunnelConfigData(
	val tunnelConfig: Config,
	val snAddr: IpAddr,
	val vpnAddr: IpAddr,
	val ipver: TunnelUtils.IPVersion,
)
