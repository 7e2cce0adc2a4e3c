/*
 * A form screen for creating or editing a tunnel through a router connection: it queries DNS,
 * cloud and license settings and the WireGuard peer list, then writes the peer, firewall and
 * scheduler records needed for a personal or shared tunnel. onCreateView reads the arguments,
 * starts a worker thread for those queries, and wires the form controls. The query results land in
 * the msgDdns, msgPeers, msgDns and msgLic fields, which showOfferPage and setupVpnPeer read
 * later. Pressing the create button either calls setupVpnPeer directly or first enables the cloud
 * endpoint, moving the page through the State values. setupVpnPeer then picks one of three paths:
 * a BTH peer when the connection reports isNewBth, otherwise a shared or a personal WireGuard
 * peer.
 */
package com.garlevan.android.freevpn.tunnels

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController

import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.connection.RosVersion
import com.garlevan.android.freevpn.api.connection.isNewBth
import com.garlevan.android.freevpn.api.helpers.ItemListPoller
import com.garlevan.android.freevpn.api.helpers.ItemPoller
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaAddrlist
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.api.nova.NovaCloud
import com.garlevan.android.freevpn.api.nova.NovaCommand
import com.garlevan.android.freevpn.api.nova.NovaKeyman
import com.garlevan.android.freevpn.api.nova.NovaPacker
import com.garlevan.android.freevpn.api.nova.NovaResolver
import com.garlevan.android.freevpn.api.nova.NovaWireguard
import com.garlevan.android.freevpn.databinding.FragmentWinboxTunnelBinding
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.tunnels.model.WinboxFileManager
import com.garlevan.android.freevpn.utils.MtUtils
import com.garlevan.android.freevpn.utils.extensions.collapse
import com.garlevan.android.freevpn.utils.extensions.expand
import com.garlevan.android.freevpn.utils.extensions.setVisible
import com.wireguard.crypto.KeyPair

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Timer

class WinboxTunnelFragment : Fragment() {
    /**
     * Page states driven by setState; only PAGE_INIT, PAGE_OFFER and PAGE_ERROR map to their own
     * container views, while PAGE_ALLOC reuses the PAGE_INIT container.
     */
    enum class State {
        PAGE_INIT,      /* contacting router, setting up cloud */
        PAGE_OFFER,     /* ask user for permissions */
        PAGE_ALLOC,     /* contact remote service, wait for resp */
        PAGE_SUCCESS,   /* success - tunnel setup complete */
        PAGE_ERROR,     /* failure */
    }

    companion object {
        /**
         * Name of the firewall address list that restricted share peers are added to; the expiry
         * scheduler script removes entries from the same list.
         */
        val ADDRESS_LIST = "back-to-home-lan-restricted-peers"

        /**
         * Expiry choices in seconds, for example "1 Week" is 60*60*24*7 = 604800. The -2 value
         * marks the entry that opens the date and time pickers. mutableMapOf keeps insertion
         * order, so the spinner positions match the keys.indexOf lookups used elsewhere.
         */
        private val expireOptions = mutableMapOf(
            "Select date..." to -2,
            "1 Hour" to (60*60),
            "1 Day" to (60*60*24),
            "1 Week" to (60*60*24*7),
            "4 Weeks" to (60*60*24*7*4),
        )

        /**
         * Copies the keys in map order, so a spinner position can be mapped back to its duration
         * in expireOptions.
         */
        private fun getExpireOptionsList(): List<String> {
            val list = mutableListOf<String>()
            for (e in expireOptions) {
                list.add(e.key)
            }
            return list
        }
    }

    /**
     * Cleared only by being reassigned in onCreateView; every binding access goes through the
     * non-null getter.
     */
    private var _binding: FragmentWinboxTunnelBinding? = null

    // This property is only valid after onCreateView.
    val binding get() = _binding!!

    // Message from cloud/ddns service
    var msgDdns = Message()

    // Array of peer Message objects loaded from router
    var msgPeers = Message()

    // DNS Cache Settings
    var msgDns = Message()

    // License details
    var msgLic = Message()

    /**
     * Local tunnel id taken from the "tunnel_id" argument; -1 means a new tunnel, and any other
     * value puts the form in edit mode and blocks changes to the expiry.
     */
    private var uid : Long = -1L
    /**
     * Router object id of the BTH peer being edited; -1 makes setupVpnPeer create a new peer
     * instead of editing one.
     */
    private var stdId : Int = -1
    private var state : State = State.PAGE_INIT
    /**
     * Relative expiry in seconds from a preset; -1 when unset. The date picker sets it to -1
     * whenever it sets expireAt.
     */
    private var expireIn: Int = -1
    /**
     * Absolute expiry in epoch milliseconds from the date picker; -1 when unset. A preset resets
     * it to -1, so at most one of the two is positive.
     */
    private var expireAt: Long = -1
    /**
     * Keys passed in as arguments for a share; when both are blank, setupVpnPeer generates a fresh
     * key pair instead.
     */
    private var importPubKey = ""
    private var importPrivKey = ""
    /**
     * Display name built in onCreateView from the router identity and model, or taken from the
     * active tunnel when editing.
     */
    private var defName = ""

    /**
     * Initialised only in share mode, which is the only mode that uses the expiry spinner.
     */
    private lateinit var expireAdapter: ArrayAdapter<String>

    // Implement state machine by switching visibility of the page views
    fun setState(newstate: State) {
        // The state is stored before the lambda below reads it, so each view is compared against
        // the new state.
        state = newstate
        // Maps a page to VISIBLE only when it is the current state, so exactly one of the three
        // containers is shown for INIT, OFFER or ERROR and none for ALLOC or SUCCESS.
        val state2vis = { target: State -> if (state == target) View.VISIBLE else View.GONE }

        // runOnUiThread runs at once on the UI thread and posts otherwise, so this toggle runs
        // before the runnable queued by the page method called below. For PAGE_ALLOC,
        // showAllocatePage therefore makes state1 visible again after it has just been hidden.
        activity?.runOnUiThread {
            binding.state1.visibility = state2vis(State.PAGE_INIT)
            binding.state2.visibility = state2vis(State.PAGE_OFFER)
            binding.stateErr.visibility = state2vis(State.PAGE_ERROR)
        }

        // Only INIT, OFFER and ALLOC have extra page work; SUCCESS and ERROR rely only on the
        // visibility toggle above, and setError fills in the error texts before it switches state.
        when (state) {
            State.PAGE_INIT -> {
                showInitPage()
            }
            State.PAGE_OFFER -> {
                showOfferPage()
            }
            State.PAGE_ALLOC -> {
                showAllocatePage()
            }
            State.PAGE_SUCCESS -> {
            }
            State.PAGE_ERROR -> {
            }
        }
    }

    /**
     * Reuses the init container with a status text while the cloud endpoint is being enabled.
     */
    fun showAllocatePage() {
        activity?.runOnUiThread {
            binding.state1.visibility = View.VISIBLE
            binding.statusText2.setText(R.string.status_allocating_endpoint)
        }
    }

    fun showInitPage() {
        activity?.runOnUiThread {
            binding.buttonCreate.visibility = View.GONE
        }
    }

    /**
     * Both line3 and url write to errorText4, so when both are given the url text wins and the
     * line becomes a link that opens the url with ACTION_VIEW. The texts are set before
     * setState(PAGE_ERROR) shows the error container.
     */
    fun setError(line1: String, line2: String, line3: String? = null, url: String? = null) {
        activity?.runOnUiThread {
            binding.buttonCreate.visibility = View.GONE

            binding.errorText3.visibility = View.GONE
            binding.errorText4.visibility = View.GONE
            binding.errorText1.text = line1
            binding.errorText2.text = line2
            if (line3 != null) {
                binding.errorText4.text = line3
                binding.errorText4.visibility = View.VISIBLE
            }

            if (url != null) {
                binding.errorText4.text = url
                binding.errorText4.visibility = View.VISIBLE
                binding.errorText4.setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        }

        setState(State.PAGE_ERROR)
    }

    /**
     * Decides between the error page and the list of planned setup steps, using the cloud reply in
     * msgDdns, the DNS reply in msgDns and the current form switches. It is called again whenever
     * the router DNS switch changes.
     */
    fun showOfferPage() {
        // hasVpn only checks that the field is present; adminEnabled is its value. A reply without
        // the field takes the "not available" message, and one that carries false takes the "not
        // supported" message.
        val hasVpn = msgDdns.has(NovaCloud.HAS_VPN)
        val adminEnabled = msgDdns.get(NovaCloud.HAS_VPN, false)
        val ddnsEnabled = msgDdns.get(NovaCloud.DDNS_ENABLED, false)
        val vpnMode = msgDdns.get(NovaCloud.VPN_MODE, NovaCloud.VPN_MODE_DISABLED)
        val cacheEnabled = msgDns.get(NovaResolver.CACHE_ENABLED, false)
        val bool2vis = { visible: Boolean -> if (visible) View.VISIBLE else View.GONE }

        // Any reply whose HAS_VPN is missing or false ends here on the error page, with the close
        // button relabelled.
        if (!adminEnabled) {
            val line1 =
                if (hasVpn)
                    getString(R.string.error_freevpn_not_supported)
                else
                    getString(R.string.error_freevpn_not_available)
            val line2 = getString(R.string.error_freevpn_not_avail_read)
            setError(line1, line2, "", "https://help.example/bth")
            activity?.runOnUiThread {
                binding.buttonDisconnect.setText(R.string.close)
            }
            return
        }
        /* show which setup steps will be performed */
        activity?.runOnUiThread {
            // Each step row appears only when that step will run. For example, with the cloud
            // already enabled and the endpoint mode disabled, only the VPN-enable and peer-create
            // rows (plus the DNS and firewall rows when they apply) are shown.
            binding.buttonCreate.visibility = View.VISIBLE
            binding.s2CloudEnable.visibility = bool2vis(hasVpn && !ddnsEnabled)
            binding.s2VpnEnable.visibility = bool2vis(hasVpn &&
                vpnMode == NovaCloud.VPN_MODE_DISABLED)
            binding.s2PeerCreate.visibility = bool2vis(hasVpn)
            binding.s2DnsEnable.visibility = bool2vis(!cacheEnabled && binding.useRouterDns.isChecked)
            binding.s2Firewall.visibility = bool2vis(isShare())
            binding.buttonCreate.visibility = bool2vis(hasVpn)
        }

        // Unreachable when HAS_VPN is absent, because adminEnabled is then false and the method
        // has already returned.
        if (!hasVpn) {
            binding.buttonDisconnect.setText(R.string.close)
        }
    }

    /**
     * Builds a TunnelConfig from the cloud reply msg, the form fields and the collected peers, and
     * then writes it to the router. The BTH path sends one peer message and returns. Otherwise the
     * share path sends optional address-list and scheduler messages before the peer, and the
     * personal path sends only the peer. Reply handlers get the config and the closeDialog
     * navigation lambda.
     */
    fun setupVpnPeer(msg: Message) {
        val activity = activity as MainActivity
        val ddnsDnsName = msg.get(NovaCloud.DDNS_DNS_NAME, "")
        val licenseKey = msgLic.get(NovaKeyman.SOFTWARE_ID, "")
        val ifaceId = msg.get(NovaCloud.VPN_IFACE, -1)
        // Candidate final octets for the inner addresses; 0-2 are never handed out.
        val freeAddresses = (3..255).toMutableList()
        val peerList = msgPeers.getStdObjects()
        val tunnelDns: String

        // Filter out used IPs from pool
        for (peer in peerList) {
            // Only peers on the same WireGuard interface as the cloud VPN interface use up
            // addresses from this pool.
            if (peer.get(NovaWireguard.PEER_WG_INTERFACE, -1) != ifaceId) continue
            val addrs = peer.get(NovaWireguard.PEER_ALLOWED_IPS, arrayOf<Message>())
            for (addr in addrs) {
                val ip4 = addr.get(NovaPacker.STD_ADDR_4, 0)
                if (ip4 == 0) continue
                val value = (ip4 shr 24) and 0xff
                if (freeAddresses.contains(value)) {
                    freeAddresses.remove(value)
                }
            }
        }

        if (!binding.useRouterDns.isChecked) {
            tunnelDns = binding.tunnelDnsText.text.toString()
        } else {
            // When the router DNS switch is on, the tunnel DNS is the fixed inner router address;
            // otherwise it is whatever the user typed.
            tunnelDns = "192.168.216.1"
        }

        // INNER IPv6 address
        val ifaceAddr6 = "fc00:0:0:216::" + freeAddresses.first().toString()
        // INNER IPv4 address
        val ifaceAddr4 = "192.168.216." + freeAddresses.first().toString()

        // Wireguard key pair
        var ifacePrivKey = importPrivKey
        // Imported keys are kept when either one is non-blank; only when both are blank is a new
        // WireGuard pair generated, base64 encoded.
        var ifacePubKey = importPubKey
        if (ifacePrivKey.isBlank() && ifacePubKey.isBlank()) {
            val keyPair = KeyPair()
            ifacePrivKey = keyPair.privateKey.toBase64()
            ifacePubKey = keyPair.publicKey.toBase64()
        }
        // Endpoint host of remote device
        val peerAddr6 = msg.get(NovaCloud.VPN_NAME, "")
        // WG port on remote device
        val peerPort = msg.get(NovaCloud.VPN_PORT, -1)
        // WG public key of remote device
        val peerPubKey = msg.get(NovaCloud.VPN_PUB_KEY, "")
        // What do we allow access to at remote device
        val ifaceAllowedIps = ifaceAddr4 + "/32" + "," + ifaceAddr6 + "/128"
        // Allowed addresses entered by the user
        val excludedAddresses = binding.allowedIpsText.text.toString()
        val iface_name = binding.tunnelNameText.text.toString()

        // Relay IP of the remote device
        val relay_ip = MtUtils.be32toIp(msg.get(NovaCloud.VPN_RELAY_IP, 0))

        // Peer comment, for example tunnel name "Home" gives "Home | <manufacturer> <model>" from
        // the Build fields.
        val comment = iface_name + " | " + Build.MANUFACTURER + " " + Build.MODEL

        if (ifacePubKey.isEmpty()) {
            setError(getString(R.string.error_invalid_public_key), "")
            return
        }

        // Router file-access mode: -1 when the section is hidden (the field is then not sent), 3
        // full, 2 read, and 1 for any other selection. Edit mode maps the same 1/2/3 values back
        // to the radio buttons.
        val fileAccessMode =
            if (binding.fileAccessContainer.visibility != View.VISIBLE)
                -1
            else if (binding.fileAccessModeFull.isChecked)
                3
            else if (binding.fileAccessModeRead.isChecked)
                2
            else
                1
        val fileAccessDir = binding.fileAccessPathText.text.toString()

        // The first argument is 0L and the endpoint host is passed in two positions; the login
        // credentials come from the navigation arguments.
        val tunnelCfg = TunnelConfig(
            0L,
            iface_name,
            peerAddr6,
            ifacePrivKey,
            ifacePubKey,
            ifaceAllowedIps,
            tunnelDns,
            peerPubKey,
            ddnsDnsName,
            peerAddr6,
            relay_ip,
            peerPort,
            excludedAddresses,
            loginUser = arguments?.getString("login_usr"),
            loginPassword = arguments?.getString("login_pwd"),
            swId = licenseKey)
        var tunnelDescr = tunnelCfg.description

        // Set tunnel display name
        if (uid == -1L) {
            // Only new tunnels are renamed. A share keeps defName as the config description and
            // gets "defName - Share N", where N is the "name" argument or the active tunnel's
            // child count plus one, for example " - Share 3" with two existing children.
            if (isShare()) {
                val shareName =
                    if (arguments?.containsKey("name") == true) {
                        arguments?.getString("name")
                    } else {
                        // use next id as name
                        ((VPNApplication.activeTunnel?.children?.size ?: 0) + 1)
                            .toString()
                    }
                tunnelCfg.description = defName
                tunnelDescr = defName + " - Share " + shareName
            } else {
                tunnelCfg.description = VPNApplication.getDeviceName().toString()
                tunnelDescr = tunnelCfg.description
            }
        }

        /* enable dns cache */
        if (binding.useRouterDns.isChecked && !msgDns.get(NovaResolver.CACHE_ENABLED, false)) {
            // The resolver cache is switched on only when the user wants router DNS and the
            // earlier DNS reply shows it off; the reply goes to DnsEnableHandler.
            val msgDnsSet = Message(
                true,
                16646158,
                intArrayOf(14, 2)
            )
            msgDnsSet.addField(NovaResolver.CACHE_ENABLED, true)
            activity.connection?.sendMessage(msgDnsSet, DnsEnableHandler(activity))
        }

        // The switch reads "allow", so restricting LAN access is its negation.
        val restrictLanAccess = !binding.allowLanSwitch.isChecked
        // Run by reply handlers after a successful write. Without keep_alive it unbinds the
        // connection and goes up three screens; with keep_alive=true it goes up only one, leaving
        // the connection bound.
        val closeDialog = {
            val navController = findNavController()
            activity.runOnUiThread {
                // If invoked with "keep_alive=true", do not disconnect
                if (arguments?.getBoolean("keep_alive", false) != true) {
                    // SET connection ref = null (disconnect)
                    activity.bindConnection(null)
                    navController.navigateUp()
                    navController.navigateUp()
                }
                navController.navigateUp()
            }
        }

        // BTH path: one message carries the name, LAN flag and file-access settings. It edits the
        // peer named by stdId or creates a new one with keys, description and expiry, and this
        // branch returns without touching the WireGuard peer list directly.
        if (activity.connection?.isNewBth == true) {
            val peerName =
                if (isShare()) {
                    tunnelCfg.name
                } else {
                    tunnelDescr
                }
            if (!isShare()) {
                tunnelDescr = tunnelCfg.name
            }

            // Shares use the form's tunnel name as the router peer name, while personal tunnels
            // use the description and then store the form name as their description.
            val peerSender = Message(
                true,
                16646147,
                intArrayOf(156, 1))
            peerSender.addField(Nova.STD_NAME, peerName)
            peerSender.addField(NovaBth.ALLOW_LAN, !restrictLanAccess)
            // The shared directory is also created on the router through WinboxFileManager; its
            // callback ignores the result.
            if (fileAccessMode != -1) {
                peerSender.addField(NovaBth.FILE_ACCESS_MODE, fileAccessMode)
                peerSender.addField(NovaBth.FILE_ACCESS_PATH, fileAccessDir)
                activity.connection?.let { conn ->
                    val fm = WinboxFileManager(conn)
                    fm.createDir("/", fileAccessDir) { }
                }
            }
            // Editing sends only the fields set above, so keys and expiry of an existing peer are
            // not resent.
            if (stdId != -1) {
                peerSender.setStdId(stdId)

                /* edit existing bth peer */
                activity.connection?.sendMessage(peerSender,
                    AddPeerResponseHandler(activity, closeDialog))
            } else {
                // Creation defaults to EXPIRES -1 and a stored expiry of 0; only a share with the
                // expire switch on overrides these.
                peerSender.setCmd(16646149)
                peerSender.addField(Nova.STD_DESCR, tunnelDescr)
                peerSender.addField(NovaBth.PRIVATE_KEY, tunnelCfg.ifacePrivKey)
                peerSender.addField(NovaBth.PUBLIC_KEY, tunnelCfg.ifacePubKey)
                peerSender.addField(NovaBth.EXPIRES, -1)
                tunnelCfg.expires = 0

                // A share is stored as a child of the current tunnel, while a personal tunnel
                // always gets LAN access, whatever the switch says.
                if (isShare()) {
                    // Share peers are children of the current tunnel
                    tunnelCfg.parent_id = VPNApplication.tunnel.uid
                    if (binding.canExpireSwitch.isChecked) {
                        if (expireAt > 0) {
                            // convert to router-time and add UTC to be sure
                            val tzOffset = VPNApplication.tzOffset/1000
                            // EXPIRES is sent in router time, the UTC seconds plus the app's
                            // tzOffset in seconds, and EXPIRES_UTC is sent alongside. For example,
                            // expireAt 5,000,000 ms with a tzOffset of 3,600,000 ms gives EXPIRES
                            // 8,600 and EXPIRES_UTC 5,000.
                            peerSender.addField(NovaBth.EXPIRES, tzOffset + (expireAt / 1000).toInt())
                            peerSender.addField(NovaBth.EXPIRES_UTC, (expireAt / 1000).toInt())
                            tunnelCfg.expires = expireAt/1000
                        } else if (expireIn > 0) {
                            // A preset sends the relative seconds, while the local record stores
                            // the absolute time now+expireIn in epoch seconds.
                            peerSender.addField(NovaBth.EXPIRES_IN, expireIn)
                            tunnelCfg.expires = System.currentTimeMillis()/1000 + expireIn
                        } else {
                            tunnelCfg.expires = 0
                        }
                    }
                } else {
                    peerSender.addField(NovaBth.ALLOW_LAN, true)
                }

                activity.connection?.sendMessage(peerSender,
                    AddTunnelResponseHandler(activity, freeAddresses, tunnelCfg, this,
                        closeDialog))
            }
            return
        }

        // Share path for connections that are not BTH: the expiry is stored locally, restricted
        // peers are added to the address lists, a router scheduler removes everything after
        // expireIn, and then the WireGuard peer is created.
        if (isShare()) {
            /* host can start share */
            val conn = activity.connection
            if (conn != null) {
                // An absolute date wins over a preset; with neither, the stored expiry is 0.
                var expires = 0L
                if (expireAt > 0) {
                    expires = expireAt / 1000
                } else if (expireIn > 0) {
                    expires = System.currentTimeMillis()/1000 + expireIn
                } else {
                    expires = 0
                }

                tunnelCfg.parent_id = VPNApplication.tunnel.uid
                tunnelCfg.ifacePubKey = importPubKey
                tunnelCfg.ifacePrivKey = importPrivKey
                tunnelCfg.expires = expires

                // Both the /32 IPv4 address and the /128 IPv6 address of the new peer are added to
                // ADDRESS_LIST, so that list holds this peer's inner addresses.
                if (restrictLanAccess) {
                    /* Add the peer addresses to the restricted address lists */
                    val msgAlstLanBlock4 = Message(
                        true,
                        16646149,
                        intArrayOf(20, 35)
                    )
                    msgAlstLanBlock4.addField(Nova.STD_NAME, ADDRESS_LIST)
                    msgAlstLanBlock4.addField(NovaAddrlist.ADDR_FROM, MtUtils.ipToBe32(ifaceAddr4))
                    msgAlstLanBlock4.addField(NovaAddrlist.ADDR_TO, MtUtils.ipToBe32(ifaceAddr4))

                    val msgAlstLanBlock6 = Message(
                        true,
                        16646149,
                        intArrayOf(20, 48)
                    )
                    msgAlstLanBlock6.addField(Nova.STD_NAME, ADDRESS_LIST)
                    msgAlstLanBlock6.addField(NovaAddrlist.ADDR6_PREFIX, MtUtils.stringToIPv6(ifaceAddr6, false))
                    msgAlstLanBlock6.addField(NovaAddrlist.ADDR6_LEN, 128)

                    conn.sendMessage(msgAlstLanBlock4, NoOpMessageHandler)
                    conn.sendMessage(msgAlstLanBlock6, NoOpMessageHandlerTwo)
                }

                // The scheduler is only created for a preset duration; a date picked with the
                // picker gets no scheduler on this path. It runs after expireIn seconds.
                if (expireIn > 0) {
                    val pubKey = arguments?.getString("pubkey")
                    // The name includes the share's public key, so each share gets its own
                    // scheduler, and the script removes its own entry by this same name.
                    var schedName = "autoremove_" + pubKey
                    var schedCmd = ""

                    var scheduleComment = "Added by BTH app to remove shared wireguard peer after it expires"

                    schedCmd += "# This was added by BTH app to remove shared wireguard peer after it expires.\n"
                    schedCmd += "/interface/wireguard/peers remove [find public-key=\"" + pubKey + "\"]\n"
                    schedCmd += "/system/scheduler/ remove [find name=\"" + schedName  + "\"]\n"

                    if (restrictLanAccess) {
                        schedCmd += "/ip/firewall/address-list remove [find list=\"" + ADDRESS_LIST + "\" and address=\"" + ifaceAddr4 + "\"]\n"
                        schedCmd += "/ipv6/firewall/address-list remove [find list=\"" + ADDRESS_LIST + "\" and address=\"" + ifaceAddr6 + "/128\"]\n"
                    }

                    val msgCreateSched = Message(
                        true,
                        16646149,
                        intArrayOf(48, 3))
                    msgCreateSched.addField(NovaCommand.NAME, schedName)
                    msgCreateSched.addField(NovaCommand.PERIOD, expireIn)
                    msgCreateSched.addField(NovaCommand.SCRIPT, schedCmd)
                    msgCreateSched.addField(Nova.STD_DESCR, scheduleComment)

                    conn.sendMessage(msgCreateSched, NoOpMessageHandlerTwo)
                }

                /* create peer */
                val msg = buildPeerMessage(tunnelCfg, ifaceId, 16646149)
                msg.addField(Nova.STD_DESCR, comment)

                // VpnPeerReplyHandler gets the config and closeDialog, while the personal path
                // below uses VpnPeerNavigateHandler without closeDialog.
                conn.sendMessage(msg, VpnPeerReplyHandler(activity, tunnelCfg, this, closeDialog))
            }
        } else {
            val conn = activity.connection
            if (conn != null) {
                val msg = buildPeerMessage(tunnelCfg, ifaceId, 16646149)
                msg.addField(Nova.STD_DESCR, comment)

                conn.sendMessage(msg, VpnPeerNavigateHandler(activity, tunnelCfg, this))
            }
        }
    }

    /**
     * Share mode is signalled by a "pubkey" argument, the same argument that supplies
     * importPubKey.
     */
    fun isShare() : Boolean {
        return arguments?.containsKey("pubkey") == true
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // The binding must exist before setState below, because setState reaches it inside
        // runOnUiThread.
        _binding = FragmentWinboxTunnelBinding.inflate(inflater, container, false)
        val isCreateNew = arguments?.getBoolean("is_new", false) ?: false
        importPubKey = arguments?.getString("pubkey") ?: ""
        importPrivKey = arguments?.getString("privkey") ?: ""
        // A "tunnel_id" argument switches the fragment to edit mode. -1 means a new tunnel. It is
        // read before the worker thread below checks it.
        uid = arguments?.getLong("tunnel_id", -1) ?: uid

        setState(State.PAGE_INIT)

        // All router queries and name defaults need a MainActivity; without one, only the
        // listeners below are wired.
        val mainActivity = (activity as? MainActivity)
        if (mainActivity != null) {
            val connection = mainActivity.connection
            val sysDescr = connection?.identity ?: "MikroTik"
            var model = connection?.getMarketingName() ?: "MikroTik"

            val tag = ""
            if (tag.isNotBlank()) model += " | "

            // For example, identity "R1" and model "X" give "R1 | X"; when the identity is missing
            // or equals the fallback text, only the model is used.
            defName = if (sysDescr != "MikroTik") "$sysDescr | $model" else "$model"

            /* derive name from current tunnel */
            val name = VPNApplication.activeTunnel?.name
            // When editing (is_new not true), the active tunnel's name replaces the router-derived
            // name.
            if (name != null && !isCreateNew)
                defName = name

            /* Populate top text field with device details. */
            binding.subtitleText.setText(defName)

            // Runs on a worker thread: it sends the DNS, cloud config and license queries, starts
            // the peer list poller, and sets the default tunnel name on the UI thread. The replies
            // go to handler objects built with this fragment.
            Thread {
                /* load DNS settings and cloud config */
                connection?.sendMessage(Message(
                    true,
                    16646157,
                    intArrayOf(14, 2)),
                    DnsResponseHandler(this, mainActivity)
                )

                connection?.sendMessage(Message(
                    true,
                    16646157,
                    intArrayOf(123, NovaCloud.CONFIG_HANDLER)),
                    DdnsResponseHandler(this)
                )

                /* fetch latest list of WireGuard peers */
                if (connection != null) {
                    // Polls the WireGuard peer list; PeersLoadListener receives the loaded peers
                    // that setupVpnPeer later filters.
                    val poller = ItemListPoller(connection, intArrayOf(20, 110))
                    poller.onLoadListener = PeersLoadListener(this)
                    poller.start()
                }

                val emojis = listOf(
                    "🐶",   "🐱",   "🐭",   "🐹",   "🐰",   "🦊",   "🐻",   "🐼",   "🐻‍❄️",  "🐨",
                    "🐯",   "🦁",   "🐮",   "🐷",   "🐽",   "🐸",   "🐵",   "🙈",   "🙉",   "🙊",
                    "🐒",   "🐔",   "🐧",   "🐦",   "🐦‍",  "🐤",   "🐣",   "🐥",   "🦆",   "🦅",
                    "🦉",   "🦇",   "🐺",   "🐗",   "🐴",   "🦄",   "🐝",   "🪱",   "🐛",   "🦋",
                    "🐌",   "🐞",   "🐜",   "🪰",   "🪲",   "🪳",   "🦟",   "🦗",   "🕷",   "🕸",
                    "🦂",   "🐢",   "🐍",   "🦎",   "🦖",   "🦕",   "🐙",   "🦑",   "🦐",   "🦞",
                    "🦀",   "🪸",   "🐡",   "🐠",   "🐟",   "🐬",   "🐳",   "🐋",   "🦈",   "🐊",
                    "🐅",   "🐆",   "🦓",   "🦍",   "🦧",   "🦣",   "🐘",   "🦛",   "🦏",   "🐪",
                    "🐫",   "🦒",   "🦘",   "🦬",   "🐃",   "🐂",   "🐄",   "🐎",   "🐖",   "🐏",
                    "🐑",   "🦙",   "🐐",   "🦌",   "🐕",   "🐩",   "🦮",   "🐕‍🦺",  "🐈",   "🐈‍⬛",
                    "🪶",   "🐓",   "🦃",   "🦤",   "🦚",   "🦜",   "🦢",   "🦩",   "🕊",   "🐇",
                    "🦝",   "🦨",   "🦡",   "🦫",   "🦦",   "🦥",   "🐁",   "🐀",   "🐿",   "🦔",
                    "🐾",   "🐉",   "🐲",   "🌵",   "🎄",   "🌲",   "🌳",   "🌴",   "🪹",   "🪺",
                    "🪵",   "🌱",   "🌿",   "☘️",   "🍀",   "🎍",   "🪴",   "🎋",   "🍃",   "🍂",
                    "🍁",   "🍄",   "🐚",   "🪨",   "🌾",   "💐",   "🌷",   "🪷",   "🌹",   "🥀",
                    "🌺",   "🌸",   "🌼",   "🌻",   "🌞",   "🌝",   "🌛",   "🌜",   "🌚",   "🌕",
                    "🌖",   "🌗",   "🌘",   "🌑",   "🌒",   "🌓",   "🌔",   "🌙",   "🌎",   "🌍",
                    "🌏",   "🪐",   "💫",   "⭐️",   "🌟",   "✨",   "⚡️",   "☄️",   "💥",   "🔥",
                    "🌪",   "🌈",   "☀️",   "🌤",   "⛅️",   "🌥",   "☁️",   "🌦",   "🌧",   "⛈",
                    "🌩",   "🌨",   "❄️",   "☃️",   "⛄️",   "🌬",   "💨",   "💧",   "💦",   "🫧",
                    "☔️",   "☂️",   "🌊",
                )
                // uid is already set from the arguments above, so edit mode keeps the name loaded
                // from the saved peer. A new share is named "<device> - Share <name or child count
                // + 1>".
                if (uid == -1L) {
                    mainActivity.runOnUiThread {
                        if (isShare()) {
                            val tunnelName: String
                            tunnelName =
                                if (arguments?.containsKey("name") == true) {
                                    VPNApplication.getDeviceName().toString() + " - Share " + arguments?.getString("name")
                                } else {
                                    val index = VPNApplication.activeTunnel?.children?.size ?: 0
                                    VPNApplication.getDeviceName().toString() + " - Share " + (index + 1)
                                }
                            binding.tunnelNameText.setText(tunnelName)
                        } else {
                            binding.tunnelNameText.setText(defName)
                        }
                    }
                }
                connection?.sendMessage(Message(
                    true,
                    16646157,
                    intArrayOf(65)), LicenseResponseHandler(this))
            }.start()
        }

        // The work runs on a new thread because it reads the cloud reply and sends messages;
        // setState marshals its view changes to the UI thread.
        binding.buttonCreate.setOnClickListener { _: View ->
            (activity as? MainActivity)?.let { activity ->
                Thread {
                    val poller = ItemPoller(activity.connection)
                    val timer = Timer()

                    // If the cloud service is already enabled, advance
                    // directly; otherwise enable it first.
                    val msg = msgDdns
                    // With the cloud enabled, an endpoint mode other than disabled, and a VPN port
                    // present, the peer is set up at once. With the cloud or the endpoint
                    // disabled, the endpoint is enabled first.
                    val enabled = msg.get(NovaCloud.DDNS_ENABLED, false)
                    val endpoint = msg.get(NovaCloud.VPN_MODE,
                        NovaCloud.VPN_MODE_DISABLED) != NovaCloud.VPN_MODE_DISABLED
                    val endpointPort = msg.get(NovaCloud.VPN_PORT, -1) != -1
                    if (enabled && endpoint && endpointPort) {
                        setupVpnPeer(msg)
                    } else if (!enabled || !endpoint) {
                        /* enable endpoint */
                        // Configure new endpoint parameters.
                        setState(State.PAGE_ALLOC)

                        // Ensure we eventually break from the loop.
                        val task = ConfigTimeoutTask(this, poller)
                        // After 30 seconds ConfigTimeoutTask runs with the same poller;
                        // ConfigLoadListener and ConfigErrorHandler get the same task and poller
                        // as well.
                        timer.schedule(task, 30000)

                        // The poller repeats the cloud config query every 500 ms through
                        // ConfigLoadListener, and it is started before the enable request is sent.
                        poller.cmd = 16646157
                        poller.path = intArrayOf(123, NovaCloud.CONFIG_HANDLER)
                        poller.fullDelay = 500
                        poller.onItemLoadListener = ConfigLoadListener(this, task, poller)
                        poller.setup()
                        poller.start()

                        /* Enable endpoint*/
                        val msgCloudEndpoint = Message(
                                true,
                                16646158,
                                intArrayOf(123, NovaCloud.CONFIG_HANDLER)
                        )
                        // Turns on the cloud service and the VPN endpoint and sets an update
                        // interval of 600.
                        msgCloudEndpoint.addField(NovaCloud.DDNS_ENABLED, true)
                        msgCloudEndpoint.addField(NovaCloud.VPN_MODE, NovaCloud.VPN_MODE_ENABLED)
                        msgCloudEndpoint.addField(NovaCloud.DDNS_UPDATE_INTERVAL, 600)
                        activity.connection?.sendMessage(msgCloudEndpoint,
                            ConfigErrorHandler(this, task, poller))
                    }
                }.start()
            }
        }

        // Only navigates back; the connection stays bound.
        binding.buttonDisconnect.setOnClickListener{
            (activity as? MainActivity)?.let { activity ->
                val navController = findNavController()
                activity.runOnUiThread {
                    navController.navigateUp()
                }
            }
        }

        // The arrow rotates to 180 degrees while the advanced section is open and back to 0 when
        // it is closed, with both animations lasting 200 ms.
        binding.buttonAdvanced.setOnClickListener {
            if (binding.advancedLayout.visibility == View.VISIBLE) {
                binding.advancedLayout.collapse(200)
                binding.buttonAdvancedIcon.animate().rotation(0f).setDuration(200).start()
            } else {
                binding.advancedLayout.expand(200)
                binding.buttonAdvancedIcon.animate().rotation(180f).setDuration(200).start()
            }
        }

        binding.buttonFileAccess.setOnClickListener {
            if (binding.fileAccessLayout.visibility == View.VISIBLE) {
                binding.fileAccessLayout.collapse(200)
                binding.buttonFileAccessIcon.animate().rotation(0f).setDuration(200).start()
            } else {
                binding.fileAccessLayout.expand(200)
                binding.buttonFileAccessIcon.animate().rotation(180f).setDuration(200).start()
            }
        }

        // The custom DNS field is shown only when router DNS is off, and the offer page is rebuilt
        // so the DNS-enable step follows the switch.
        binding.useRouterDns.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.tunnelDnsTextLayout.visibility = View.GONE;
            } else {
                binding.tunnelDnsTextLayout.visibility = View.VISIBLE;
            }
            showOfferPage()
        }

        // The firewall step text follows the LAN switch. The block after this listener sets it
        // once for the initial state, because the listener fires only on later changes.
        binding.allowLanSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.s2FirewallText.setText(getString(R.string.fw_user_lan_will_be_allowed))
            } else {
                binding.s2FirewallText.setText(getString(R.string.fw_user_lan_will_be_denied))
            }
        }
        if (binding.allowLanSwitch.isChecked) {
            binding.s2FirewallText.setText(getString(R.string.fw_user_lan_will_be_allowed))
        } else {
            binding.s2FirewallText.setText(getString(R.string.fw_user_lan_will_be_denied))
        }

        // Show file access only when the RouterOS version supports it
        // The file-access section is shown only when the connection's version compares true
        // against 7.17rc1. A missing connection or version hides it.
        val visible = (mainActivity?.connection?.rosVersion?.compare(
            RosVersion("7.17rc1"), true) == true)
        binding.fileAccessContainer.setVisible(visible)
        binding.fileAccessTokenTextLayout.setVisible(false)
        binding.fileAccessPathTextLayout.setVisible(false)
        // The token and path fields are shown for every mode except disabled.
        binding.fileAccessModeGroup.setOnCheckedChangeListener { _, _ ->
            val visible = !binding.fileAccessModeDisabled.isChecked()
            binding.fileAccessTokenTextLayout.setVisible(visible)
            binding.fileAccessPathTextLayout.setVisible(visible)
        }

        // Open the file picker to choose the shared directory.
        binding.fileAccessPathTextLayout.setEndIconOnClickListener {
            (activity as? MainActivity)?.let { activity ->
                val bundle = Bundle()
                // The current path is passed to the file picker, whose choice comes back through
                // the "getFileAccessDir" result listener set at the end of onCreateView.
                bundle.putString("dirPath", binding.fileAccessPathText.text
                    ?.toString() ?: "")
                activity.runOnUiThread {
                    activity.navigate(R.id.action_WinboxFragment_to_WinboxFilesFragment, bundle)
                }
            }
        }

        /* setup a previous tunnel for editing */
        if (uid != -1L) {
            /* Change the button text */
            binding.buttonCreate.setText(R.string.save_tunnel)

            /* Hide changes list and advanced settings */
            binding.changesLayout.setVisible(false)
            // Edit mode hides the step list and the advanced settings and shows the saved peer's
            // read-only fields.
            binding.advancedButtonBackground.setVisible(false)

            /* Read existing tunnel settings from saved config */
            val tunnel = VPNApplication.getTunnel(uid)

            // The saved router record arrives as raw bytes in "raw_msg"; a missing argument
            // becomes an empty message.
            val msg = Message(arguments?.getByteArray("raw_msg") ?: ByteArray(0))
            // Without both the local tunnel and the router record the form cannot be filled, so it
            // leaves with a toast and returns the root before any further setup.
            if (tunnel == null || msg.isEmpty()) {
                val activity = activity as MainActivity
                
                /* missing data, escape */
                findNavController().navigateUp()
                Toast.makeText(activity, R.string.error_tunnel_edit_failed,
                    Toast.LENGTH_SHORT).show()

                return binding.root
            }
            // Keeping the router object id makes setupVpnPeer send an edit instead of a create.
            stdId = msg.getStdId()

            /* basic string only fields, first */
            binding.tunnelNameText.setText(msg.get(Nova.STD_NAME, tunnel.name + " []"))
            // Falls back to the local tunnel name followed by " []" when the record has no name.
            binding.allowLanSwitch.isChecked = msg.get(NovaBth.ALLOW_LAN, false)

            // Edit mode disables expiry changes and shows the current expiry read-only;
            // updateExpireDateStr also returns early because uid is set.
            binding.expireSpinner.isEnabled = false
            binding.expireSpinnerLayout.isEnabled = false
            binding.expireSpinnerLayout.setVisible(false)
            binding.canExpireSwitch.setVisible(false)
            binding.expireRoLayout.setBackgroundResource(R.drawable.background_info_round)
            binding.roFields.setVisible(true)
            val msgs = msg.get(NovaBth.CLIENT_ADDRESS, arrayOf<Message>())
            val addrs = mutableListOf<String>()
            for (m in msgs) {
                if (m.has(NovaPacker.STD_ADDR_4)) {
                    val ip4str = MtUtils.be32toIp(m.get(NovaPacker.STD_ADDR_4, 0))
                    val plen = m.get(NovaPacker.STD_ADDR_PLEN, 32)
                    addrs.add("$ip4str/$plen")
                } else if (m.has(NovaPacker.STD_ADDR_6)) {
                    val ip6str = MtUtils.ipv6BytesToHex(m.get(NovaPacker.STD_ADDR_6, byteArrayOf()))
                    val plen = m.get(NovaPacker.STD_ADDR_PLEN, 128)
                    addrs.add("$ip6str/$plen")
                }
            }
            binding.clientAddress.setText(addrs.joinToString("\n"))

            binding.pubKey.setText(msg.get(NovaBth.PUBLIC_KEY, "unknown"))
            // The stored EXPIRES seconds plus tzOffset seconds are converted to milliseconds for
            // the calendar; zero or negative shows "Never".
            expireIn = msg.get(NovaBth.EXPIRES, -1)
            val tzOffset = VPNApplication.tzOffset/1000
            val expTime = (expireIn + tzOffset)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = expTime.toLong() * 1000

            val dateStr = if (expireIn <= 0) "Never" else SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.time)
            binding.expireDate.setText(getString(R.string.will_expire_on, dateStr))
            binding.expireSpinner.setText(dateStr)

            /* peer has file access settings */
            if (msg.has(NovaBth.FILE_ACCESS_MODE)) {
                // A record with file-access fields shows that section even when the version check
                // above hid it, and checks the radio button matching 1, 2 or 3.
                val fileAccessMode = msg.getu(NovaBth.FILE_ACCESS_MODE, 1)

                binding.fileAccessContainer.setVisible(true)

                binding.fileAccessModeDisabled.isChecked = (fileAccessMode == 1)
                binding.fileAccessModeRead.isChecked = (fileAccessMode == 2)
                binding.fileAccessModeFull.isChecked = (fileAccessMode == 3)

                binding.fileAccessTokenText.isEnabled = false
                binding.fileAccessTokenText.setText(msg.gets(NovaBth.FILE_ACCESS_TOKEN, ""))
                binding.fileAccessPathText.setText(msg.gets(NovaBth.FILE_ACCESS_PATH, ""))
                if (fileAccessMode != 1) {
                    binding.fileAccessTokenTextLayout.setVisible(true)
                    binding.fileAccessPathTextLayout.setVisible(true)
                }
                if (fileAccessMode != 1) {
                    binding.buttonFileAccessIcon.animate().rotation(0f).setDuration(10).start()
                    binding.fileAccessLayout.setVisible(true)
                }
            }
        }

        // Share mode shows the expiry controls. For connections that are not BTH it shows the
        // scheduler step and hides the LAN switch.
        if (isShare()) {
            binding.expireLayout.visibility = View.VISIBLE
            binding.selectDateButton.visibility = View.GONE
            binding.s2Scheduler.visibility = View.VISIBLE

            // The expire switch shows or hides both the spinner and the read-only date together.
            binding.canExpireSwitch.setOnCheckedChangeListener { _, isChecked ->
                binding.expireSpinnerLayout.setVisible(isChecked)
                binding.expireRoLayout.setVisible(isChecked)
            }

            val activity = (activity as? MainActivity)
            if (activity != null) {
                // With a connection that is not BTH, the LAN switch is hidden and forced on, so
                // restrictLanAccess is false and setupVpnPeer sends no address-list entries.
                binding.s2Scheduler.setVisible(!(activity.connection?.isNewBth == true))

                if (activity.connection?.isNewBth == true) {
                    binding.allowLanSwitch.visibility = View.VISIBLE
                } else {
                    binding.allowLanSwitch.visibility = View.GONE
                    binding.allowLanSwitch.isChecked = true
                }
            }

            // Spinner rows come from getExpireOptionsList, so the click position indexes the same
            // order as expireOptions.
            expireAdapter = ArrayAdapter(requireContext(), R.layout.simple_spinner_item, R.id.titleText, getExpireOptionsList())
            binding.expireSpinner.setAdapter(expireAdapter)
            binding.expireSpinner.setOnItemClickListener { _, _, position, _ ->
                updateExpireDateStr(position)
            }
            // Preselects "1 Week", position 3, which sets expireIn to 604800 and expireAt to -1.
            updateExpireDateStr(expireOptions.keys.indexOf("1 Week"))
        } else {
            binding.expireLayout.visibility = View.GONE
        }

        // Populate listener for returned FilePicker results.
        setFragmentResultListener("getFileAccessDir") { requestKey, bundle ->
            val result = bundle.getString("dirPath", "/")
            // The picker's directory (default "/") is written into the path field on the UI
            // thread.
            activity?.runOnUiThread {
                binding.fileAccessPathText.setText(result)
            }
        }

        return binding.root
    }

    /**
     * When the cloud reply carries HAS_VPN at all, overwriting it with true makes showOfferPage
     * take its enabled path whatever value the router sent.
     */
    private fun onLongClickCreate(v: View): Boolean {
        if (msgDdns.has(NovaCloud.HAS_VPN)) {
            msgDdns.addField(NovaCloud.HAS_VPN, true)
            setState(State.PAGE_OFFER)
        }
        return true
    }

    /**
     * Opens a date dialog, then a time dialog, and stores the result as an absolute expiry;
     * cancelling either one returns to the "1 Week" preset.
     */
    private fun pickDateTime() {
        val calendar = Calendar.getInstance()
        // A previously picked time seeds the dialogs; otherwise they open at the current time.
        if (expireAt > 0) {
            calendar.timeInMillis = expireAt;
        }
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        // The lambda parameters shadow the outer year/month/day values, so the picked values are
        // the ones used.
        DatePickerDialog(requireContext(), { _, year, month, day ->
            TimePickerDialog(requireContext(), { _, hourOfDay, minute ->
                val pickedDateTime = Calendar.getInstance()
                pickedDateTime.set(year, month, day, hourOfDay, minute, 0)
                binding.selectDateButton.visibility = View.GONE
                // A picked date clears expireIn, so setupVpnPeer takes the absolute-time branch.
                expireIn = -1
                expireAt = pickedDateTime.timeInMillis
                val dateTimeStringResult = SimpleDateFormat("yyyy-MM-dd HH:mm").format(pickedDateTime.timeInMillis)
                binding.expireDate.text = getString(R.string.will_expire_on, dateTimeStringResult)
                binding.expireSpinner.setText(dateTimeStringResult, false)
            }, hourOfDay, minute, DateFormat.is24HourFormat(activity)).apply {
                // Cancelling clears expireAt and reapplies the one-week preset, which also resets
                // expireIn to 604800.
                setOnCancelListener {
                    expireAt = -1
                    binding.expireSpinner.setText("1 Week", false)
                    updateExpireDateStr(expireOptions.keys.indexOf("1 Week"))
                }
                show()
            }
        }, year, month, day).apply {
            setOnCancelListener {
                expireAt = -1
                binding.expireSpinner.setText("1 Week", false)
                updateExpireDateStr(expireOptions.keys.indexOf("1 Week"))
            }
            show()
        }
    }

    /**
     * Applies the spinner choice at a given position: "Select date..." opens the pickers, and any
     * other choice sets expireIn and clears expireAt. Edit mode ignores it.
     */
    private fun updateExpireDateStr(position: Int) {
        if (uid != -1L) {
            return // Edit not allowed
        }
        var dateStr = "Never"
        // A position with no duration gives 0, which sets expireIn to 0 and shows "Never".
        val option = getExpireOptionsList()[position]
        val duration = expireOptions[option] ?: 0
        var epoch = 0L
        // -2 is the marker value for "Select date..."; the pickers then set expireAt themselves.
        if (duration == -2) {
            pickDateTime()
        } else {
            // The preview time is now plus the duration, for example "1 Day" adds 86,400,000 ms.
            epoch = System.currentTimeMillis() + duration * 1000L
            binding.selectDateButton.visibility = View.GONE
            expireIn = duration
            expireAt = -1;
            if (duration > 0) {
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
                dateStr = simpleDateFormat.format(epoch)
            } else {
                dateStr = "Never"
            }
            binding.expireDate.text = getString(R.string.will_expire_on, dateStr)
        }
    }

    // Get a list of IP addresses from a list of Message objects.
    fun getIpAddrs(servers: Array<Message>) : Array<String> {
        // Collects dotted IPv4 addresses from resolver server records.
        val ret = mutableListOf<String>()
        for (server in servers) {
            val ip4 = server.get(NovaResolver.ADDR4, 0)
            val flags = server.get(NovaResolver.FLAGS, 0)

            // Skip servers that have flag bit 0 set.
            if (ip4 != 0 && (flags and 0x01) == 0)
                // Records with a zero address or with flag bit 0 set are skipped; for example
                // flags 0x03 is skipped and 0x02 is kept.
                ret.add(MtUtils.be32toIp(ip4))
        }
        return ret.toTypedArray()
    }

    /**
     * Converts address strings with MtUtils and drops entries that come back empty, such as the
     * blank item from splitting "a,,b".
     */
    private fun addressListToMessageArray(list: List<String>,
                                          domainName: Boolean = false,
                                          len:Boolean = false) : Array<Message> {
        val a = mutableListOf<Message>()
        for (s in list) {
            val msg = MtUtils.toAddressMessage(s, domainName, len)
            if (!msg.isEmpty()) {
                a += msg
            }
        }
        return a.toTypedArray()
    }

    /**
     * Builds the WireGuard peer record that the share and personal paths send to the peer list.
     * The reply expectation and command are set only when cmd is given, and both callers pass one.
     */
    private fun buildPeerMessage(tunnelCfg: TunnelConfig,
                                 wgIfaceId: Int,
                                 cmd: Int? = null) : Message {
        // The endpoint host is converted with the domain-name flag set, so it may hold a name
        // rather than a literal address.
        val msg = MtUtils.toAddressMessage(tunnelCfg.peerEndpointAddress, true)
        val ifaceAddrs = addressListToMessageArray(tunnelCfg.ifaceAddress.split(","),
            len=true)
        val ifaceDnss = addressListToMessageArray(tunnelCfg.ifaceDns.split(","))

        val peer = Message()
        peer.addField(Nova.SYS_TO, intArrayOf(20, 110))
        if (cmd != null) {
            peer.setReplyExp()
            peer.setCmd(cmd)
        }
        peer.addField(NovaWireguard.PEER_WG_INTERFACE, wgIfaceId)
        peer.addField(NovaWireguard.PEER_PUBLIC_KEY, tunnelCfg.ifacePubKey)
        peer.addField(NovaWireguard.PEER_PRIVATE_KEY, tunnelCfg.ifacePrivKey)
        // The same address array serves as both the router-side allowed IPs and the client
        // address, so the peer is routed exactly the inner addresses it is given.
        peer.addField(NovaWireguard.PEER_ALLOWED_IPS, ifaceAddrs)
        peer.addField(NovaWireguard.PEER_PERSISTENT_KEEPALIVE, tunnelCfg.peerKeepalive)
        peer.addField(NovaWireguard.CLIENT_ADDRESS, ifaceAddrs)
        peer.addField(NovaWireguard.CLIENT_DNS, ifaceDnss)
        peer.addField(NovaWireguard.CLIENT_ENDPOINT, msg)
        peer.addField(NovaWireguard.CLIENT_KEEPALIVE, tunnelCfg.peerKeepalive)
        return peer
    }
}
