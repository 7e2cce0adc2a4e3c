/*
 * Lists the users of a shared tunnel, read from the device connection, and keeps this tunnel's
 * child configs in the local tunnel manager in step with that list. Construction starts a
 * background thread that loads the stored children and sends a config request, keeping its reply
 * in msgDdns. The same thread starts a peer poller, which may offer a migration dialog, and an
 * ItemListPoller whose loads replace bthUsers on the UI thread and add, update or remove child
 * configs. Rows bind from bthUsers and look up the matching child config by public key for share
 * actions. Menu actions send toggle or delete commands and patch the list after a reply without
 * errors, and stop() ends the user polling.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.connection.BthPeerPoller
import com.garlevan.android.freevpn.api.helpers.ItemListPoller
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.api.nova.NovaCloud
import com.garlevan.android.freevpn.api.nova.NovaPacker
import com.garlevan.android.freevpn.dialogs.CancelableStatusDialog
import com.garlevan.android.freevpn.dialogs.ConfirmDialog
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.tunnels.utils.launchShareIntent
import com.garlevan.android.freevpn.utils.MTLog
import com.garlevan.android.freevpn.utils.MtUtils
import com.garlevan.android.freevpn.utils.extensions.setVisible
import com.garlevan.android.freevpn.views.BthPopupMenu
import com.garlevan.android.freevpn.views.BthPopupMenuAdapter
import com.garlevan.android.freevpn.views.BthPopupMenuItem
import java.util.EnumMap
import java.util.LinkedList
import java.util.TimeZone

/**
 * Adapter for the users of the parent tunnel passed in; the activity supplies the connection,
 * navigation, the export launcher and the UI thread.
 */
class SharedTunnelAdapter(private val  activityContext: MainActivity, val tunnel: TunnelConfig) : RecyclerView.Adapter<SharedTunnelAdapter.ViewHolder>() {
    /**
     * Child configs of the parent tunnel as stored by the tunnel manager. It is written from
     * background threads and read by onBindViewHolder to match rows by public key, and it stays
     * empty if the parent or its children are not found.
     */
    private var tunnelConfigs: List<TunnelConfig> = ArrayList<TunnelConfig>()
    /**
     * One message per user row, indexed by adapter position. Each load replaces the whole list on
     * the UI thread, while toggle and delete patch it in place.
     */
    private var bthUsers: LinkedList<Message> = LinkedList()
    /**
     * Status dialog for a running migration. Either the migration's completion callback or the
     * next completed user load dismisses it.
     */
    private var migrateDialog: CancelableStatusDialog? = null
    /**
     * User count from the last sync with the tunnel manager; sync runs only when a load's count
     * differs. It starts at 0, so the first non-empty load syncs, while an empty first load does
     * not.
     */
    private var lastsize = 0
    /**
     * Kept so stop() can end the polling started in init.
     */
    private var usersPoller: ItemListPoller? = null

    /**
     * Reply to the config request in init. The peer poller takes its interface value from it, and
     * new child configs copy their server key, DNS name, VPN name, relay address and port from it.
     */
    private var msgDdns: Message = Message()

    init {
        // Stable ids come from each user's stdId in getItemId, so RecyclerView can match rows
        // across full refreshes.
        setHasStableIds(true)
        // Work runs off the main thread, and anything touching views is posted with runOnUiThread.
        Thread {
            VPNApplication.getTunnel(tunnel.uid)?.children?.let {
                tunnelConfigs = it
            }
            // Everything below needs a live connection; without one, no poller starts and the list
            // stays empty.
            activityContext.connection?.also { conn ->
                conn.sendMessage(Message(true, 16646157, intArrayOf(123, NovaCloud.CONFIG_HANDLER))) { msg ->
                    msgDdns = msg
                    // The peer poller is started from the reply callback, so it gets the interface
                    // value from the reply, with -1 when the field is absent.
                    Thread {
                        val poller = BthPeerPoller(conn)
                        poller.start(msgDdns.get(NovaCloud.VPN_IFACE,-1)) { peers ->
                            if (!peers.isEmpty()) {
                                // A dialog is offered only when the poller reports at least one
                                // peer, and its text states how many were found.
                                var confirmDialog = ConfirmDialog.create(
                                    activityContext,
                                    "Migrate users",
                                    "Found ${peers.size} users using old configuration. " +
                                            "Configuration will be migrated to new version.\nThis may take few seconds."
                                )
                                // Pressing OK replaces any earlier status dialog, starts the
                                // migration with the parent tunnel's public key and shows
                                // progress.
                                confirmDialog.setRightButton(
                                    activityContext.getString(R.string.ok),
                                    {
                                        // The earlier dialog is dismissed before it is replaced,
                                        // so two status dialogs never stay open together.
                                        migrateDialog?.dismiss()
                                        migrateDialog = CancelableStatusDialog.create(
                                            activityContext,
                                            "Running migrations...",
                                            "This may take few seconds",
                                            false
                                        )
                                        poller.doMigrate(peers, tunnel.ifacePubKey) {
                                            migrateDialog?.dismiss()
                                        }
                                        migrateDialog?.show()
                                        true
                                    },
                                    ConfirmDialog.ButtonStyle.GREEN
                                )
                                // Only the OK button is offered.
                                confirmDialog.hideLeftButton()
                                // Showing is posted to the UI thread because this callback runs on
                                // the poller's thread.
                                activityContext.runOnUiThread {
                                    confirmDialog.show()
                                }
                            }
                        }
                    }.start()
                }
                // Polls the user list at the same path that the toggle and delete commands target.
                ItemListPoller(
                    conn,
                    intArrayOf(156, 1),
                    0,
                    1000L
                    ).also {
                        it.setOnLoadListener(object : ItemListPoller.OnLoadListener {
                            override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                                // A completed load also closes the migration dialog, since
                                // migrated users appear in the new list.
                                migrateDialog?.dismiss()
                                MTLog.d("SharedTunnelAdapter", "${stdObjs.size} users loaded")
                                // The list is swapped and fully refreshed on the UI thread, while
                                // the sync below continues on the calling thread.
                                activityContext.runOnUiThread {
                                    bthUsers = stdObjs
                                    this@SharedTunnelAdapter.notifyDataSetChanged()
                                }
                                // Sync runs only on a count change. A load whose users changed but
                                // whose count stayed the same leaves the stored configs as they
                                // are.
                                if (lastsize != stdObjs.size) {
                                    val tunnelsToUpdate = ArrayList<TunnelConfig>()
                                    val tunnelsToAdd = ArrayList<TunnelConfig>()
                                    val toRemove = ArrayList<TunnelConfig>()
                                    // Every known child starts as a removal candidate. Users
                                    // matched by public key take their child off this list, and
                                    // whatever remains is deleted.
                                    tunnelConfigs.forEach { toRemove.add(it) }
                                    stdObjs.forEach { user ->
                                        val name = user.get(Nova.STD_NAME, "")
                                        val expires = user.get(NovaBth.EXPIRES, 0).toLong()
                                        val pubkey = user.get(NovaBth.PUBLIC_KEY, "")
                                        val privkey = user.get(NovaBth.PRIVATE_KEY,"")
                                        var filesToken = user.get(NovaBth.FILE_ACCESS_TOKEN,"")
                                        // Expiry in UTC seconds: the device's EXPIRES_UTC if
                                        // present, otherwise local expiry minus the zone offset.
                                        // For example, with EXPIRES 1700000000, no EXPIRES_UTC and
                                        // tzOffset 3600000 ms, utc is 1700000000 - 3600 =
                                        // 1699996400. The value -1 passes through unchanged.
                                        val utc = if (expires != -1L && user.has(NovaBth.EXPIRES_UTC)) {
                                            user.get(NovaBth.EXPIRES_UTC, 0).toLong()
                                        } else if (expires != -1L) {
                                            expires - VPNApplication.tzOffset/1000
                                        } else {
                                            expires
                                        }
                                        // The user carrying this device's own key is the parent
                                        // tunnel itself. Only its file token is copied, and it
                                        // never becomes a child.
                                        if (pubkey == tunnel.ifacePubKey) {
                                            if (tunnel.filesToken != filesToken) {
                                                tunnel.filesToken = filesToken
                                                tunnelsToUpdate.add(tunnel)
                                            }
                                            return@forEach
                                        }
                                        // For an existing child, name and expiry are overwritten
                                        // and it is queued for update even if nothing changed,
                                        // then kept off the removal list.
                                        tunnelConfigs.find { it.ifacePubKey == pubkey }?.let {
                                            it.name = name
                                            it.expires = utc
                                            tunnelsToUpdate.add(it)
                                            toRemove.remove(it)
                                            return@forEach
                                        }

                                        // A user with no matching child becomes a new child
                                        // config. Each address entry turns into
                                        // "<address>/<prefix>", with prefix defaults of 32 for
                                        // IPv4 and 128 for IPv6, and entries that are neither are
                                        // skipped.
                                        val msgIps = user.get(NovaBth.CLIENT_ADDRESS, arrayOf<Message>())
                                        val ips = ArrayList<String>()
                                        for (ipMsg in msgIps) {
                                            if (ipMsg.has(NovaPacker.STD_ADDR_4)) {
                                                ips.add(MtUtils.be32toIp(ipMsg.get(NovaPacker.STD_ADDR_4,0)) + "/"+ipMsg.get(NovaPacker.STD_ADDR_PLEN,32))
                                            } else if (ipMsg.has(NovaPacker.STD_ADDR_6)) {
                                                ips.add(MtUtils.ipv6BytesToHex(ipMsg.get(NovaPacker.STD_ADDR_6,byteArrayOf())) + "/"+ipMsg.get(NovaPacker.STD_ADDR_PLEN,128))
                                            }
                                        }
                                        // The new child takes the user's name, keys and joined
                                        // addresses, server fields from msgDdns, allowed IPs
                                        // covering all IPv4 and IPv6 addresses, and the computed
                                        // expiry. parent_id links it to this tunnel.
                                        tunnelsToAdd.add(
                                            TunnelConfig(
                                                0L,
                                                name,
                                                name,
                                                privkey,
                                                pubkey,
                                                ips.joinToString(","),
                                                "192.168.216.1",
                                                msgDdns.get(NovaCloud.VPN_PUB_KEY,""),
                                                msgDdns.get(NovaCloud.DDNS_DNS_NAME,""),
                                                msgDdns.get(NovaCloud.VPN_NAME,""),
                                                MtUtils.be32toIp(msgDdns.get(NovaCloud.VPN_RELAY_IP, 0)),
                                                msgDdns.get(NovaCloud.VPN_PORT, -1),
                                                "0.0.0.0/0,::/0",
                                                utc
                                            ).also { it.parent_id = tunnel.uid }
                                        )
                                    }
                                    // Changes are applied in the order updates, additions,
                                    // removals.
                                    tunnelsToUpdate.forEach {
                                        VPNApplication.tunnelManager.update(it)
                                    }
                                    tunnelsToAdd.forEach {
                                        VPNApplication.tunnelManager.add(it, false)
                                    }
                                    toRemove.forEach {
                                        VPNApplication.tunnelManager.remove(it)
                                    }

                                    // Children are re-read after the writes, so the next sync and
                                    // row lookups see the configs the manager now holds.
                                    VPNApplication.getTunnel(tunnel.uid)?.children?.let {
                                        tunnelConfigs = it
                                    }
                                    // The count is recorded only after the sync, so a load with
                                    // the same count skips the next one.
                                    lastsize = stdObjs.size
                                }
                            }
                        })
                        usersPoller = it
                        it.start()
                    }
            }
        }.start()
    }

    /** Stops the polling; the screen calls it when its view goes. */
    fun stop() {
        // Has no effect if the connection was missing in init, because no poller was created then.
        usersPoller?.stop()
    }

    /**
     * Holds the views of one adapter_winbox_tunnel row and fills them from either a stored config
     * or a user message.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val background: LinearLayout = view.findViewById(R.id.background)
        val titleText: TextView = view.findViewById(R.id.titleText)
        val subtitleText: TextView = view.findViewById(R.id.subtitleText)
        val rightButton: ImageView = view.findViewById(R.id.rightButton)
        val iconLan: ImageView = view.findViewById(R.id.iconLan)
        val iconInternet: ImageView = view.findViewById(R.id.iconInternet)
        val iconFiles: ImageView = view.findViewById(R.id.iconFiles)

        /**
         * Tints the icon's current drawable with the accent color when enabled and with the dark
         * text color otherwise.
         */
        private fun tintIcon(imageView: ImageView, enabled: Boolean) {
            if (enabled) imageView.drawable.setTint(imageView.context.getColor(R.color.accent))
            else imageView.drawable.setTint(imageView.context.getColor(R.color.text_dark))
        }

        /**
         * Fills a row from a stored config. LAN is lit only when a peer exists and neither address
         * is given, Internet is lit whenever a peer exists, and shared == 3 shows the expired text
         * instead of a date.
         */
        fun setData(config: TunnelConfig, peer: Message?, addr4: Message?, addr6: Message?, schedule: Message?) {
            tintIcon(iconLan, addr4 == null && addr6 == null && peer != null)
            tintIcon(iconInternet, peer != null)
            titleText.text = config.name
            if (config.shared == 3) {
                subtitleText.setText(R.string.expired)
            } else {
                subtitleText.setText(subtitleText.context.getString(R.string.will_expire_on, config.getExpireStr(subtitleText.context.getString(R.string.never))))
            }
        }

        /**
         * Fills a row from a user message. This is the overload onBindViewHolder uses.
         */
        fun setData(msg: Message, tunnel: TunnelConfig) {
            val allowlan = msg.get(NovaBth.ALLOW_LAN, false)
            val active = msg.get(NovaBth.IS_ACTIVE, false)
            val fAccess = msg.get(NovaBth.FILE_ACCESS_MODE, -1)
            val expires = msg.get(NovaBth.EXPIRES, 0)
            // An expiry of -1 means the user never expires.
            val hasValidExpiration = expires != -1
            // Current time in whole seconds, to compare with expiresUtc.
            val now = System.currentTimeMillis()/1000
            // The expiry moment in UTC seconds. The fallback uses rawOffset, which excludes daylight
            // saving. When expiry is -1, the value is computed but never shown.
            val expiresUtc = if (hasValidExpiration && msg.has(NovaBth.EXPIRES_UTC)) {
                msg.get(NovaBth.EXPIRES_UTC, 0)
            } else {
                expires - TimeZone.getDefault().rawOffset/1000
            }

            tintIcon(iconLan, allowlan && active)
            tintIcon(iconInternet, active)
            // The files icon is lit for access modes 2 and 3, and for no other value.
            tintIcon(iconFiles, fAccess == 3 || fAccess == 2)

            // The row of this device gets a suffix. The fallback "invalid" matches only if the
            // tunnel's own key is that same text.
            if (tunnel.ifacePubKey == msg.get(NovaBth.PUBLIC_KEY, "invalid")) {
                titleText.text = msg.get(Nova.STD_NAME, "unknown") + " (This device)"
            } else {
                titleText.text = msg.get(Nova.STD_NAME, "unknown")
            }
            // A disabled user shows "disabled" whatever the expiry.
            if (msg.get(Nova.STD_DISABLED, false)) {
                subtitleText.setText(R.string.disabled)
            } else if (hasValidExpiration) {
                // Remaining or elapsed time goes through clockToString. For example, expiresUtc =
                // now + 90 gives "Will expire in" for 90 seconds, and now - 90 gives "Expired"
                // with 90 seconds "ago".
                if (expiresUtc > now) {
                    subtitleText.text = "Will expire in ${MtUtils.clockToString((expiresUtc-now).toInt())}"
                } else {
                    subtitleText.text = "Expired ${MtUtils.clockToString((now-expiresUtc).toInt())} ago"
                }
            } else {
                subtitleText.text = "Expires never"
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated against the parent for layout params but not attached, since RecyclerView
        // attaches the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_winbox_tunnel, parent, false)

        return ViewHolder(v)
    }


    /**
     * Shows the config's configStrWithDummyPeer as a 1000 by 1000 QR code in a dialog with a close
     * button.
     */
    private fun shareQr(sharedTunnel: TunnelConfig) {
        var encodeHintType : EnumMap<EncodeHintType, Any> =  EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).also {
            it.put(EncodeHintType.MARGIN, 1)
        }
        val bitmap = BarcodeEncoder().encodeBitmap(sharedTunnel.configStrWithDummyPeer, BarcodeFormat.QR_CODE, 1000, 1000)

        val view = activityContext.layoutInflater.inflate(R.layout.dialog_qr, null)
        (view.layoutParams as? LinearLayout.LayoutParams)?.also {
            val margin = (24*activityContext.resources.displayMetrics.density).toInt()
            it.marginStart = margin
            it.marginEnd = margin
        }
        view.findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)
        // The window background is made transparent, so only the inflated layout's own background
        // shows.
        val dialog = AlertDialog.Builder(activityContext).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<Button>(R.id.button_close).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Opens the system create-document picker with a suggested name such as "tunnel_42.conf".
     * exportId is set on the activity first, and the activity's export launcher receives the
     * result; uid is -1 when no child config matched.
     */
    private fun exportConfig(tunnelMsg: Message, uid: Long) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_TITLE, "tunnel_${uid}.conf")
        }
        activityContext.exportId = uid
        activityContext.exportResultLauncher.launch(intent)
    }

    /**
     * Flips the user's disabled flag on the device, then mirrors the new value into the cached
     * message and redraws the row.
     */
    private fun toggleTunnel(tunnelMsg: Message, position: Int) {
        // The current flag is read when the action runs, and the command sends its inverse.
        val isDisabled = tunnelMsg.get(Nova.STD_DISABLED, false)
        val setCmd = Message(
            true,
            16646147,
            intArrayOf(156, 1)
        ).apply {
            // Targets the user by stdId, the same id that getItemId exposes.
            setStdId(tunnelMsg.stdId)
            addField(Nova.STD_DISABLED, !isDisabled)
        }
        activityContext.connection?.also { conn ->
            conn.sendMessage(setCmd) { rspMsg ->
                if (rspMsg.hasErrors()) {
                    // Device errors are shown as a toast, and the cached list is left unchanged.
                    activityContext.runOnUiThread {
                        Toast.makeText(
                            activityContext,
                            rspMsg.error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    activityContext.runOnUiThread {
                        // Patches the message at the position captured when the row was bound.
                        bthUsers[position].addField(Nova.STD_DISABLED,!isDisabled)
                        notifyItemChanged(position)
                    }
                }
            }
        }
    }

    /**
     * Deletes the user on the device and, after a reply without errors, drops it from the cached
     * list. The matching child config is removed only by a later load whose count differs.
     */
    private fun deleteTunnel(tunnelMsg: Message, position: Int) {
        val deleteCmd = Message(
            true,
            16646150,
            intArrayOf(156, 1)
        ).apply {
            setStdId(tunnelMsg.stdId)
        }
        activityContext.connection?.also { conn ->
            conn.sendMessage(deleteCmd) { rspMsg ->
                if (rspMsg.hasErrors()) {
                    activityContext.runOnUiThread {
                        Toast.makeText(
                            activityContext,
                            rspMsg.error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    activityContext.runOnUiThread {
                        // Removal is by object, while the notification uses the bound position.
                        bthUsers.remove(tunnelMsg)
                        notifyItemRemoved(position)
                    }
                }
            }
        }
    }

    /**
     * Binds a user row and builds its tap action and popup menu from the user message and the
     * matching child config.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = bthUsers[position]
        val key = user.get(NovaBth.PUBLIC_KEY, "invalid")
        // This is null when no child config has the user's key. Share link and QR then do nothing,
        // and export passes -1.
        val conf = tunnelConfigs.find { it.ifacePubKey == key }
        val disabled = user.get(Nova.STD_DISABLED, false)
        holder.setData(user, tunnel)
        // Tapping the row opens the user's detail screen, passing the parent tunnel id, the
        // serialized user message and fixed flags.
        holder.background.setOnClickListener {
            val bundle = Bundle().apply {
                putLong("tunnel_id", tunnel.uid)
                putByteArray("raw_msg", user.buildMessage())
                putBoolean("keep_alive",true)
                putBoolean("no_share", true)
                putString("pubkey","")
            }
            activityContext.findNavController().navigate(R.id.action_WinboxSharesFragment_to_WinboxFragment, bundle)
        }

        // The menu button is hidden on this device's own row.
        holder.rightButton.setVisible(tunnel.ifacePubKey != key)
        holder.rightButton.setOnClickListener() {
            // Without write access, the menu offers only the share entries.
            val canWrite = activityContext.connection?.canWrite() == true
            val items = ArrayList<BthPopupMenuItem>().also {
                if (canWrite) {
                    // Icon and label follow the disabled flag read at bind time.
                    val pause_icon = if (disabled) R.drawable.baseline_play_arrow_24 else R.drawable.baseline_pause_24
                    val pause_str = if (disabled) R.string.enable else R.string.disable
                    it.add(
                        BthPopupMenuItem(
                        0, R.drawable.icon_create_outline, activityContext.getString(R.string.edit)
                        )
                    )
                    it.add(
                        BthPopupMenuItem(
                        4, pause_icon, activityContext.getString(pause_str)
                        )
                    )
                }

                it.add(
                    BthPopupMenuItem(
                    1, R.drawable.icon_link_outline, activityContext.getString(R.string.share_invite_link)
                    )
                )
                val privkey = user.get(NovaBth.PRIVATE_KEY,"")
                // QR and export are offered only when the user message carries a non-blank private
                // key.
                if (privkey.isNotBlank()) {
                    it.add(
                        BthPopupMenuItem(
                        2, R.drawable.icon_qr_code_outline, activityContext.getString(R.string.share_qr)
                        )
                    )
                    it.add(
                        BthPopupMenuItem(
                        3, R.drawable.icon_wireguard, activityContext.getString(R.string.export_config)
                        )
                    )
                }
                if (canWrite) {
                    it.add(
                        BthPopupMenuItem(
                        5, R.drawable.icon_trash_bin_outline, activityContext.getString(R.string.delete), R.color.text_red
                        )
                    )
                }
            }
            val menu = BthPopupMenu(activityContext, items).also {
                it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // The width is 200 dp converted to pixels, so at density 2.0 it is 400 px.
                it.width = (200*activityContext.resources.displayMetrics.density).toInt()
                it.isOutsideTouchable = true
                it.isFocusable = true
            }
            menu.setSelectedListener(object : BthPopupMenuAdapter.SelectedListener {
                override fun onSelected(menupos: Int, item: BthPopupMenuItem) {
                    // Ids map to actions: 0 edit, which reuses the row tap, 1 link, 2 QR, 3
                    // export, 4 toggle and 5 delete.
                    when (item.id) {
                        0L -> { holder.background.callOnClick() }
                        1L -> { // share link
                            conf?.also {
                                launchShareIntent(it, activityContext, user)
                            }
                        }
                        2L -> { // share qr
                            conf?.also { shareQr(it) }
                        }
                        3L -> { // export
                            exportConfig(user, conf?.uid ?: -1)
                        }
                        4L -> { // toggle tunnel
                            toggleTunnel(user, position)
                        }
                        5L -> { // delete share
                            deleteTunnel(user, position)
                        }
                    }
                    // The menu closes after any selection, including ids that match no branch.
                    menu.dismiss()
                }
            })
            menu.show(activityContext, it)
        }
    }

    /**
     * Row count follows the cached user list, not the stored child configs.
     */
    override fun getItemCount(): Int {
        return bthUsers.size
    }
    /**
     * Stable ids rely on each user message having a distinct stdId.
     */
    override fun getItemId(position: Int): Long {
        return bthUsers[position].getStdId().toLong()
    }
}
