/*
 * Shows the tunnel configurations held by VPNApplication.tunnelManager as a RecyclerView list,
 * drawing each row from the global connection state and reporting taps back through callback
 * properties. Every position lookup, item count and stable id comes from getFilteredTunnelConfigs,
 * which re-filters and re-sorts the tunnel map on each call, so they agree only while that map and
 * the filter stay unchanged between calls. The adapter keeps the selected row and the expanded row
 * as uids. onBindViewHolder passes them to ViewHolder.setData, and the click listeners change them
 * and then ask for a redraw. The hosting activity supplies strings, navigation and dialogs, and
 * runs work on the UI thread.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.dialogs.CancelableStatusDialog
import com.garlevan.android.freevpn.dialogs.LoginDialog
import com.garlevan.android.freevpn.tunnels.UserTunnelsFragment.ButtonState
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.utils.MtUtils
import com.garlevan.android.freevpn.utils.VpnConnectionHelper
import com.garlevan.android.freevpn.utils.extensions.setVisible
import com.garlevan.android.freevpn.views.BthPopupMenu
import com.garlevan.android.freevpn.views.BthPopupMenuAdapter
import com.garlevan.android.freevpn.views.BthPopupMenuItem
import com.wireguard.android.backend.Tunnel

class UserTunnelAdapter(private val activityContext: MainActivity) : RecyclerView.Adapter<UserTunnelAdapter.ViewHolder>() {

    /**
     * Optional predicate applied to each tunnel before listing; when it is null every tunnel is
     * kept.
     */
    var filter: ((TunnelConfig) -> Boolean)? = null

    /**
     * The selected and expanded rows are tracked by uid; the tap and connect handlers reset
     * expandedUid to 0 to mean no expanded row.
     */
    private var selectedUid = 0L
    private var expandedUid = 0L
    /**
     * The row and connect-button tap handlers check this first and do nothing while it is false.
     */
    private var enabled = true
    /**
     * Stored by setButtonState and passed on to setData at each bind.
     */
    private var buttonState = ButtonState.OFF

    /**
     * Callbacks to the host default to no-ops, so the adapter works before they are assigned.
     */
    var onSelect: (TunnelConfig) -> Unit = {}
    var onConnect: (TunnelConfig) -> Unit = {}
    var onSelectFailed: (TunnelConfig, String) -> Unit = { _, _ -> }
    var onEditClick: (TunnelConfig) -> Unit = {}
    var onRemoveClick: (TunnelConfig, Int) -> Unit = { _, _ -> }


    /**
     * Stable ids pair with getItemId returning each tunnel's uid, so RecyclerView keeps a row's
     * identity across notifyDataSetChanged even when the sort order shifts.
     */
    init {
        // Enable stable IDs
        setHasStableIds(true)
    }


    /**
     * Stores the new state and redraws the selected row; updateSelected skips the redraw unless
     * the tunnel is up.
     */
    fun setButtonState(state: ButtonState) {
        buttonState = state
        updateSelected()
    }

    /**
     * Only records the uid; the caller must trigger a rebind before the change shows.
     */
    fun expandTunnel(expid: Long) {
        this.expandedUid = expid
    }

    /**
     * Selecting a tunnel also expands it; like expandTunnel, nothing is redrawn here.
     */
    fun selectTunnel(uid: Long) {
        this.selectedUid = uid
        expandedUid = uid
    }

    /**
     * Redraws only the selected row, and only while the VPN state is UP unless force is true. The
     * index is found by uid in the current filtered order, and the notify runs on the UI thread so
     * background callbacks can call this.
     */
    fun updateSelected(force: Boolean = false) {
        if (VPNApplication.state != Tunnel.State.UP && !force) return

        val tunnels = getFilteredTunnelConfigs()
        val firstIndex = tunnels.indexOfFirst { t -> t.uid == selectedUid }

        activityContext.runOnUiThread { notifyItemChanged(firstIndex) }
    }

    /**
     * Opens the files screen with the tunnel uid stored under "tunnel_id", run on the UI thread.
     */
    fun openFileAccess(tunId: Long) {
        val bundle = Bundle()
        bundle.putLong("tunnel_id", tunId)
        activityContext.runOnUiThread { activityContext.navigate(R.id.action_TunnelsFragment_to_UserFilesFragment, bundle) }

    }

    /**
     * Both lookups return -1 when the uid is not in the filtered list, for example when the filter
     * hides it.
     */
    fun getExpandedPosition(): Int {
        return getFilteredTunnelConfigs().indexOfFirst { it.uid == expandedUid }
    }

    fun getPositionById(uid: Long): Int {
        return getFilteredTunnelConfigs().indexOfFirst { it.uid == uid }
    }

    /**
     * Holds the row's views, looked up once when the holder is created, and renders one tunnel
     * into them on each bind.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val background = view.findViewById<View>(R.id.background)
        val icon = view.findViewById<ImageView>(R.id.tunnelIcon)
        val nameText = view.findViewById<TextView>(R.id.tunnelNameText)
        val subtitleText = view.findViewById<TextView>(R.id.tunnelSubtitle)
        val statusLayout = view.findViewById<LinearLayout>(R.id.tunnelStatusLayout)
        val trafficLayout = view.findViewById<LinearLayout>(R.id.tunnelTrafficLayout)
        val downloadText = view.findViewById<TextView>(R.id.tunnelDownloaded)
        val uploadText = view.findViewById<TextView>(R.id.tunnelUploaded)
        val viaText = view.findViewById<TextView>(R.id.tunnelViaText)
        val endpointText = view.findViewById<TextView>(R.id.tunnelEndpointText)
        val uptimeText = view.findViewById<TextView>(R.id.tunnelUptimeText)
        val stateText = view.findViewById<TextView>(R.id.tunnelStateText)
        val connectButton = view.findViewById<Button>(R.id.tunnelConnectButton)
        val sharesLayout = view.findViewById<LinearLayout>(R.id.tunnelSharesLayout)
        val sharesCountText = view.findViewById<TextView>(R.id.tunnelSharesCount)
        val actionsButton = view.findViewById<ImageView>(R.id.tunnelActionsButton)

        val shieldImage = view.findViewById<ImageView>(R.id.shieldImage)
        val advancedStats = view.findViewById<LinearLayout>(R.id.tunnelAdvancedStats)
        val fileAccessLButton = view.findViewById<ImageView>(R.id.fileAccessLButton)
        val fileAccessRButton = view.findViewById<ImageView>(R.id.fileAccessRButton)

        /**
         * Swaps the row background only when the requested drawable's constant state differs from
         * the current one, so rebinding with the same resource leaves the existing drawable in
         * place.
         */
        private fun setBackgroundResource(resId: Int) {
            val state = background.background.constantState
            val res = background.context.getDrawable(resId)
            if (state != res?.constantState)
                background.setBackgroundResource(resId)
        }

        /**
         * Formats a byte count in binary units. Negative values, including Long.MIN_VALUE, give
         * "N/A", and values below 1024 are printed as plain bytes, so 500 gives "500 B". Larger
         * values go through the branches in order. Each compares against the same constant shifted
         * right by a smaller amount and divides by the matching power of 1024. The last two shift
         * the count right by 10 or 20 before dividing by 2^40, which equals dividing by 2^50 or
         * 2^60.
         */
        private fun humanReadableByteCountBin(bytes: Long): String = when {
            bytes == Long.MIN_VALUE || bytes < 0 -> "N/A"
            bytes < 1024L -> "$bytes B"
            bytes <= 0xfffccccccccccccL shr 40 -> "%.1f KiB".format(bytes.toDouble() / (0x1 shl 10))
            bytes <= 0xfffccccccccccccL shr 30 -> "%.1f MiB".format(bytes.toDouble() / (0x1 shl 20))
            bytes <= 0xfffccccccccccccL shr 20 -> "%.1f GiB".format(bytes.toDouble() / (0x1 shl 30))
            bytes <= 0xfffccccccccccccL shr 10 -> "%.1f TiB".format(bytes.toDouble() / (1L shl 40))
            bytes <= 0xfffccccccccccccL -> "%.1f PiB".format((bytes shr 10).toDouble() / (1L shl 40))
            else -> "%.1f EiB".format((bytes shr 20).toDouble() / (1L shl 40))
        }

        /**
         * Splits milliseconds into days, hours, minutes and seconds, and shows days only when
         * there is at least one. For example 3723000 ms gives "01:02:03" and 90061000 ms gives "1d
         * 01:01:01".
         */
        private fun msToString(ms: Long): String {

            val sec = (ms / 1000) % 60
            val min = (ms / 1000 / 60) % 60
            val hrs = (ms / 1000 / 3600) % 24
            val days = (ms / 1000 / 86400)

            return if (days > 0) "%dd %02d:%02d:%02d".format(days, hrs, min, sec)
            else "%02d:%02d:%02d".format(hrs, min, sec)
        }

        /**
         * Renders one row in the first mode that applies: expired, selected, expanded, or
         * collapsed. Holders are recycled, so several views are hidden again before the branch;
         * otherwise they would keep what a previous tunnel left.
         */
        fun setData(config: TunnelConfig, sel: Boolean, expanded: Boolean, buttonState: ButtonState) {

            nameText.text = config.name

            // Only shared tunnels show the icon and subtitle. An imported share keeps both hidden,
            // and every other share status shows them.
            val shared = if (config.isShared) {
                when (config.shared) {
                    TunnelConfig.SHARED_DENIED -> {
                        subtitleText.text = "Denied"
                        true
                    }
                    TunnelConfig.SHARED_PENDING -> {
                        subtitleText.setText(R.string.invite_pending)
                        true
                    }
                    TunnelConfig.SHARED_ACCEPTED -> {
                        subtitleText.text = subtitleText.context.getString(R.string.will_expire_on, config.getExpireStr(subtitleText.context.getString(R.string.never)))
                        true
                    }
                    TunnelConfig.SHARED_EXPIRED -> {
                        subtitleText.setText(R.string.expired)
                        true
                    }
                    TunnelConfig.SHARED_IMPORTED -> false
                    else -> true
                }

            } else false

            // Only children that have not expired are counted. The badge appears only for
            // shareable tunnels with at least one such share.
            val shares = config.children.filter { !it.isExpired }
            if (config.isShareable && shares.isNotEmpty()) {
                sharesLayout.setVisible(true)
                sharesCountText.text = shares.size.toString()
            } else
                sharesLayout.setVisible(false);

            icon.setVisible(shared)
            subtitleText.setVisible(shared)
            shieldImage.setVisible(false)
            fileAccessLButton.setVisible(false)
            fileAccessRButton.setVisible(false)
            // The listener is set again on every bind, so it opens the tunnel bound now and not
            // one bound earlier to this holder.
            fileAccessRButton.setOnClickListener { openFileAccess(config.uid) }

            val white = ContextCompat.getColor(nameText.context, R.color.white)
            val white60 = ContextCompat.getColor(nameText.context, R.color.white_60)
            val accent = ContextCompat.getColor(icon.context, R.color.accent_yellow)

            // Default colours; only the expired branch overrides them, tinting name, subtitle and
            // icon with the same dark colour.
            var tname = white
            var tdes = white60
            var ticon = accent

            if (config.isExpired) {
                connectButton.setVisible(false)
                statusLayout.setVisible(false)
                setBackgroundResource(R.drawable.background_tunnel_expired_v2)
                tname = ContextCompat.getColor(nameText.context, R.color.text_dark)
                tdes = tname
                ticon = tname

            } else if (sel) {

                // A paused tunnel counts as active, so the traffic row and the active background
                // stay shown while paused.
                var activeVPN = VPNApplication.state == Tunnel.State.UP
                activeVPN = activeVPN || VPNApplication.paused

                // The file access button appears only when the tunnel has a non-blank files token.
                if (!config.filesToken.isBlank()) {
                    fileAccessLButton.setVisible(false, false)
                    fileAccessRButton.setVisible(true, false)
                }

                val tunnelman = VPNApplication.tunnelManager

                connectButton.setVisible(true)
                statusLayout.setVisible(true)
                shieldImage.setVisible(true)
                trafficLayout.setVisible(activeVPN)
                connectButton.setText(if (activeVPN) R.string.disconnect else R.string.connect)
                connectButton.setBackgroundResource(R.drawable.button_disconnect_background_ripple)


                // Traffic totals come from the global statistics and not from this config, since
                // only the selected row is drawn as connected.
                val tunnel = VPNApplication.tunnel
                val stats = VPNApplication.statistics
                downloadText.text = humanReadableByteCountBin(stats.totalRx())
                uploadText.text = humanReadableByteCountBin(stats.totalTx())

                var bstate = ButtonState.OFF

                // Connection phase. If the tunnel is up and has a start time, or a connection is
                // in progress, the row shows paused, or connecting when no handshake has happened
                // yet, or else the time elapsed since the tunnel started. In every other case the
                // counters are cleared and the phase is OFF.
                if ((tunnel.since > 0 && VPNApplication.state == Tunnel.State.UP) || VPNApplication.connecting) {
                    if (VPNApplication.paused) {
                        uptimeText.setText(R.string.tunnels_paused);
                        bstate = ButtonState.PAUSED
                    } else if (VPNApplication.lastHandshake <= 0) {
                        uptimeText.setText(R.string.tunnels_connecting);
                        bstate = ButtonState.ANIM
                    } else {
                        uptimeText.text = msToString(System.currentTimeMillis() - VPNApplication.tunnel.since)
                        bstate = ButtonState.ON
                    }
                } else {
                    uptimeText.setText(R.string.tunnels_connecting);
                    uploadText.text = "";
                    downloadText.text = "";
                    bstate = ButtonState.OFF
                }

                // The extra stats block is visible only when the advanced setting is on and the
                // VPN is active, but its text is filled whenever the setting is on.
                advancedStats.setVisible(VPNApplication.Settings.showAdvanced && activeVPN)
                if (VPNApplication.Settings.showAdvanced) {

                    val activeEndpoints = VPNApplication.getActiveEndpoints(false)
                    var actSn4 = false
                    var actSn6 = false

                    var actVpn4 = false
                    var actVpn6 = false

                    // Each flag tells whether one of the manager's known endpoints is among the
                    // currently active endpoints.
                    actSn4 = activeEndpoints.contains(tunnelman.endpointSn4)
                    actSn6 = activeEndpoints.contains(tunnelman.endpointSn6)

                    actVpn4 = activeEndpoints.contains(tunnelman.endpointVpn4)
                    actVpn6 = activeEndpoints.contains(tunnelman.endpointVpn6)


                    // True when the VPN endpoint for that address family is the same non-blank
                    // address as the matching Sn endpoint.
                    var vpn_on_sn4 = tunnelman.endpointVpn4 == tunnelman.endpointSn4 && tunnelman.endpointVpn4.isNotBlank()
                    var vpn_on_sn6 = tunnelman.endpointVpn6 == tunnelman.endpointSn6 && tunnelman.endpointVpn6.isNotBlank()

                    // When both families are active, the label says IPv6.
                    val hasIPv6 = activeEndpoints.firstOrNull { e -> MtUtils.isIPv6Port(e) } != null
                    val hasIPv4 = activeEndpoints.firstOrNull { e -> MtUtils.isIPv4Port(e) } != null

                    var ipv = ""
                    if (hasIPv6) ipv = "IPv6"
                    else if (hasIPv4) ipv = "IPv4"

                    // Whether the VPN endpoint's DNS name contains the relay host name.
                    val via_relay = tunnelman.endpointVpnDns.contains("vpn.mynetname.net")

                    var via = ""
                    // The first matching rule picks the route label. No relay name means direct,
                    // and so does a VPN endpoint equal to an Sn endpoint. An active Sn endpoint
                    // means hole-punched, an active VPN endpoint means relay, and anything else is
                    // unknown. For example, with a relay name, differing endpoints and only
                    // endpointVpn4 active, the text is "Via relay IPv4". The label stays empty
                    // while paused or when there is no VPN endpoint.
                    if (tunnelman.hasEndpointVpn() && !VPNApplication.paused) {

                        if (!via_relay) via = "Direct " + ipv
                        else if (vpn_on_sn4 || vpn_on_sn6) via = "Direct " + ipv
                        else if (actSn4 || actSn6) via = "Direct (Hole-punched) " + ipv
                        else if (actVpn4 || actVpn6) via = "Via relay " + ipv
                        else via = "Unknown " + ipv
                    }

                    viaText.text = via
                    endpointText.text = activeEndpoints.toString()
                }



                // Maps the computed phase to the button label, the button background and the state
                // text. PAUSED falls to the else branch and keeps the connect defaults.
                var buttonLabel = R.string.connect
                var buttonBG = R.drawable.button_connect_background_ripple
                var stateLabel = R.string.tunnels_not_connected
                when (bstate) {
                    ButtonState.NONE -> {
                        stateLabel = R.string.tunnels_not_connected
                    }
                    ButtonState.OFF -> {
                        stateLabel = R.string.tunnels_not_connected
                    }
                    ButtonState.ANIM -> {
                        buttonBG = R.drawable.button_disconnect_background_ripple
                        buttonLabel = R.string.cancel
                        stateLabel = R.string.tunnels_connecting
                    }
                    ButtonState.ON -> {
                        buttonBG = R.drawable.button_disconnect_background_ripple
                        buttonLabel = R.string.disconnect
                        stateLabel = R.string.tunnel_connected
                    }
                    else -> {}
                }


                // A pending invite replaces the label in every phase, matching the connect
                // handler, which sends an access request for pending tunnels.
                if (config.shared == TunnelConfig.SHARED_PENDING)
                    buttonLabel = R.string.invite_tunnel

                connectButton.isEnabled = true
                connectButton.setText(buttonLabel)
                connectButton.setBackgroundResource(buttonBG)

                // A selected row that is not active shows the not-connected clock text, which
                // overrides the uptime text set above.
                if (activeVPN) {
                    setBackgroundResource(R.drawable.background_tunnel_active_v2)
                } else {
                    uptimeText.setText(R.string.tunnels_not_connected_clock)
                    setBackgroundResource(R.drawable.background_tunnel_selected_v2)
                }

                stateText.setText(stateLabel)

            } else if (expanded && !config.isExpired) {
                statusLayout.setVisible(false)
                shieldImage.setVisible(false)

                fileAccessLButton.setVisible(false, false)
                fileAccessRButton.setVisible(!config.filesToken.isBlank(), false)



                connectButton.setVisible(true)
                connectButton.isEnabled = true
                connectButton.setText(R.string.connect)
                connectButton.setBackgroundResource(R.drawable.button_connect_background_ripple)
                setBackgroundResource(R.drawable.background_tunnel_inactive_v2)

            } else {
                connectButton.setVisible(false)
                statusLayout.setVisible(false)
                setBackgroundResource(R.drawable.background_tunnel_inactive_v2)
            }


            nameText.setTextColor(tname)
            subtitleText.setTextColor(tdes)
            icon.imageTintList = ColorStateList.valueOf(ticon)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated without attaching to the parent, because RecyclerView attaches the row itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_user_tunnel_v2, parent, false))
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listeners below capture config and selected as they are at this bind, so they act on
        // those values until the row is bound again.
        val config = getFilteredTunnelConfigs().get(position)
        val selected = selectedUid == config.uid
        holder.setData(config, selected, expandedUid == config.uid, buttonState)

        // A row tap toggles expansion. The selection changes only while the VPN is not up, so
        // while connected a tap on another row just expands or collapses it. All rows are redrawn
        // because both the old and the new selected or expanded rows change.
        holder.background.setOnClickListener {
            if (!enabled) return@setOnClickListener

            if (config.isExpired) return@setOnClickListener

            if (selected) return@setOnClickListener
            this@UserTunnelAdapter.expandedUid = if (this@UserTunnelAdapter.expandedUid == config.uid) 0 else config.uid
            if (VPNApplication.state != Tunnel.State.UP) {
                this@UserTunnelAdapter.selectedUid = config.uid
                onSelect(config)
            }

            notifyDataSetChanged()
        }

        holder.connectButton.setOnClickListener {


            if (!enabled)
                return@setOnClickListener

            // A pending invite sends an access request instead of connecting.
            if (config.shared == TunnelConfig.SHARED_PENDING) {
                config.requestAccess(it.context)
                return@setOnClickListener // Handled request
            }

            // Denied shares report an error through onSelectFailed instead of connecting.
            if (config.shared == TunnelConfig.SHARED_PENDING || config.shared == TunnelConfig.SHARED_DENIED)
                onSelectFailed(config, activityContext.getString(R.string.error_tunnel_cant_change_pending));
            else {

                // Switching to a different tunnel first drops the current connection, while
                // reconnecting the selected one keeps it. Then come selection, collapse, the
                // lastConnected timestamp, onSelect, the redraw and finally onConnect, in that
                // order.
                if (config.uid != selectedUid) VPNApplication.tunnelManager.disconnect()

                selectedUid = config.uid
                this@UserTunnelAdapter.expandedUid = 0
                config.lastConnected = System.currentTimeMillis()
                onSelect(config)

                it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                notifyDataSetChanged()
                onConnect(config)
            }

        }

        // A long press opens the editor; returning true consumes the event so no click follows.
        holder.background.setOnLongClickListener {
            onEditClick(config)
            true
        }

        // Menu entries are built on each tap: edit always, shares only when the config is not
        // itself a share, and file access when the files token is non-empty. The selected listener
        // dispatches on these ids.
        holder.actionsButton.setOnClickListener {

            val items = ArrayList<BthPopupMenuItem>()

            items.add(BthPopupMenuItem(1, R.drawable.icon_create_outline, activityContext.getString(R.string.edit), R.color.white))

            if (!config.isShare)
                items.add(BthPopupMenuItem(2, R.drawable.icon_sharing_to_others, activityContext.getString(R.string.shares_title), R.color.white))

            if (config.filesToken.isNotEmpty())
                items.add(BthPopupMenuItem(4, R.drawable.outline_insert_drive_file_24, "File access", R.color.white))


            val popupMenu = BthPopupMenu(activityContext, items)
            popupMenu.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
            // 200 dp converted to pixels, for example 400 px at density 2.0.
            popupMenu.setWidth((200 * activityContext.resources.displayMetrics.density).toInt())
            popupMenu.setOutsideTouchable(true)
            popupMenu.setFocusable(true)
            popupMenu.setSelectedListener(object : BthPopupMenuAdapter.SelectedListener {
                override fun onSelected(position: Int, item: BthPopupMenuItem) {

                    if (item.id == 1L) this@UserTunnelAdapter.onEditClick(config)
                    else if (item.id == 2L) {
                        // The shares entry first opens a login dialog. Its callback hands the
                        // connection to the activity and opens the shares screen with the tunnel's
                        // login, password and uid.
                        val ld = LoginDialog.create(activityContext, config, { conn ->

                            val bundle = Bundle()
                            bundle.putString("login_usr", config.loginUser)
                            bundle.putString("login_pwd", config.loginPassword)
                            bundle.putLong("tun_id", config.uid)
                            bundle.putBoolean("show_shares", true)
                            activityContext.bindConnection(conn)
                            activityContext.runOnUiThread {
                                activityContext.navigate(R.id.action_global_to_WinboxSharesFragment, bundle)
                            }

                        })

                        activityContext.runOnUiThread { ld.show() }
                    } else if (item.id == 4L) this@UserTunnelAdapter.openFileAccess(config.uid)
                    else if (item.id == 5L) {

                        // Shows a cancelable progress dialog whose cancel stops the helper's
                        // connection attempt. On success the dialog is dismissed and the files
                        // screen opens; on failure it is dismissed and a toast is shown.
                        val cfd = CancelableStatusDialog.create(
                            activityContext,
                            activityContext.getString(
                                R.string.connecting_to,
                                config.name
                            ), activityContext.getString(R.string.be_patinet)
                        )
                        cfd.onCancel = {
                            VpnConnectionHelper.instance?.cancel()
                        }
                        cfd.show()

                        VpnConnectionHelper.instance?.connect(config, {

                            val bundle = Bundle()
                            bundle.putString("login_usr", config.loginUser)
                            bundle.putString("login_pwd", config.loginPassword)
                            bundle.putLong("tun_id", config.uid)
                            bundle.putBoolean("show_files", true)
                            activityContext.runOnUiThread {
                                cfd.dismiss()
                                activityContext.navigate(R.id.action_FirstFragment_to_SecondFragment, bundle)
                            }
                        },
                            {
                                activityContext.runOnUiThread {
                                    cfd.dismiss()
                                    Toast.makeText(activityContext, R.string.vpn_connection_failed, Toast.LENGTH_SHORT).show()
                                }
                            })
                    }

                    // The menu closes after every selection, including ids that match no branch.
                    popupMenu.dismiss()

                }
            })

            popupMenu.show(activityContext, it)

        }
    }

    override fun getItemCount(): Int {
        return getFilteredTunnelConfigs().size
    }

    override fun getItemId(position: Int): Long {
        // Returns -1 for a position outside the current filtered list.
        return getFilteredTunnelConfigs().getOrNull(position)?.uid ?: -1L
    }

    /**
     * Copies the manager's tunnel map in its iteration order, keeps the entries the filter
     * accepts, then sorts by descending sort key by negating it. sortedBy is stable, so tunnels
     * with equal keys keep the map order.
     */
    private fun getFilteredTunnelConfigs(): List<TunnelConfig> {
        val li = VPNApplication.tunnelManager.tunnels
        val res = LinkedHashMap<Long, TunnelConfig>()
        for (pair in li) {
            val check = filter?.invoke(pair.value) ?: true
            if (check)
                res.put(pair.key, pair.value)
        }
        return res.values.sortedBy { -it.getSortKey() }
    }

}
