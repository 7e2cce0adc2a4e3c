/*
 * Holds a host name together with the first IPv4 address it resolves to and, when IPv6 is allowed,
 * the first IPv6 address. resolve() fills in the addresses and records the time it ran. The
 * getters then pick between the two addresses using the global IPv6 setting and a preference flag.
 */
package com.garlevan.android.freevpn.tunnels.utils

import com.garlevan.android.freevpn.VPNApplication.Settings
import com.garlevan.android.freevpn.utils.MtUtils
import java.net.InetAddress
import java.net.UnknownHostException

class IpAddr constructor(@get:JvmName("getDNS") val dns: String) {
	@get:JvmName("getIPv4")
	var ipv4: InetAddress? = null
		private set
	@get:JvmName("getIPv6")
	var ipv6: InetAddress? = null
		private set
	private var resolvedAt: Long = 0

	@Throws(UnknownHostException::class)
	fun resolve(useIPv6: Boolean) {
		if (dns.isEmpty()) {
			this.ipv4 = null
			this.ipv6 = null
		} else {
			val ipaddrs: Array<InetAddress> = InetAddress.getAllByName(dns)
			for (addr in ipaddrs) {
				val ips = addr.hostAddress
				if (MtUtils.isIPv6(ips)) {
					// The addresses are not cleared before a lookup, so a repeated resolve keeps
					// its earlier picks and fills only empty slots.
					if (ipv6 == null && useIPv6) {
						ipv6 = addr
					}
				} else {
					if (ipv4 == null) {
						ipv4 = addr
					}
				}
			}
		}
		resolvedAt = System.currentTimeMillis()
	}

	/**
	 * This needs a resolve that has run and kept at least one address. An empty dns leaves both
	 * addresses null, so it stays false.
	 */
	val isResolved get() = resolvedAt > 0 && (ipv4 != null || ipv6 != null) && dns.isNotBlank()

	fun getIP(v6prio: Boolean = true): InetAddress? {
		if (Settings.useIPv6) {
			if (v6prio) {
				return this.ipv6 ?: this.ipv4
			}
			return this.ipv4 ?: this.ipv6
		}
		return this.ipv4
	}

	// returns ipaddr string according to current IPVersion selection
	fun getIPStr(v6prio: Boolean = true): String {
		return when (Settings.useIPv6) {
			true -> if (v6prio) {
				ipv6Str ?: ipv4Str ?: ""
			} else {
				ipv4Str ?: ipv6Str ?: ""
			}
			false -> ipv4Str ?: ""
		}
	}

	val ipv4Str get() = this.ipv4?.hostAddress

	val ipv6Str get() = this.ipv6?.hostAddress
}
