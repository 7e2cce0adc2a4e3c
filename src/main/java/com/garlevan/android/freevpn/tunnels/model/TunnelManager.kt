/*
 * Keeps an observable in-memory map of tunnel configurations mirrored from a Room database, and
 * brings tunnels up and down through the WireGuard GoBackend. onCreate loads the rows and links
 * child tunnels to their parents. add, update and remove write the database first and then the
 * map. connect builds the backend config in one coroutine and starts a watchdog coroutine that
 * retries with another IP version when no handshake arrives. Selection, connecting and last-state
 * flags live on VPNApplication and are shared by connect, disconnect and quickConnect.
 */
package com.garlevan.android.freevpn.tunnels.model

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.databinding.BaseObservable
import androidx.databinding.ObservableArrayMap
import androidx.databinding.ObservableBoolean
import androidx.room.Room

import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.VPNApplication.DnsCache
import com.garlevan.android.freevpn.database.AppDatabase
import com.garlevan.android.freevpn.tunnels.utils.TunnelUtils
import com.garlevan.android.freevpn.tunnels.utils.TunnelUtils.IPVersion
import com.garlevan.android.freevpn.utils.MTLog
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel

import java.net.InetAddress
import java.net.UnknownHostException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("unused", "MemberVisibilityCanBePrivate")
class TunnelManager(private val applicationContext: Context) : BaseObservable() {

    /**
     * Keyed by each tunnel's database uid, with parents and children in the same map.
     */
    private val tunnelsMap: ObservableArrayMap<Long, TunnelConfig> = ObservableArrayMap()

    /**
     * Watchdog job from connect; disconnect cancels it together with connectJob.
     */
    private var cancelJob: Job? = null
    private var connectJob: Job? = null

    /**
     * Filled by connect's coroutine; an empty string means no address, which is what
     * hasEndpointVpn and hasEndpointSn test.
     */
    var endpointVpn4: String = ""
        private set
    var endpointSn4: String = ""
        private set

    var endpointVpn6: String = ""
        private set
    var endpointSn6: String = ""
        private set

    var endpointSnDns: String = ""
        private set
    var endpointVpnDns: String = ""
        private set

    var tunnelConnected = ObservableBoolean()

    private var appdb: AppDatabase? = null
    /**
     * Builds the database on first access with every migration from AppDatabase.getMigrations,
     * then reuses that instance.
     */
    private val db: AppDatabase
        get() {
            if (appdb == null) {
                val build = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "tunnels")
                for (migration in AppDatabase.getMigrations()) {
                    build.addMigrations(migration)
                }
                appdb = build.build()
            }
            return appdb!!
        }

    fun onCreate() {
        GlobalScope.launch {
            val tunnels = db.tunnelsDao().getAll()
            val orphans = mutableListOf<TunnelConfig>()
            val expired = mutableListOf<TunnelConfig>()
            // The map is filled in a separate pass so that a child listed before its parent still
            // finds it in the second pass.
            tunnels.forEach { tunnelsMap[it.uid] = it }
            tunnels.forEach {
                // Only rows with a parent_id are checked, so an expired top-level tunnel is kept.
                it.parent_id?.let { pid ->
                    if (it.isExpired) {
                        expired += it
                    } else {
                        tunnelsMap[pid]?.addChild(it) ?: run {
                            orphans += it
                        }
                    }
                }
            }
            // Removal runs after both passes, so neither the list nor the map is changed while it
            // is being walked.
            orphans.forEach { remove(it) }
            expired.forEach { remove(it) }
            Log.i("TunnelManager", "Loaded tunnels: ${tunnelsMap.size} / ${tunnels.size}")
            Log.w("TunnelManager", "Removed: ${orphans.size} orphans")
            Log.w("TunnelManager", "Removed: ${expired.size} expired")
        }
    }

    val tunnels: ObservableArrayMap<Long, TunnelConfig>
        get() = tunnelsMap

    fun add(tunnel: TunnelConfig, select: Boolean = false): Long {
        // The generated id becomes the uid before the map write, because the map is keyed by uid.
        val id = db.tunnelsDao().insert(tunnel)
        tunnel.uid = id
        tunnelsMap[tunnel.uid] = tunnel
        Log.w("TunnelManager", "Add tunnel: [${tunnel.uid}] ${tunnel.name}")
        // The child is linked only if its parent is already in the map.
        tunnel.parent_id?.let { tunnelsMap[it]?.addChild(tunnel) }
        if (select) {
            VPNApplication.tunnel.set(tunnel)
        }
        return id
    }

    fun update(tunnel: TunnelConfig): Long {
        db.tunnelsDao().updateAll(tunnel)
        // Replaces the map entry but leaves the parent's child list as it was.
        tunnelsMap[tunnel.uid] = tunnel
        Log.w("TunnelManager", "Update tunnel: [${tunnel.uid}] ${tunnel.name}")
        return tunnel.uid
    }

    fun remove(tunnel: TunnelConfig) {
        // Detaches the tunnel from its parent before deleting it. A removed parent's children stay
        // in the database, and onCreate later drops them as orphans.
        tunnel.parent_id?.let {
            tunnelsMap[it]?.removeChild(tunnel)
        }
        db.tunnelsDao().delete(tunnel)
        tunnelsMap.remove(tunnel.uid)
    }

    enum class ConnectResult {
        BADID,
        INTENT_PREPARE,
        OK
    }

    fun connect(id: Long, canDisconnect: Boolean, ipVersion: IPVersion = IPVersion.ANY): ConnectResult {
        val tunnel = tunnels[id] ?: return ConnectResult.BADID
        // Written by the connect coroutine and read by the watchdog, so the retry choice sees the
        // IP version that buildTunnelConfig settled on.
        var usedIPVersion = IPVersion.ANY
        val intent = GoBackend.VpnService.prepare(applicationContext)
        // A non-null intent means VPN permission must be granted first, so nothing is started and
        // the caller gets INTENT_PREPARE.
        if (intent != null) {
            disconnect()
            return ConnectResult.INTENT_PREPARE
        }
        connectJob = GlobalScope.launch {
            try {
                val vpnBuilder = TunnelUtils.buildTunnelConfig(
                        tunnel,
                        ipver = ipVersion)
                usedIPVersion = vpnBuilder.ipver
                endpointVpnDns = vpnBuilder.vpnAddr.dns
                endpointSnDns = vpnBuilder.snAddr.dns
                // Derives the second name from the first, e.g. "abc.vpn.mynetname.net" becomes
                // "abc.sn.mynetname.net".
                if (endpointSnDns.isBlank() && endpointVpnDns.contains("vpn.mynetname.net")) {
                    endpointSnDns = endpointVpnDns.replace("vpn.mynetname.net", "sn.mynetname.net")
                }
                endpointSn4 = vpnBuilder.snAddr.ipv4Str ?: ""
                endpointSn6 = vpnBuilder.snAddr.ipv6Str ?: ""
                endpointVpn4 = vpnBuilder.vpnAddr.ipv4Str ?: ""
                endpointVpn6 = vpnBuilder.vpnAddr.ipv6Str ?: ""
                // An address is cached only when an IPv4 form was resolved for it.
                if (endpointSn4.isNotBlank()) {
                    DnsCache.cache(vpnBuilder.snAddr)
                }
                if (endpointVpn4.isNotBlank()) {
                    DnsCache.cache(vpnBuilder.vpnAddr)
                }

                VPNApplication.tunnel.set(tunnel)
                MTLog.w("TunnelManager", "Connect tunnel: [${tunnel.uid}] ${tunnel.name}")
                VPNApplication.backend.setState(VPNApplication.tunnel, Tunnel.State.UP, vpnBuilder.tunnelConfig)
                tunnel.lastConnected = System.currentTimeMillis()
                // Persists lastConnected only after setState returns without throwing.
                update(tunnel)

            } catch (e: Exception) {
                // A failure here is only printed, and the watchdog below still runs and drives the
                // retry.
                e.printStackTrace()
            }

        }
        // failIf is true on the DNS fallback. A DNS attempt with canDisconnect false starts no
        // watchdog, which ends the retry chain.
        val failIf = ipVersion == IPVersion.DNS
        if (canDisconnect || !failIf) {
            cancelJob = GlobalScope.launch {
                // Three rounds one second apart. Each round stops early once a handshake is seen,
                // and otherwise looks up the DDNS name again.
                for (i in 0..2) {
                    if (VPNApplication.lastHandshake > 0) {
                        cancelJob = null
                        return@launch
                    }
                    try {
                        InetAddress.getByName(tunnel.peerEndpointDdnsAddress)
                    } catch (e: UnknownHostException) {
                        // Do nothing.
                    }
                    delay(1000)
                }
                // Cleared before disconnect, so disconnect does not cancel this coroutine while it
                // is still running.
                cancelJob = null
                disconnect()
                // Retry order example: ANY resolving to IPV6 goes to IPV4, then to IPV6 if
                // Settings.useIPv6, then to DNS. DNS with canDisconnect gives up with a toast. If
                // the build threw, usedIPVersion stays ANY and the next try is DNS.
                if (canDisconnect && failIf) {
                    VPNApplication.connecting = false
                    VPNApplication.lastState = Tunnel.State.DOWN
                    // The toast is posted through VPNApplication.coroutineScope rather than shown
                    // from this GlobalScope coroutine.
                    VPNApplication.coroutineScope.launch {
                        Toast.makeText(applicationContext, "VPN Connection failed.", Toast.LENGTH_SHORT).show()
                    }
                } else if (usedIPVersion == IPVersion.IPV6 && ipVersion == IPVersion.ANY) {
                    connect(id, canDisconnect, IPVersion.IPV4)
                } else if (usedIPVersion == IPVersion.IPV4 && VPNApplication.Settings.useIPv6) {
                    connect(id, canDisconnect, IPVersion.IPV6)
                } else {
                    connect(id, canDisconnect, IPVersion.DNS)
                }
            }
        }
        // Saved whenever OK is returned, before any handshake has been confirmed.
        VPNApplication.prefsSaveId(id, applicationContext)
        return ConnectResult.OK
    }

    fun disconnect() {
        // Logs the tunnel's name when the selected uid is in the map, and only the uid otherwise.
        tunnelsMap[VPNApplication.tunnel.uid]?.let {
            MTLog.w("TunnelManager", "Disconnect tunnel: [${it.uid}] ${it.name}")
        } ?: run { MTLog.w("TunnelManager", "Disconnect tunnel [${VPNApplication.tunnel.uid}]") }
        cancelJob?.cancel()
        connectJob?.cancel()
        cancelJob = null
        connectJob = null
        // Clears paused and connecting so that quickConnect's next call connects again.
        VPNApplication.paused = false
        VPNApplication.connecting = false
        VPNApplication.backend.setState(VPNApplication.tunnel, Tunnel.State.DOWN, null)
    }

    fun hasEndpointVpn(): Boolean {
        return endpointVpn4.isNotBlank() || endpointVpn6.isNotBlank()
    }

    fun hasEndpointSn(): Boolean {
        return endpointSn4.isNotBlank() || endpointSn6.isNotBlank()
    }

    enum class ConnectState {
        DISCONNECTED,
        INTENT_PREPARE,
        CONNECTING
    }

    /**
     * Toggles the tunnel: it connects when the state is not UP and nothing is paused, and
     * disconnects otherwise. OK is reported as CONNECTING, yet lastState is saved as UP. BADID
     * falls to the else branch.
     */
    fun quickConnect(tunnelId: Long, onStateChange: (ConnectState) -> Unit) {
        if (VPNApplication.state != Tunnel.State.UP && !VPNApplication.paused) {
            VPNApplication.connecting = true
            VPNApplication.prefsSaveId(tunnelId, applicationContext)
            when (VPNApplication.tunnelManager.connect(tunnelId, true)) {
                TunnelManager.ConnectResult.INTENT_PREPARE -> {
                    VPNApplication.connecting = false
                    VPNApplication.lastState = Tunnel.State.DOWN
                    VPNApplication.prefsSaveState(VPNApplication.get())
                    onStateChange.invoke(ConnectState.INTENT_PREPARE)
                }
                TunnelManager.ConnectResult.OK -> {
                    VPNApplication.connecting = false
                    VPNApplication.lastState = Tunnel.State.UP
                    VPNApplication.prefsSaveState(VPNApplication.get())
                    onStateChange.invoke(ConnectState.CONNECTING)
                }
                else -> {
                    VPNApplication.connecting = false
                    VPNApplication.lastState = Tunnel.State.DOWN
                    VPNApplication.prefsSaveState(VPNApplication.get())
                    VPNApplication.tunnelManager.disconnect()
                    onStateChange.invoke(ConnectState.DISCONNECTED)
                }
            }
        } else {
            VPNApplication.lastState = Tunnel.State.DOWN
            VPNApplication.prefsSaveState(VPNApplication.get())
            VPNApplication.tunnelManager.disconnect()
            onStateChange.invoke(ConnectState.DISCONNECTED)
        }
    }

    /**
     * Returns the first tunnel in map order whose interface public key, endpoint address and
     * endpoint port match tc. With shared false, only tunnels without a positive parent_id count.
     */
    fun find(tc: TunnelConfig?, shared: Boolean): TunnelConfig? {
        tc ?: return null
        for (tunnel in tunnels) {
            tunnel.value.takeIf {
                it.ifacePubKey == tc.ifacePubKey &&
                        it.peerEndpointAddress == tc.peerEndpointAddress &&
                        it.peerEndpointPort == tc.peerEndpointPort
            }?.apply {
                if (shared || (parent_id ?: -1L) <= 0) {
                    return this
                }
            }
        }
        return null
    }

}
