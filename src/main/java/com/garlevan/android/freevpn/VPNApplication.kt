/*
 * Holds process-wide VPN state and the tunnel toggling built on it. onCreate makes sure a
 * WireGuard GoBackend exists in PersistentConnectionProperties, registers the unlock and
 * network-change receivers, builds the TunnelManager and loads saved settings and the last tunnel
 * state. Companion accessors such as backend, tunnel, statistics and state all read through that
 * shared backend, and get() reaches the single instance through a weak reference set at
 * construction. Pause and resume rebuild the active tunnel's config with bypass switched and
 * reapply it while keeping the tunnel UP, returning error text instead of throwing. DnsCache keeps
 * the last good lookup per hostname as a fallback when resolution fails.
 */
package com.garlevan.android.freevpn

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.garlevan.android.freevpn.database.PersistentConnectionProperties
import com.garlevan.android.freevpn.model.WgTunnel
import com.garlevan.android.freevpn.services.NetChangeReceiver
import com.garlevan.android.freevpn.services.UserUnlockReceiver
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.tunnels.model.TunnelManager
import com.garlevan.android.freevpn.tunnels.utils.IpAddr
import com.garlevan.android.freevpn.tunnels.utils.TunnelUtils
import com.garlevan.android.freevpn.utils.MTLog
import com.garlevan.android.freevpn.utils.MtUtils
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import java.lang.ref.WeakReference
import java.net.UnknownHostException
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

// Application globals
class VPNApplication : Application() {
    /**
     * Uses a plain Job rather than a SupervisorJob, so one failing child coroutine cancels the
     * whole scope and every sibling launched on it.
     */
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Main.immediate)

    /**
     * Chooses the title and text that buildTunnelToggleNotification shows.
     */
    enum class ToggleState {
        PAUSED,
        RESUMED,
        ERROR,
        UNKNOWN,
    }

    // Prefs
    object Settings {
        /**
         * These defaults stay in force for any key prefsLoadSettings does not find; loaded becomes
         * true only after that load has run.
         */
        var showAdvanced = false
        var autoConnect = false
        var holePunch = true
        var zombieMode = true
        var useIPv6 = true
        var allowBypass = false
        var dlog = false
        var loaded = false
    }

    object DnsCache {
        /**
         * Keyed by hostname and holds the last IpAddr that resolved without error; the shown code
         * never removes entries.
         */
        private val dnsCache = HashMap<String, IpAddr>()

        /**
         * With resolve false no lookup happens: it returns the cached address or a new unresolved
         * IpAddr. With resolve true it resolves, honouring Settings.useIPv6, and caches the
         * result. On UnknownHostException it falls back to the cache, then to a fresh IpAddr.
         * Other exceptions propagate to the caller.
         */
        fun resolveIp(hostname: String, printTrace: Boolean = false, resolve: Boolean): IpAddr {
            Log.w("TunnelUtils", "resolveIp: cached=${dnsCache.size}")
            if (resolve) {
                Log.w("TunnelUtils", "Start resolve")
                return try {
                    val address = IpAddr(hostname)
                    address.resolve(Settings.useIPv6)
                    // Caching only after a successful resolve means a failed lookup never replaces
                    // a good entry.
                    cache(hostname, address)
                    Log.w("TunnelUtils", "Resolved.")
                    address
                } catch (e: UnknownHostException) {
                    if (printTrace) {e.printStackTrace()}
                    Log.w("TunnelUtils", "Failed to get ip. Returning cached for $hostname: ${dnsCache[hostname]}")
                    dnsCache[hostname] ?: IpAddr(hostname)
                }
            }
            return dnsCache[hostname] ?: IpAddr(hostname)
        }

        fun cache(host: String, addr: IpAddr) {
            Log.d("TunnelUtils", "Add $host to cache: ${addr.getIPStr()}")
            // A later call for the same host overwrites the earlier address.
            dnsCache[host] = addr
        }

        fun cache(addr: IpAddr) {
            // Keys the entry by the address's own dns field, so that field must hold the hostname
            // callers look up.
            cache(addr.dns, addr)
        }
    }

    companion object {
        const val BROADCAST_TUNNEL_STATE_CHANGED = "com.garlevan.android.freevpn.TUNNEL_STATE_CHANGED"

        object Flags {
            var openVpnSheet: Long = -1
        }


        /**
         * paused changes only when pauseActiveTunnel or resumeActiveTunnel succeeds; lastState is
         * persisted by ordinal through prefsSaveState.
         */
        var connecting: Boolean = false
        var paused: Boolean = false
        var lastState: Tunnel.State = Tunnel.State.DOWN
        val USE_SHARES = true

        /**
         * Check this before touching backend, whose !! throws when no backend has been set.
         */
        val failed : Boolean get() = PersistentConnectionProperties.instance.backend == null
        val backend: Backend get()  = PersistentConnectionProperties.instance.backend!!
        val tunnel: WgTunnel get() = PersistentConnectionProperties.instance.getTunnel()
        /**
         * Not cached: each read of statistics or state makes a new call to the backend.
         */
        val statistics: Statistics get() = backend.getStatistics(tunnel)
        val state: Tunnel.State get() = backend.getState(tunnel)
        /**
         * Assigned in the init block at construction, so it is set before onCreate runs.
         */
        private lateinit var weakSelf: WeakReference<VPNApplication>
        /**
         * Result is in milliseconds. For example, a zone one hour ahead of UTC with DST in effect
         * gives 3600000 + 3600000 = 7200000.
         */
        val tzOffset: Int get() = Calendar.getInstance().let { cal -> cal[Calendar.ZONE_OFFSET] + cal[Calendar.DST_OFFSET] }
        /**
         * Takes the first peer whose handshake time is non-zero and returns -1 when no peer has
         * one.
         */
        val lastHandshake : Long get() = (statistics.peers().firstNotNullOfOrNull { statistics.peer(it)?.latestHandshakeEpochMillis?.takeIf { sTime -> sTime != 0L } } ?: -1L)
        fun getActiveEndpoints(withPort: Boolean = true) =
            statistics.peers().mapNotNull { peer ->
                val peerStats = statistics.peer(peer)
                peerStats?.let {
                    if (it.latestHandshakeEpochMillis > 0 && it.rxBytes > 0 && it.txBytes > 0) {
                        if (withPort) {
                            it.endpoint
                        } else {
                            if (MtUtils.isIPv6Port(it.endpoint)) {
                                it.endpoint.split("]:").first().substring(1)
                            } else {
                                it.endpoint.split(":").first()
                            }
                        }
                    } else {
                        null
                    }
                }
            }

        /**
         * Goes through get() to the lateinit field, so it throws until onCreate has assigned it.
         */
        val tunnelManager : TunnelManager get() = get().tunnelManager

        /**
         * apply() writes in the background; the new value is readable from the same preferences
         * object at once.
         */
        fun prefsSaveId(lastId: Long, context: Context) {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_key), MODE_PRIVATE)
            with(pref.edit()) {
                putLong(context.getString(R.string.preference_key_last_uid), lastId)
                apply()
            }
        }

        fun prefsSaveState(context: Context) {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_key), MODE_PRIVATE)
            with(pref.edit()) {
                putInt(context.getString(R.string.preference_key_last_state), lastState.ordinal)
                apply()
            }
        }

        fun prefsLoadState(context: Context) {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_key), MODE_PRIVATE)
            // Indexes Tunnel.State.values() by the stored ordinal and defaults to DOWN, so the
            // enum order must match the one used when the state was saved.
            lastState = Tunnel.State.values()[pref.getInt(context.getString(R.string.preference_key_last_state), Tunnel.State.DOWN.ordinal)]
        }

        fun prefsSaveSettings(context: Context) {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_settings), MODE_PRIVATE)
            with(pref.edit()) {
                putBoolean(context.getString(R.string.preference_key_settings_advanced_stats), Settings.showAdvanced)
                putBoolean(context.getString(R.string.preference_key_settings_auto_connect), Settings.autoConnect)
                putBoolean(context.getString(R.string.preference_key_settings_hole_punch), Settings.holePunch)
                putBoolean(context.getString(R.string.preference_key_zombie_mode), Settings.zombieMode)
                putBoolean(context.getString(R.string.preference_key_settings_use_ipv6), Settings.useIPv6)
                putBoolean(context.getString(R.string.preference_key_settings_allow_bypass), Settings.allowBypass)
                putBoolean("dlog", Settings.dlog and false)
                apply()
            }
        }

        /**
         * Each key falls back to the current Settings value, so a missing key keeps the default
         * from the Settings object.
         */
        fun prefsLoadSettings(context: Context) {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_settings), MODE_PRIVATE)
            Settings.showAdvanced = pref.getBoolean(context.getString(R.string.preference_key_settings_advanced_stats), Settings.showAdvanced)
            Settings.autoConnect = pref.getBoolean(context.getString(R.string.preference_key_settings_auto_connect), Settings.autoConnect)
            Settings.holePunch = pref.getBoolean(context.getString(R.string.preference_key_settings_hole_punch), Settings.holePunch)
            Settings.zombieMode = pref.getBoolean(context.getString(R.string.preference_key_zombie_mode), Settings.zombieMode)
            Settings.useIPv6 = pref.getBoolean(context.getString(R.string.preference_key_settings_use_ipv6), Settings.useIPv6)
            Settings.allowBypass = pref.getBoolean(context.getString(R.string.preference_key_settings_allow_bypass), Settings.allowBypass)
            Settings.dlog = pref.getBoolean("dlog", false and Settings.dlog)
            Settings.loaded = true
        }

        fun prefsGetId(context: Context) : Long {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_key), MODE_PRIVATE)
            // When no id has been saved, the current tunnel's uid is returned.
            return pref.getLong(context.getString(R.string.preference_key_last_uid), tunnel.uid)
        }

        /**
         * Looks only at the active network, and only when its interface name contains match. It
         * collects the IPv4 gateways of default routes. The list is empty when there is no active
         * network, when the name does not match, or when only IPv6 gateways exist.
         */
        fun getGatewayIp(context: Context, match: String = "wlan"): List<String> {
            val connectivityManager = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val gatewayIps = ArrayList<String>()
            val linkProperties = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)
            if (linkProperties?.interfaceName?.contains(match) == true) {
                linkProperties.routes.forEach {
                    if (it.isDefaultRoute) {
                        it.gateway?.hostAddress?.also { gw ->
                            if (MtUtils.isIPv4(gw)) {
                                gatewayIps.add(gw)
                            }
                        }
                    }
                }
            }
            return gatewayIps
        }

        fun get() : VPNApplication {
            // Throws if the weak reference has been cleared.
            return weakSelf.get()!!
        }
        val coroutineScope: CoroutineScope get() = get().coroutineScope

        /**
         * Stays null until onCreate sets initialized; it looks up the config by the current
         * tunnel's uid.
         */
        val activeTunnel : TunnelConfig? get() = if (get().initialized) get().tunnelManager.tunnels[tunnel.uid] else null
        /**
         * Each read goes to SharedPreferences again.
         */
        val lastTunnelId: Long get() = prefsGetId(get())
        val lastTunnel: TunnelConfig? get() = getTunnel(lastTunnelId)
        fun getTunnel(uid: Long): TunnelConfig? = if (get().initialized) get().tunnelManager.tunnels[uid] else null

        // Pushes the endpoint the peer is currently reached at into the running config, then brings the tunnel up
        fun updateEndpoint() {
            // Does nothing unless there is an active tunnel, a peer whose base64 key equals
            // config.peerKey, and statistics for that peer with an endpoint.
            activeTunnel?.also { config ->
                val backend = backend as GoBackend?
                statistics.peers().firstOrNull {
                    it.toBase64() == config.peerKey
                }?.also {
                    statistics.peer(it)?.also { peerStats ->
                        // "[2001:db8::1]:51820" gives "2001:db8::1" and "51820".
                        peerStats.endpoint?.let { listOf(it.substringBeforeLast(":").removeSurrounding("[", "]"), it.substringAfterLast(":")) }?.also { endpoint ->
                            MTLog.i("VPNApplication", "Update endpoint")
                            // The observed endpoint is written into config only long enough to
                            // build the tunnel config, then restored, so the stored config keeps
                            // its configured endpoint.
                            val prevAddress = config.peerEndpointAddress
                            val prevPort = config.peerEndpointPort
                            config.peerEndpointAddress = endpoint[0]
                            // A non-numeric port keeps the previous one.
                            config.peerEndpointPort = endpoint[1].toIntOrNull() ?: prevPort
                            val tunnelConfig = TunnelUtils.buildTunnelConfig(config).tunnelConfig
                            backend?.resetConfig(tunnel, tunnelConfig)
                            config.peerEndpointAddress = prevAddress
                            config.peerEndpointPort = prevPort

                            // Tries at most three times. Each BackendException is logged and
                            // retried, while other exceptions propagate. After three failures the
                            // method returns without reporting anything.
                            for (stateTry in 3 downTo 1) {
                                try {
                                    VPNApplication.backend.setState(tunnel, Tunnel.State.UP, tunnelConfig)
                                    return
                                } catch (e: BackendException) {
                                    MTLog.w("VPNApplication", "State.UP failed: ${e.message} ($stateTry)")
                                }
                            }
                            return
                        }
                    }
                }
            }
        }

        fun broadcastStateChanged(newState: Tunnel.State) {
            // Receivers read "state" as a Tunnel.State ordinal.
            val intent = Intent(BROADCAST_TUNNEL_STATE_CHANGED).apply {
                putExtra("state", newState.ordinal)
            }
            get().sendBroadcast(intent)
        }

        fun getDeviceName(): String {
            // API 25 and later read the global device name setting; older versions build the name
            // from manufacturer and model.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                android.provider.Settings.Global.getString(get().contentResolver, android.provider.Settings.Global.DEVICE_NAME)
            } else {
                Build.MANUFACTURER + " " + Build.MODEL
            }
        }
    }

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var tunnelManager : TunnelManager

    override fun onCreate() {
        try {
            // The call only probes for a backend. An existing one is kept, and only the
            // NullPointerException from !! on a null backend leads to creating a new GoBackend.
            PersistentConnectionProperties.instance.backend!!.getRunningTunnelNames()
        } catch (e: NullPointerException) {
            PersistentConnectionProperties.instance.backend = GoBackend(this)
        }

        UserUnlockReceiver.ensureReceiverRegistered(this)
        NetChangeReceiver.ensureReceiverRegistered(this)
        tunnelManager = TunnelManager(applicationContext)
        tunnelManager.onCreate()
        prefsLoadSettings(this)
        prefsLoadState(this)

        // Set after TunnelManager and prefs are ready, so activeTunnel and getTunnel return null
        // until then; super.onCreate runs last.
        initialized = true
        super.onCreate()
    }

    private var initialized = false
    private var lastImageDateAdded: Long = 0
    private var lastVideoDateAdded: Long = 0

    init {
        // Runs at construction, before onCreate, so get() works from onCreate onward.
        weakSelf = WeakReference(this)
    }

    // Reapplies the active tunnel's config and keeps it up; returns an empty string on success, else the error text
    private fun toggleActiveTunnel(active: Boolean): String {
        // Builds the config with bypass = !active and resolve = false, reapplies it and forces UP.
        // With no active tunnel it returns "" unchanged, which callers treat as success.
        activeTunnel?.also { config ->
            val backend = backend as GoBackend?
            val tunnelConfig = TunnelUtils.buildTunnelConfig(config, bypass = !active, resolve = false).tunnelConfig
            backend?.resetConfig(tunnel, tunnelConfig)
            try {
                VPNApplication.backend.setState(tunnel, Tunnel.State.UP, tunnelConfig)
            } catch (e: BackendException) {
                // A backend failure becomes one string made of the reason name, the format
                // arguments, both messages and the stack trace.
                return (e.reason.name + ", " + e.format.joinToString(",") + " -> " + e.message + " " +
                        e.localizedMessage + " " + e.stackTraceToString())
            } catch (e: Exception) {
                return (e.message + " " + e.localizedMessage + " " + e.stackTraceToString())
            }
        }
        return ""
    }

    /**
     * Sets paused to false only when the toggle returned no error; otherwise it logs the error,
     * and it returns the text either way.
     */
    fun resumeActiveTunnel(): String {
        toggleActiveTunnel(true).also {
            if (it.isEmpty()) {
                paused = false
            } else {
                MTLog.e("ResumeTUN", it)
            }
            return it
        }
    }

    /**
     * Sets paused to true only on an empty result, so a failed pause leaves the previous flag in
     * place.
     */
    fun pauseActiveTunnel(): String {
        toggleActiveTunnel(false).also {
            if (it.isEmpty()) {
                paused = true
            } else {
                MTLog.e("PauseTUN", it)
            }
            return it
        }
    }

    fun buildTunnelToggleNotification(state: ToggleState, msg: String) {
        val title = when (state) {
            ToggleState.PAUSED -> getString(R.string.tunnel_toggle_paused_title)
            ToggleState.RESUMED -> getString(R.string.tunnel_toggle_resumed_title)
            ToggleState.ERROR -> getString(R.string.tunnel_toggle_error_title)
            ToggleState.UNKNOWN -> "Unknown error"
        }
        // ERROR and UNKNOWN show the caller's msg as the text; PAUSED and RESUMED use fixed
        // strings.
        val contentText = when (state) {
            ToggleState.PAUSED -> getString(R.string.tunnel_toggle_paused_subtitle)
            ToggleState.RESUMED -> getString(R.string.tunnel_toggle_resumed_subtitle)
            else -> msg
        }
        // Posts on channel id "netstatus" and times out after 300000 ms, which is five minutes.
        val builder = NotificationCompat.Builder(this, "netstatus")
            .setSmallIcon(R.drawable.mt_freevpn_logo)
            .setContentTitle(title)
            .setContentText(contentText)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setTimeoutAfter(300000)

        with(NotificationManagerCompat.from(this)) {
            // Without the POST_NOTIFICATIONS grant the notification is dropped without any error.
            if (ActivityCompat.checkSelfPermission(
                    get(),
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // Errors use id 671, so they do not replace the status notification. Pause, resume and
            // unknown share MainActivity.NOTIFICATION_NETSTATUS_ID, so each replaces the one
            // before.
            notify(if (state == ToggleState.ERROR) 671 else MainActivity.NOTIFICATION_NETSTATUS_ID, builder.build())
        }
    }
}
