/*
 * Shows the child tunnels of one parent tunnel in a RecyclerView and ties each child to router
 * objects read over the activity's connection: a WireGuard peer, IPv4 and IPv6 address-list
 * entries and a scheduler. The constructor starts a background thread that posts a copy of the
 * children to the UI thread, then starts four ItemListPoller instances. Their load callbacks store
 * the objects on the UI thread and call relinkRouterObjects, which rebuilds links keyed by peer
 * id, while keyMap maps each peer's public key to its id. Binding goes from a child's interface
 * public key through keyMap and links to the four lists, and each row's menu shares, exports or
 * deletes the tunnel.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import android.app.AlertDialog
import android.content.Intent
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.helpers.ItemListPoller
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaAddrlist
import com.garlevan.android.freevpn.api.nova.NovaCommand
import com.garlevan.android.freevpn.api.nova.NovaPacker
import com.garlevan.android.freevpn.api.nova.NovaWireguard
import com.garlevan.android.freevpn.tunnels.WinboxTunnelFragment
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.utils.MTLog
import com.garlevan.android.freevpn.utils.MtUtils
import java.util.EnumMap
import java.util.LinkedList

/**
 * Rows reuse SharedTunnelAdapter.ViewHolder; activityContext supplies the connection, the UI
 * thread, tunnel removal and the export launcher, and tunnel is used here only for its uid to find
 * the parent.
 */
@Deprecated(message = "Switch to new version using BTH ros program")
class SharedTunnelLegacyAdapter(
    val activityContext: MainActivity,
    private val tunnel: TunnelConfig,
) : RecyclerView.Adapter<SharedTunnelAdapter.ViewHolder>() {

    /**
     * Replaced by a copy of the parent tunnel's children on the UI thread; it stays empty when the
     * parent or its children are missing.
     */
    private var tunnelConfigs = mutableListOf<TunnelConfig>()
    /**
     * Maps a peer id to the ids linked to that peer; relinkRouterObjects only puts entries,
     * overwriting earlier ones for the same peer id, and this class never removes any.
     */
    private val links = SparseArray<WgPeer>()

    /**
     * Holds the ids found for one peer; addr4, addr6 and schedule are -1 when relinkRouterObjects
     * found no matching object.
     */
    data class WgPeer(
        val peer: Int,
        val addr4: Int,
        val addr6: Int,
        val schedule: Int
    )

    /**
     * routerPeers is replaced by the peer poller's whole list, while the other three lists are
     * cleared and refilled in place with only the objects that pass each poller's filter.
     */
    var routerPeers: LinkedList<Message> = LinkedList()
    var routerAddr4Lists: LinkedList<Message> = LinkedList()
    var routerAddr6Lists: LinkedList<Message> = LinkedList()
    var routerSchedulers: LinkedList<Message> = LinkedList()

    /**
     * Public key to peer id, written on each peer load; entries are added or overwritten but never
     * cleared, and peers without a key all share the empty-string key, the last one loaded
     * winning.
     */
    var keyMap: HashMap<String, Int> = HashMap()

    init {
        // The parent lookup and poller setup run off the UI thread; every write to adapter state
        // is posted back with runOnUiThread.
        Thread {
            val parent = VPNApplication.getTunnel(tunnel.uid)
            if (parent != null) {
                val children = parent.children
                if (children != null)
                    activityContext.runOnUiThread {
                        tunnelConfigs = children.toMutableList()
                        notifyDataSetChanged()
                    }
            }

            // Without a connection the thread ends after the children are posted, so no poller
            // starts and every row binds with null router objects.
            val connection = activityContext.connection ?: return@Thread

            val peerPoller = ItemListPoller(
                connection,
                intArrayOf(20, 110),
            )
            // Each of the four callbacks hops to the UI thread, so the lists, keyMap and links are
            // written only there.
            peerPoller.setOnLoadListener(object : ItemListPoller.OnLoadListener {
                override fun onAllLoaded(stdObjs: LinkedList<Message>) = activityContext.runOnUiThread {
                    MTLog.d("SharedTunnelAdapter", "${stdObjs.size} peers loaded")
                    routerPeers = stdObjs
                    // For example, peers with keys A and B and ids 5 and 9 give keyMap entries A
                    // to 5 and B to 9.
                    for (obj in stdObjs) {
                        val pubKey = obj.get(NovaWireguard.PEER_PUBLIC_KEY, "")
                        val id = obj.stdId
                        keyMap[pubKey] = id
                    }
                    relinkRouterObjects()
                }
            })

            val routerAddrList4Poller = ItemListPoller(
                connection,
                intArrayOf(20, 35),
            )
            routerAddrList4Poller.setOnLoadListener(object : ItemListPoller.OnLoadListener {
                override fun onAllLoaded(stdObjs: LinkedList<Message>) = activityContext.runOnUiThread {
                    MTLog.d("SharedTunnelAdapter", "${stdObjs.size} address list v4 entries loaded")
                    routerAddr4Lists.clear()
                    for (obj in stdObjs) {
                        // Only entries named WinboxTunnelFragment.ADDRESS_LIST are kept, so
                        // relinking can match only that list.
                        if (obj.get(Nova.STD_NAME, "") == WinboxTunnelFragment.ADDRESS_LIST)
                            routerAddr4Lists.add(obj)
                    }
                    relinkRouterObjects()
                }
            })

            val routerAddrList6Poller = ItemListPoller(
                connection,
                intArrayOf(20, 48)
            )
            routerAddrList6Poller.setOnLoadListener(object : ItemListPoller.OnLoadListener {
                override fun onAllLoaded(stdObjs: LinkedList<Message>) = activityContext.runOnUiThread {
                    MTLog.d("SharedTunnelAdapter", "${stdObjs.size} address list v6 entries loaded")
                    routerAddr6Lists.clear()
                    for (obj in stdObjs) {
                        // Same name filter as for IPv4 entries.
                        if (obj.get(Nova.STD_NAME, "") == WinboxTunnelFragment.ADDRESS_LIST)
                            routerAddr6Lists.add(obj)
                    }
                    relinkRouterObjects()
                }
            })

            val routerSchedulerPoller = ItemListPoller(
                connection,
                intArrayOf(48, 3)
            )
            routerSchedulerPoller.setOnLoadListener(object : ItemListPoller.OnLoadListener {
                override fun onAllLoaded(stdObjs: LinkedList<Message>) = activityContext.runOnUiThread {
                    MTLog.d("SharedTunnelAdapter", "${stdObjs.size} schedulers loaded")
                    routerSchedulers.clear()
                    for (obj in stdObjs) {
                        val name = obj.get(NovaCommand.NAME, "")
                        // Only schedulers with the autoremove_ prefix are kept;
                        // relinkRouterObjects matches the rest of the name against a peer's public
                        // key.
                        if (name.startsWith("autoremove_"))
                            routerSchedulers.add(obj)
                    }
                    relinkRouterObjects()
                }
            })

            // The pollers load independently, so relinkRouterObjects may first run with some lists
            // still empty and runs again as each later list arrives.
            peerPoller.start()
            routerAddrList4Poller.start()
            routerAddrList6Poller.start()
            routerSchedulerPoller.start()
        }.start()
    }

    /**
     * Indexes messages by stdId; with duplicate ids the later message wins, and an empty list
     * gives an empty array.
     */
    fun objsToSparseArray(stdObjs: LinkedList<Message>): SparseArray<Message> {
        val sparse = SparseArray<Message>()
        for (obj in stdObjs) {
            sparse.put(obj.stdId, obj)
        }

        return sparse
    }

    /**
     * For each peer, collects its allowed IPv4 and IPv6 addresses as strings, takes the first
     * address-list entry of each family whose address is among them and the scheduler whose name
     * suffix equals the peer key, and stores the ids in links; links for peers no longer loaded
     * stay in place.
     */
    fun relinkRouterObjects() {
        for (peerObj in routerPeers) {
            val peerObjId = peerObj.stdId
            val pubKey = peerObj.get(NovaWireguard.PEER_PUBLIC_KEY, "")

            // Allowed IPs arrive as nested messages; a peer without them yields empty lists and
            // therefore no address-list match.
            val addrs: Array<Message> = peerObj.get(NovaWireguard.PEER_ALLOWED_IPS, arrayOf<Message>())
            val addresses4 = mutableListOf<String>()
            val addresses6 = mutableListOf<String>()

            for (entry in addrs) {
                val addr4 = entry.get(NovaPacker.STD_ADDR_4, 0)
                val addr6 = entry.get(NovaPacker.STD_ADDR_6, byteArrayOf())
                // Zero IPv4 and empty IPv6 mean the field is absent, so one entry can add one
                // string, both or neither.
                if (addr4 != 0)
                    addresses4.add(MtUtils.be32toIp(addr4))
                if (addr6.isNotEmpty())
                    addresses6.add(MtUtils.ipv6BytesToHex(addr6))
            }

            var addrList4ObjId: Int? = null
            for (alObj in routerAddr4Lists) {
                val name = alObj.get(Nova.STD_NAME, "")
                val addrFrom = MtUtils.be32toIp(alObj.get(NovaAddrlist.ADDR_FROM, 0))
                // Matching compares formatted strings, so the entry's start address and the
                // allowed IP must format identically through be32toIp.
                if (name == WinboxTunnelFragment.ADDRESS_LIST && addrFrom in addresses4) {
                    addrList4ObjId = alObj.stdId
                    break
                }
            }

            var addrList6Id: Int? = null
            for (alObj in routerAddr6Lists) {
                val name = alObj.get(Nova.STD_NAME, "")
                val addrFrom = alObj.get(NovaAddrlist.ADDR6_PREFIX, byteArrayOf())
                val addrFromStr = MtUtils.ipv6BytesToHex(addrFrom)
                // IPv6 likewise compares the ipv6BytesToHex strings of the entry's prefix bytes
                // and the allowed addresses.
                if (name == WinboxTunnelFragment.ADDRESS_LIST && addrFromStr in addresses6) {
                    addrList6Id = alObj.stdId
                    break
                }
            }

            var schedulerId: Int? = null
            for (schedObj in routerSchedulers) {
                val name = schedObj.get(NovaCommand.NAME, "")
                // Trick. Scheduler name is "autoremove_$pubKey"
                val nameId = name.replace("autoremove_", "")
                if (pubKey.isNotEmpty() && pubKey == nameId) {
                    schedulerId = schedObj.stdId
                    break
                }
            }

            // For example, peer 7 matched to IPv4 entry 12 with no IPv6 entry and no scheduler is
            // stored as WgPeer(7, 12, -1, -1).
            links.put(peerObjId, WgPeer(
                peerObjId,
                addrList4ObjId ?: -1,
                addrList6Id ?: -1,
                schedulerId ?: -1
            ))
        }

        // The poller callbacks run this on the UI thread, so the notification runs at once.
        activityContext.runOnUiThread {
            notifyDataSetChanged()
        }
    }

    /**
     * Every row inflates adapter_winbox_tunnel with the parent for layout params but does not
     * attach it, as RecyclerView requires.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SharedTunnelAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_winbox_tunnel, parent, false)
        return SharedTunnelAdapter.ViewHolder(v)
    }

    override fun onBindViewHolder(holder: SharedTunnelAdapter.ViewHolder, position: Int) {
        val config = tunnelConfigs[position]

        // A child whose key matches no loaded peer, or one bound before peers load, gets all four
        // router objects null; the objects are found again in the current lists by id.
        val linkId = keyMap[config.ifacePubKey]
        val linkedObjects = if (linkId != null) links.get(linkId) else null
        val routerPeer = linkedObjects?.let { la ->
            routerPeers.find { it.stdId == la.peer }
        }
        val addrList4 = linkedObjects?.let { la ->
            routerAddr4Lists.find { it.stdId == la.addr4 }
        }
        val addrList6 = linkedObjects?.let { la ->
            routerAddr6Lists.find { it.stdId == la.addr6 }
        }
        val scheduler = linkedObjects?.let { la ->
            routerSchedulers.find { it.stdId == la.schedule }
        }

        holder.setData(config, routerPeer, addrList4, addrList6, scheduler)

        // The menu is built on each click from the config and router peer captured at bind time.
        holder.rightButton.setOnClickListener {
            val pop = PopupMenu(activityContext, it)

            pop.menu.add(R.string.share_invite_link)
                .setOnMenuItemClickListener {
                    // Sends the tunnel's share URL as plain text through a system chooser.
                    val doShare = fun () {
                        val shareUrl = config.getShareUrl(config.ifacePubKey)

                        val sendIntent: Intent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(
                                Intent.EXTRA_TEXT,
                                "Click here to install Back To Home configuration: $shareUrl"
                            )
                            type = "text/plain"
                        }
                        val shareIntent = Intent.createChooser(sendIntent, null)
                        activityContext.startActivity(shareIntent)
                    }

                    // A config holding a private key asks for confirmation first; Cancel closes
                    // the dialog without sharing.
                    if (config.hasPrivateKey()) {
                        AlertDialog.Builder(activityContext)
                            .setTitle(R.string.warning_share_has_private_key_title)
                            .setMessage(R.string.warning_share_has_private_key_message)
                            .setPositiveButton(R.string.ok) { d, w ->
                                doShare()
                            }
                            .setNeutralButton(R.string.cancel, null)
                            .show()
                    } else {
                        doShare()
                    }

                    true
                }

            // QR code and export are offered only when the config has a private key.
            if (config.hasPrivateKey()) {
                pop.menu.add(R.string.share_qr)
                    .setOnMenuItemClickListener {
                        val hints = EnumMap<EncodeHintType, Int>(EncodeHintType::class.java)
                        hints[EncodeHintType.MARGIN] = 1

                        val barcodeEncoder = BarcodeEncoder()
                        // Encodes configStrWithDummyPeer as a 1000 by 1000 pixel QR bitmap.
                        val bitmap =
                            barcodeEncoder.encodeBitmap(
                                config.configStrWithDummyPeer,
                                BarcodeFormat.QR_CODE,
                                1000,
                                1000
                            )

                        val view =
                            activityContext.layoutInflater.inflate(R.layout.dialog_qr, null)

                        // The margin is 24 dp in pixels, for example 48 at density 2.0; it is
                        // skipped when the view has no LinearLayout params.
                        val params = view.layoutParams as? LinearLayout.LayoutParams
                        if (params != null) {
                            val dm = activityContext.resources.displayMetrics
                            val margin = (24 * dm.density).toInt()
                            params.marginStart = margin
                            params.marginEnd = margin
                        }

                        val imageView: ImageView = view.findViewById(R.id.imageView)
                        imageView.setImageBitmap(bitmap)

                        val dialog = AlertDialog.Builder(activityContext)
                            .setView(view)
                            .create()

                        // A transparent window background leaves only the dialog_qr layout
                        // visible.
                        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                        val close: Button = view.findViewById(R.id.button_close)
                        close.setOnClickListener {
                            dialog.dismiss()
                        }

                        dialog.show()
                        true
                    }

                pop.menu.add(R.string.export_config).setOnMenuItemClickListener {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "application/octet-stream"
                        putExtra(Intent.EXTRA_TITLE, "tunnel_${config.uid}.conf")
                    }
                    // The uid is stored on the activity before the document picker opens; the
                    // suggested name is tunnel_ followed by the uid and .conf.
                    activityContext.exportId = config.uid
                    activityContext.exportResultLauncher.launch(intent)
                    true
                }
            }

            pop.menu.add(R.string.delete)
                .setOnMenuItemClickListener {
                    // Runs on a worker thread: with a linked router peer and a connection it sends
                    // a removal message for that peer's id and removes the tunnel locally only on
                    // an error-free reply, showing the error as a toast otherwise; with no linked
                    // peer or no connection it removes the tunnel locally only.
                    Thread {
                        val removeId = routerPeer?.let { obj ->
                            val msg = Message(true, 16646150, intArrayOf(20, 110))
                            msg.stdId = obj.stdId

                            activityContext.connection?.let { connection ->
                                connection.sendMessage(msg) { resp ->
                                    if (!resp.hasErrors()) {
                                        removePeer(position, config)
                                    } else {
                                        activityContext.runOnUiThread {
                                            Toast.makeText(activityContext, resp.error, Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                                // Returning Unit makes removeId non-null once the message is sent,
                                // which skips the local-only removal below.
                                Unit
                            }
                        }

                        if (removeId == null)
                            removePeer(position, config)
                    }.start()
                    true
                }

            pop.show()
        }
    }

    /**
     * removeTunnel takes the tunnel out of its parent's children; the copy shown here loses it on
     * the UI thread.
     */
    private fun removePeer(position: Int, sharedTunnel: TunnelConfig) {
        // Called off the UI thread, from the delete thread or the reply callback, so only the list
        // change and notification are posted.
        activityContext.removeTunnel(sharedTunnel)

        activityContext.runOnUiThread {
            // Removal is by equality rather than by position, so the right row goes even if
            // positions shifted.
            tunnelConfigs.remove(sharedTunnel)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        // Zero until the background thread has posted the children, and it stays zero if the
        // parent or its children are missing.
        return tunnelConfigs.size
    }

}
