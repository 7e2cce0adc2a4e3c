/*
 * Turns a stored tunnel record into a WireGuard config. Interface settings and the main peer come
 * from the record. The peer endpoint is then chosen from two lookups on the shared DNS cache and
 * shaped by the IPVersion argument. An optional keepalive peer aimed at the DDNS address is added
 * before the main peer. The result carries the config, both lookups and the IP version read back
 * from the final endpoint.
 */
package com.garlevan.android.freevpn.tunnels.utils

import android.util.Log

import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.utils.MtUtils
import com.wireguard.config.Config
import com.wireguard.config.InetAddresses
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.config.allowBypass

class TunnelUtils {
    /**
     * Steps through ANY, IPV4, IPV6, DNS via next(); DNS maps to itself, so repeated calls settle
     * there.
     */
    enum class IPVersion {
        ANY, IPV4, IPV6, DNS;
        fun next(): IPVersion {
            return when (this){
                ANY -> IPV4
                IPV4 -> IPV6
                IPV6 -> DNS
                DNS -> DNS
            }
        }
    }
    companion object {
        fun formatAddr(host: String, port: Int): String {
            return if (MtUtils.isIPv6(host)) "[$host]:$port"
            else "$host:$port"
        }
        fun buildTunnelConfig(
            tc: TunnelConfig,
            includedApps: List<String> = emptyList(),
            excludedApps: List<String> = emptyList(),
            bypass: Boolean = false,
            nodns: Boolean = false,
            ipver: IPVersion = IPVersion.ANY,
            resolve: Boolean = true
        ): TunnelConfigData {
            val ifaceBuilder = Interface.Builder()
                .parsePrivateKey(tc.ifacePrivKey)
            // In bypass mode only this app's own package is routed through the tunnel, and both
            // the caller's lists and the stored app list are ignored.
            if (bypass) ifaceBuilder.includeApplications(listOf(VPNApplication.get().packageName))
            else {
                val inApps = mutableListOf<String>()
                val exApps = mutableListOf<String>()
                inApps.addAll(includedApps)
                exApps.addAll(excludedApps)
                // The stored app list joins the exclude or include list depending on
                // isExcludeApplist; each list reaches the builder only when non-empty.
                if (tc.appList.isNotEmpty()) {
                    if (tc.isExcludeApplist) exApps.addAll(tc.appList)
                    else inApps.addAll(tc.appList)
                }
                if (inApps.isNotEmpty()) ifaceBuilder.includeApplications(inApps)
                if (exApps.isNotEmpty()) ifaceBuilder.excludeApplications(exApps)
            }
            ifaceBuilder.allowBypass(VPNApplication.Settings.allowBypass)

            for (address in tc.ifaceAddress.split(",")) {
                val currentAddress = address.trim()
                if (!VPNApplication.Settings.useIPv6 && MtUtils.isIPv6(currentAddress.split("/").first()))
                    continue
                ifaceBuilder.addAddress(InetNetwork.parse(currentAddress))
            }
            // The whole DNS field is parsed as one server address; nodns leaves DNS unset.
            if (tc.ifaceDns.isNotEmpty() && !nodns)
                ifaceBuilder.addDnsServer(InetAddresses.parse(tc.ifaceDns))
            // Non-positive MTU or keepalive values leave the builder defaults in place.
            if (tc.ifaceMtu>0)
                ifaceBuilder.setMtu(tc.ifaceMtu)
            val peerBuilder = Peer.Builder().parsePublicKey(tc.peerKey)
            if (tc.peerPresharedKey.isNotBlank())
                peerBuilder.parsePreSharedKey(tc.peerPresharedKey)
            if (tc.peerKeepalive > 0)
                peerBuilder.setPersistentKeepalive(tc.peerKeepalive)
            for (address in tc.peerAllowedAddress.split(",")) {
                val currentAddress = address.trim()
                if (!VPNApplication.Settings.useIPv6 && MtUtils.isIPv6(currentAddress.split("/").first()))
                    continue
                peerBuilder.addAllowedIp(InetNetwork.parse(currentAddress))
            }
            val ddns = VPNApplication.DnsCache.resolveIp(tc.peerEndpointDdnsAddress, false, resolve)
            val vpn = VPNApplication.DnsCache.resolveIp(tc.peerEndpointAddress, false, resolve)

            // Prefers the main endpoint lookup, then the DDNS lookup; if neither resolved, falls
            // back to an unresolved entry built from the relay address when set, else from the
            // DDNS name.
            val endpointAddr = if (vpn.isResolved) vpn
                else if (ddns.isResolved) ddns
                else {
                    if (tc.peerEndpointRelayAddress.isNotBlank())
                        IpAddr(tc.peerEndpointRelayAddress)
                    else IpAddr(tc.peerEndpointDdnsAddress)
                }

            val confBuilder = Config.Builder().setInterface(ifaceBuilder.build())
            // This name-based endpoint is kept when ANY, IPV4 or IPV6 is requested but the chosen
            // entry is unresolved.
            var endpointExt = InetEndpoint.parse(formatAddr(endpointAddr.dns, tc.peerEndpointPort))
            val bothResolved = ddns.isResolved && vpn.isResolved
            // True only when both lookups resolved to the same IPv4 string.
            val epSame = bothResolved && (ddns.ipv4Str == vpn.ipv4Str)
            val epSame6 = bothResolved && (ddns.ipv6Str == vpn.ipv6Str)

            var finalIpVer = IPVersion.ANY
            when (ipver) {
                IPVersion.ANY -> {
                    if (endpointAddr.isResolved) {

                        // With matching IPv4 addresses getIPStr is called with false; otherwise
                        // the useIPv6 setting decides its argument.
                        if (epSame)
                            endpointExt =
                                InetEndpoint.parse(formatAddr(endpointAddr.getIPStr(false), tc.peerEndpointPort))
                        else
                            endpointExt =
                                InetEndpoint.parse(formatAddr(endpointAddr.getIPStr(VPNApplication.Settings.useIPv6), tc.peerEndpointPort))
                    }
                }
                IPVersion.IPV4 -> {
                    if (endpointAddr.isResolved)
                        // Uses the requested family's address, falling back to the name when that
                        // family is missing.
                        endpointExt = InetEndpoint.parse(formatAddr(endpointAddr.ipv4Str ?: endpointAddr.dns, tc.peerEndpointPort))
                }
                IPVersion.IPV6 -> {
                    if (endpointAddr.isResolved)
                        endpointExt = InetEndpoint.parse(formatAddr(endpointAddr.ipv6Str ?: endpointAddr.dns, tc.peerEndpointPort))
                }
                IPVersion.DNS -> {
                    // Plain name and port with no brackets, not passed through formatAddr.
                    endpointExt = InetEndpoint.parse("${endpointAddr.dns}:${tc.peerEndpointPort}")
                }
            }
            // The reported IP version is read back from the endpoint string and stays ANY when
            // neither check matches, e.g. for a host name.
            if (MtUtils.isIPv6Port(endpointExt.toString())) finalIpVer = IPVersion.IPV6
            else if (MtUtils.isIPv4Port(endpointExt.toString())) finalIpVer = IPVersion.IPV4

            // Only when not in bypass mode, the setting is on and the DDNS name gave an address; the
            // extra peer is added only if its host differs from the main endpoint.
            if (!bypass && VPNApplication.Settings.holePunch && ddns.getIPStr(false).isNotEmpty()) {
                val endpointInt =
                    InetEndpoint.parse(formatAddr(ddns.getIPStr(false), tc.peerEndpointPort))
                if (endpointExt.host != endpointInt.host) {
                    // Extra keepalive peer aimed at the DDNS endpoint for hole punching
                    val holePunchTrigger =
                        Peer.Builder().parsePublicKey("//////////////////////////////////////////8=")
                    holePunchTrigger.setPersistentKeepalive(15)
                    holePunchTrigger.addAllowedIp(InetNetwork.parse("0.0.0.0/32"))
                    holePunchTrigger.setEndpoint(endpointInt)
                    confBuilder.addPeer(holePunchTrigger.build())
                }
            }
            peerBuilder.setEndpoint(endpointExt)
            confBuilder.addPeer(peerBuilder.build())
            val config = confBuilder.build()

            Log.w("TunnelUtils", "VPN (${vpn.isResolved}): [IPv4]: ${vpn.ipv4Str}  [IPv6]: ${vpn.ipv6Str}")
            Log.w("TunnelUtils", "SN  (${ddns.isResolved}):  [IPv4]: ${ddns.ipv4Str}  [IPv6]: ${ddns.ipv6Str}")
            return TunnelConfigData(
                config,
                ddns,
                vpn,
                finalIpVer
            )
        }
    }
}
