/*
 * Parses a discovery reply datagram into the router's identity, version, board name and software
 * ID, reading each from its tagged field in the packet bytes during construction. An absent field
 * yields an empty string, and isRouterboard is true only when the software ID is not blank.
 */
package com.garlevan.android.freevpn.model

import java.net.DatagramPacket

class Routerboard(packet: DatagramPacket) {
	val identity: String
	val version: String
	val boardname: String
	val softwareid: String
	private val updated: Long

	init {
		val rd = packet.data
		identity = readRouterData(rd, DiscoveryTag.DISCOVERY_TAG_IDENTITY)
		version = readRouterData(rd, DiscoveryTag.DISCOVERY_TAG_VERSION)
		boardname = readRouterData(rd, DiscoveryTag.DISCOVERY_TAG_BOARDNAME)
		softwareid = readRouterData(rd, DiscoveryTag.DISCOVERY_TAG_SOFTWAREID)
		updated = System.currentTimeMillis()
	}

	private fun readRouterData(packet: ByteArray, identifier: DiscoveryTag): String {
		// Decodes the bytes with the platform default charset.
		return String(readRawRouterData(packet, identifier))
	}

	private fun readRawRouterData(packet: ByteArray, identifier: DiscoveryTag): ByteArray {
		var i = 0
		val output: MutableList<Byte> = ArrayList()
		// Stops four bytes short of the end so the header reads at i+1 to i+3 stay in bounds.
		while (i < packet.size - 4) {
			// A field header is a zero byte, the tag value, a zero byte, then a one-byte length,
			// and only the first match is read.
			if ((packet[i] == 0.toByte()) && (packet[i + 1] == identifier.value.toByte()) && (packet[i + 2] == 0.toByte())) {
				val length: Int = packet[i + 3].toInt()
				i += 4
				for (j in 0 until length) {
					if (i >= packet.size) {
						break
					}
					output.add(packet[i++])
				}
				break
			}
			i++
		}
		val buf = ByteArray(output.size)
		var k = 0
		while (k < buf.size) {
			buf[k] = output[k]
			k++
		}
		return buf
	}

	val isRouterboard: Boolean
		get() {
			return softwareid.isNotBlank()
		}

	enum class DiscoveryTag(val value: Int) {
		DISCOVERY_TAG_MACADDR(1),  // mac address
		DISCOVERY_TAG_CANUNPACK(2), DISCOVERY_TAG_HEADERUNPACK(3), DISCOVERY_TAG_DATAUNPACK(4), DISCOVERY_TAG_IDENTITY(
			5
		),  // router identity
		DISCOVERY_TAG_PEEK(6), DISCOVERY_TAG_VERSION(7),  // RouterOS version
		DISCOVERY_TAG_PLATFORM(8),  // RouterOS platform
		DISCOVERY_TAG_MAXAGRSIZE(9), DISCOVERY_TAG_UPTIME(10), DISCOVERY_TAG_SOFTWAREID(
			11
		),  // Software ID
		DISCOVERY_TAG_BOARDNAME(12),  // Board name
		DISCOVERY_TAG_SWITCHBOARD(13), DISCOVERY_TAG_MAX(14);
	}
}
