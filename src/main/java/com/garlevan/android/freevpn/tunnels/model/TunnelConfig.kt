/*
 * Models one stored WireGuard tunnel as a Room row and converts it to and from text: a wg-quick
 * style config (export), a query-string share link (Parser.getParams via getShareUrl), and inbound
 * links or config files (Parser.parseUrl, Parser.parseConfig). The shared code and parent_id
 * together drive the sharing flags isShared, isShareable and isShare, while children is an
 * in-memory grouping of rows under a parent. configCopy and extrasCopy split the fields into
 * connection settings and app-side extras, so a caller can merge a freshly parsed config into an
 * existing row, and configEquals compares only the connection half. The parsers return a pair of
 * config and message, where an empty message means success.
 */
package com.garlevan.android.freevpn.tunnels.model

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.utils.MtUtils
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Room row for one tunnel. expires is in seconds, and null or zero means no expiry. ifaceMtu and
 * peerKeepalive are left out of export when they are zero. ifaceApplist holds the semicolon-joined
 * app list written by setAppList.
 */
@Entity(tableName = "tunnels")
data class TunnelConfig(
    @PrimaryKey(autoGenerate = true) var uid: Long,
    var name: String,
    var description: String,
    @ColumnInfo(name = "iface_private_key") var ifacePrivKey: String,
    @ColumnInfo(name = "iface_public_key") var ifacePubKey: String,
    @ColumnInfo(name = "iface_address") var ifaceAddress: String,
    @ColumnInfo(name = "iface_dns") var ifaceDns: String,
    @ColumnInfo(name = "peer_key") var peerKey: String,
    @ColumnInfo(name = "peer_endpoint_ddns_address") var peerEndpointDdnsAddress: String,
    @ColumnInfo(name = "peer_endpoint_address") var peerEndpointAddress: String,
    @ColumnInfo(name = "peer_endpoint_relay_address") var peerEndpointRelayAddress: String,
    @ColumnInfo(name = "peer_endpoint_port") var peerEndpointPort: Int,
    @ColumnInfo(name = "peer_allowed_address") var peerAllowedAddress: String,
    var expires: Long? = null,
    @ColumnInfo(defaultValue = "0") var shared: Int = SHARED_NOT_SHARED,
    @ColumnInfo(name = "login_usr") var loginUser: String? = null,
    @ColumnInfo(name = "login_pwd") var loginPassword: String? = null,
    var parent_id: Long? = null,
    @ColumnInfo(name = "swid") var swId: String? = null,
    @ColumnInfo(name = "last_connected") var lastConnected: Long? = null,
    @ColumnInfo(name = "applist") var ifaceApplist: String = "",
    @ColumnInfo(name = "peer_preshared_key") var peerPresharedKey: String = "",
    @ColumnInfo(name = "files_token") var filesToken: String = "",
    @ColumnInfo(name = "iface_mtu") var ifaceMtu: Int = 0,
    @ColumnInfo(name = "peer_keepalive") var peerKeepalive: Int = DEFAULT_KEEPALIVE
) {
    // shared holds one of the SHARED_* codes. Only NOT_SHARED and IMPORTED count as "not shared"
    // in isShared, so DENIED also counts as shared.
    companion object {
        val URL_BASE = "https://back-to-home.example"
        /**
         * The {key} and {name} placeholders are filled, URL-encoded, by getInviteUrl.
         */
        val INVITE_URL = "$URL_BASE/?key={key}&name={name}"
        const val SHARED_NOT_SHARED = 0
        const val SHARED_PENDING = 1
        const val SHARED_ACCEPTED = 2
        const val SHARED_EXPIRED = 3
        const val SHARED_IMPORTED = 4

        const val SHARED_DENIED = -1
        const val DEFAULT_KEEPALIVE = 30
    }

    // Not a column, so every instance, including each one loaded by Room, starts with an empty
    // list.
    @Ignore
    val children: MutableList<TunnelConfig> = ArrayList()


    // Rebuilt on every read, so it always reflects the current field values.
    private val params: String
        get() {
            return Parser.getParams(this)
        }

    fun getEndpoint(relay: Boolean = false): String {
        if (relay) return peerEndpointRelayAddress
        return peerEndpointAddress
    }

    // URLEncoder turns spaces into '+', so the name "My Phone" is sent as "My+Phone".
    fun getInviteUrl(name: String): String {
        return INVITE_URL
            .replace("{key}", URLEncoder.encode(ifacePubKey, "UTF-8"))
            .replace("{name}", URLEncoder.encode(name, "UTF-8"))
    }

    // The link carries the public key as the ik value. When pk is given, every occurrence of
    // ifacePubKey in the link is replaced with it, so the link advertises pk while all other
    // values stay as stored.
    fun getShareUrl(pk: String? = null): String {
        val url = "$URL_BASE?$params"


        return pk?.let { url.replace(ifacePubKey, it) } ?: url
    }

    // Returns fallback when expires is null or not positive. Otherwise the seconds are multiplied
    // by 1000 to get the milliseconds SimpleDateFormat expects, and the result is formatted in the
    // default locale.
    fun getExpireStr(fallback: String): String {
        var expire = fallback
        expires?.let {
            if (it > 0) {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                expire = dateFormat.format(it * 1000)
            }
        }
        return expire
    }

    // True for the PENDING, ACCEPTED, EXPIRED and DENIED codes.
    val isShared: Boolean
        get() {
            return shared != SHARED_NOT_SHARED && shared != SHARED_IMPORTED
        }
    // Only a row of its own that is not shared and has no parent can be offered for sharing.
    val isShareable: Boolean
        get() {
            return shared == SHARED_NOT_SHARED && parent_id == null
        }
    // True when the row has any sharing code other than NOT_SHARED, or is a child of another row.
    val isShare: Boolean
        get() {
            return shared != SHARED_NOT_SHARED || parent_id != null
        }
    // A null or non-positive expires never expires. Otherwise the row is expired once expires lies
    // before the current time in seconds.
    val isExpired: Boolean
        get() {
            val current = MtUtils.getCurrentSeconds(false)
            return expires != null && expires!! > 0 && expires!! < current
        }

    // A key made only of whitespace counts as missing.
    fun hasPrivateKey(): Boolean {
        return !ifacePrivKey.isBlank()
    }

    // contains uses data-class equality over the constructor fields only, so a second row with
    // identical values is not added even when it is a different object.
    fun addChild(tc: TunnelConfig) {
        if (!children.contains(tc)) {
            children.add(tc)
        }
    }

    fun removeChild(tc: TunnelConfig) {
        children.remove(tc)
    }

    // Builds wg-quick style text: optional "# Key = Value" header lines, then [Interface] and
    // [Peer]. parseConfig reads the Name, Expires, CloudDDNS and FilesToken headers back.
    fun export(): String {
        val builder = StringBuilder()
        // The description takes precedence over the name for the Name header.
        if (description.isNotBlank()) {
            builder.append("# Name = $description\n")
        } else if (name.isNotBlank()) {
            builder.append("# Name = $name\n")
        }
        expires?.let {
            if (it > 0) {
                builder.append("# Expires = $it\n")
            }
        }

        if (peerEndpointDdnsAddress.isNotBlank()) {
            builder.append("# CloudDDNS = $peerEndpointDdnsAddress\n")
        }
        if (filesToken.isNotBlank()) {
            builder.append("# FilesToken = $filesToken\n")
        }
        // The blank separator line is written only when at least one header line was written.
        if (builder.isNotBlank()) {
            builder.append('\n')
        }

        builder.append(
            "[Interface]\nPrivateKey = $ifacePrivKey\n" +
                    "Address = $ifaceAddress\nDNS = $ifaceDns\n"
        )
        if (ifaceMtu > 0) {
            builder.append("MTU = $ifaceMtu\n")
        }
        // The endpoint is written as host:port, which parseConfig splits on ':' when reading it
        // back.
        builder.append(
            "\n[Peer]\nPublicKey = $peerKey\nAllowedIPs = $peerAllowedAddress\nEndpoint = $peerEndpointAddress:$peerEndpointPort\n"
        )
        if (peerPresharedKey.isNotBlank()) {
            builder.append("PresharedKey = $peerPresharedKey\n")
        }

        if (peerKeepalive > 0) {
            builder.append("PersistentKeepalive = $peerKeepalive\n")
        }
        return builder.toString()
    }

    // Blank entries are dropped, and a leading "!" marks the list as an exclusion list. For
    // example, ["a", "", "b"] with exclude=true is stored as "!a;b;".
    fun setAppList(list: List<String>, exclude: Boolean) {
        var applist = if (exclude) "!" else ""
        list.forEach {
            if (!it.isBlank())
                applist += "$it;"
        }
        ifaceApplist = applist
    }

    // Reverses setAppList. "!a;b;" loses the "!", splits into "a", "b" and a trailing empty piece,
    // and the empty piece is dropped, giving [a, b].
    val appList: List<String> get() {
        val list = ArrayList<String>()
        var applist = ifaceApplist
        if (applist.startsWith("!")) {
            applist = applist.substring(1)
        }
        applist.split(';').forEach {
            val app = it.trim()
            if (app.isNotEmpty())
                list.add(app)
        }

        return list
    }

    val isExcludeApplist: Boolean get() {
        return ifaceApplist.startsWith("!")
    }

    fun hasFiles(): Boolean {
        return filesToken.isNotEmpty()
    }

    // When the endpoint lacks the suffix, replace finds nothing and the endpoint is returned
    // unchanged.
    val filesHost: String get() {
        return peerEndpointAddress.replace(".vpn.ddns.example", ".files.example")
    }

    // Expired rows get -2, so they sort below rows that never connected (0). All other rows sort
    // by lastConnected.
    fun getSortKey(): Long {
        if (isExpired)
            return -2
        return lastConnected ?: 0

    }

    // The exported config, plus an extra peer aimed at an alternative host when one applies. That
    // host is the DDNS address if set; otherwise, for a vpn.ddns endpoint, the same name with vpn
    // swapped for sn.
    val configStrWithDummyPeer: String
        get() {
            var config = export()
            var addr = peerEndpointAddress
            if (peerEndpointDdnsAddress.isNotBlank()) {
                addr = peerEndpointDdnsAddress
            } else if (peerEndpointAddress.contains("vpn.ddns.example")) {
                addr = peerEndpointAddress.replace("vpn.ddns.example", "sn.ddns.example")
            }
            // The extra peer is added only when the chosen host differs from the real endpoint,
            // and it reuses the real port. parseConfig skips a peer with this fixed PublicKey, so
            // parsing the text back keeps the real peer.
            if (addr != peerEndpointAddress) {
                config += '\n'
                config += "[Peer]\n"
                config += "PublicKey = //////////////////////////////////////////8=\n"
                config += "AllowedIPs = 0.0.0.0/32\n"
                config += "Endpoint = $addr:$peerEndpointPort\n"
            }
            return config
        }

    // Copies the connection settings together with uid, name and shared. It leaves description,
    // login, parent, swId, lastConnected, the app list and children untouched.
    fun configCopy(tunnel: TunnelConfig) {
        this.uid = tunnel.uid
        this.name = tunnel.name
        this.ifacePrivKey = tunnel.ifacePrivKey
        this.ifacePubKey = tunnel.ifacePubKey
        this.ifaceAddress = tunnel.ifaceAddress
        this.ifaceDns = tunnel.ifaceDns
        this.ifaceMtu = tunnel.ifaceMtu
        this.peerKey = tunnel.peerKey
        this.peerEndpointDdnsAddress = tunnel.peerEndpointDdnsAddress
        this.peerEndpointAddress = tunnel.peerEndpointAddress
        this.peerEndpointRelayAddress = tunnel.peerEndpointRelayAddress
        this.peerEndpointPort = tunnel.peerEndpointPort
        this.peerAllowedAddress = tunnel.peerAllowedAddress
        this.expires = tunnel.expires
        this.shared = tunnel.shared
        this.peerPresharedKey = tunnel.peerPresharedKey
        this.filesToken = tunnel.filesToken
        this.peerKeepalive = tunnel.peerKeepalive
    }

    // Copies the app-side values. uid and shared are copied here as well as in configCopy, so
    // whichever runs last decides them.
    fun extrasCopy(tunnel: TunnelConfig) {
        this.uid = tunnel.uid
        this.description = tunnel.description
        this.shared = tunnel.shared
        this.loginUser = tunnel.loginUser
        this.loginPassword = tunnel.loginPassword
        this.parent_id = tunnel.parent_id
        this.swId = tunnel.swId
        this.lastConnected = tunnel.lastConnected
        this.ifaceApplist = tunnel.ifaceApplist
    }


    // Compares the same connection fields configCopy writes, except uid, name and shared, so two
    // rows that differ only in naming or sharing status compare equal.
    fun configEquals(tunnel: TunnelConfig): Boolean {
        return this.ifacePrivKey == tunnel.ifacePrivKey
                && this.ifacePubKey == tunnel.ifacePubKey
                && this.ifaceAddress == tunnel.ifaceAddress
                && this.ifaceDns == tunnel.ifaceDns
                && this.ifaceMtu == tunnel.ifaceMtu
                && this.peerKey == tunnel.peerKey
                && this.peerEndpointDdnsAddress == tunnel.peerEndpointDdnsAddress
                && this.peerEndpointAddress == tunnel.peerEndpointAddress
                && this.peerEndpointRelayAddress == tunnel.peerEndpointRelayAddress
                && this.peerEndpointPort == tunnel.peerEndpointPort
                && this.peerAllowedAddress == tunnel.peerAllowedAddress
                && this.expires == tunnel.expires
                && this.peerPresharedKey == tunnel.peerPresharedKey
                && this.peerKeepalive == tunnel.peerKeepalive
                && this.filesToken == tunnel.filesToken
    }

    // Shares an invite text through the system chooser. The device name is sent only on API 25
    // (N_MR1) and later; older devices send an empty name.
    fun requestAccess(context: Context) {
        var url: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            getInviteUrl(VPNApplication.getDeviceName())
        else
            getInviteUrl("")
        var intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "Hey! Can you add me to your Back To Home network?\nClick here to ad me: $url"
        )
        intent.type = "text/plain"
        context.startActivity(Intent.createChooser(intent, null))
    }

    // Converts between TunnelConfig and the short two-letter query keys below. Changing a key
    // value would stop links built with the old key from parsing.
    object Parser {
        const val KEY_IFACE_PRIVKEY = "ir"
        const val KEY_IFACE_PUBKEY = "ik"
        const val KEY_IFACE_ADDRESS = "ia"
        const val KEY_IFACE_DNS = "id"
        const val KEY_PEER_PUBKEY = "pk"
        const val KEY_CLOUD_DDNS = "nc"
        const val KEY_PEER_ENDPOINT = "pe"
        const val KEY_PEER_PORT = "pp"
        const val KEY_PEER_ALLOWED_IPS = "pa"
        const val KEY_EXPIRES = "ex"
        const val KEY_NAME = "na"
        const val KEY_FILES_TOKEN = "fk"
        const val KEY_PEER_PRESHARED_KEY = "ps"
        const val KEY_PEER_KEEPALIVE = "pt"
        const val KEY_IFACE_MTU = "im"

        /**
         * Builds the share-link query. The name is URL-encoded, but every other value is written
         * as stored. A null expires becomes "ex=", which parseUrl reads as empty and so treats as
         * an imported, never-expiring tunnel.
         */
        fun getParams(tc: TunnelConfig): String {
            // An empty description falls back to the name.
            val name = if (tc.description.length == 0) {
                URLEncoder.encode(tc.name, "UTF-8")
            } else {
                URLEncoder.encode(tc.description, "UTF-8")
            }
            val list = mutableListOf(
                "$KEY_IFACE_PUBKEY=${tc.ifacePubKey}",
                "$KEY_IFACE_ADDRESS=${tc.ifaceAddress}",
                "$KEY_IFACE_DNS=${tc.ifaceDns}",
                "$KEY_PEER_PUBKEY=${tc.peerKey}",
                "$KEY_PEER_ENDPOINT=${tc.peerEndpointAddress}",
                "$KEY_PEER_PORT=${tc.peerEndpointPort}",
                "$KEY_EXPIRES=${tc.expires ?: ""}",
                "$KEY_NAME=${name}"
            )
            if (tc.peerAllowedAddress != "0.0.0.0/0") {
                list.add("$KEY_PEER_ALLOWED_IPS=${tc.peerAllowedAddress}")
            }
            if (tc.peerPresharedKey.isNotBlank()) {
                list.add("$KEY_PEER_PRESHARED_KEY=${tc.peerPresharedKey}")
            }
            if (tc.filesToken.isNotBlank()) {
                list.add("$KEY_FILES_TOKEN=${tc.filesToken}")
            }


            // The private key is included only when present, so a link built without it cannot
            // bring up the interface on its own.
            if (tc.hasPrivateKey()) {
                list.add("$KEY_IFACE_PRIVKEY=${tc.ifacePrivKey}")
            }
            return list.joinToString("&")

        }

        /**
         * Reads a share link into a new row. Only the text after the last '?' is used, and each
         * '&'-separated piece is split on its first '=' only, so base64 padding survives:
         * "ik=abc=" gives key ik and value "abc=".
         */
        fun parseUrl(url: String): Pair<TunnelConfig, String> {
            val arr = url.split("?").last().split("&")
            val params: HashMap<String, String?> = HashMap()
            arr.forEach {
                val s = it.split("=", limit = 2)
                // Pieces without '=' are ignored, and a repeated key keeps its last value.
                if (s.size > 1) {
                    params[s[0]] = s[1]
                }
            }

            val ddnsHost = params[KEY_CLOUD_DDNS] ?: ""
            var share_status: Int
            val expire = params[KEY_EXPIRES] ?: ""
            // A non-empty ex means the row came from an accepted share. Otherwise ex is forced to
            // "0", and the row is marked NOT_SHARED when a DDNS host was given, or IMPORTED when
            // not.
            if (expire != "") {
                share_status = SHARED_ACCEPTED;
            } else {
                params.put(KEY_EXPIRES, "0")
                share_status = if (ddnsHost.isNotBlank()) SHARED_NOT_SHARED else SHARED_IMPORTED
            }

            // Numeric fields go through toInt/toLong, so a non-numeric pp, pt or im throws
            // NumberFormatException instead of producing an error message. The description is
            // filled with the interface address.
            val config = TunnelConfig(
                uid = 0,
                name = params[KEY_NAME] ?: "",
                description = params[KEY_IFACE_ADDRESS] ?: "",
                ifacePrivKey = params[KEY_IFACE_PRIVKEY] ?: "",
                ifacePubKey = params[KEY_IFACE_PUBKEY] ?: "",
                ifaceAddress = params[KEY_IFACE_ADDRESS] ?: "",
                ifaceDns = params[KEY_IFACE_DNS] ?: "",
                peerKey = params[KEY_PEER_PUBKEY] ?: "",
                peerEndpointDdnsAddress = ddnsHost,
                peerEndpointAddress = params[KEY_PEER_ENDPOINT] ?: "",
                peerEndpointRelayAddress = "",
                peerEndpointPort = params[KEY_PEER_PORT]?.toInt() ?: 0,
                peerAllowedAddress = params[KEY_PEER_ALLOWED_IPS] ?: "0.0.0.0/0",
                expires = params[KEY_EXPIRES]?.toLong() ?: -1,
                shared = share_status,
                peerPresharedKey = params[KEY_PEER_PRESHARED_KEY] ?: "",
                filesToken = params[KEY_FILES_TOKEN] ?: "",
                peerKeepalive = params[KEY_PEER_KEEPALIVE]?.toInt() ?: 0,
                ifaceMtu = params[KEY_IFACE_MTU]?.toInt() ?: 0
            )
            return Pair(config, "")
        }

        /**
         * Values collected from one [Peer] section. The defaults apply when the section omits
         * AllowedIPs, PresharedKey or PersistentKeepalive.
         */
        private data class PeerArgList(
            var pubkey: String? = null,
            var endpoint: String? = null,
            var port: String? = null,
            var presharedKey: String = "",
            var allowedips: String = "0.0.0.0/0",
            var keepalive: String = DEFAULT_KEEPALIVE.toString()
        )

        /**
         * Accepts either an http(s) share link or config-file text. Config text with a missing
         * section or required value returns a null config and a message naming the missing item.
         */
        fun parseConfig(str: String): Pair<TunnelConfig?, String> {

            /**
             * Keys mapped to null are required: the config-text branch reports the first one still
             * null after parsing. Keys with a non-null default are optional.
             */
            var params: HashMap<String, String?> = hashMapOf(
                KEY_IFACE_PUBKEY to null,
                KEY_IFACE_ADDRESS to null,
                KEY_IFACE_DNS to null,
                KEY_PEER_PUBKEY to null,
                KEY_PEER_ALLOWED_IPS to "0.0.0.0/0",
                KEY_PEER_ENDPOINT to null,
                KEY_PEER_PORT to null,
                KEY_EXPIRES to "",
                KEY_NAME to "",
                KEY_IFACE_PRIVKEY to "",
                KEY_PEER_PRESHARED_KEY to "",
                KEY_FILES_TOKEN to ""
            )
            val peers = ArrayList<PeerArgList>()

            /**
             * Display labels used to build the missing-value message.
             */
            var errorMap = hashMapOf(
                KEY_IFACE_PRIVKEY to "Interface PrivateKey",
                KEY_IFACE_PUBKEY to "Interface PrivateKey",
                KEY_IFACE_ADDRESS to "Interface Address",
                KEY_IFACE_DNS to "Interface DNS",
                KEY_PEER_PUBKEY to "Peer PublicKey",
                KEY_PEER_ALLOWED_IPS to "Peer AllowedIPs",
                KEY_PEER_ENDPOINT to "Peer Endpoint",
                KEY_PEER_PORT to "Peer Endpoint",
                KEY_EXPIRES to "Expiry Date",
                KEY_PEER_PRESHARED_KEY to "Preshared Key",
                KEY_FILES_TOKEN to "Files Token"
            )

            // Values taken only from "# Key = Value" comment lines of a config file
            var name = ""
            var ddnsHost = ""
            var filesToken = ""
            var softwareId = ""

            /**
             * The input is treated as a link when the text before the first "://" is exactly http
             * or https.
             */
            if (listOf("http", "https").contains(str.split("://").first())) {
                val arr = str.split("?").last().split("&")
                arr.forEach {
                    val s = it.split("=", limit = 2)
                    if (s.size > 1) {
                        params[s[0]] = s[1]

                    }
                }
            } else {
                val lines: List<String> = str.lines()
                var iface = false;
                var inPeer = false;
                var peer: PeerArgList? = null;
                var hasPeer = false;
                var hasIface = false;
                lines.forEach {
                    var line = it.trim()
                    // A '#' anywhere on the line makes the whole line a comment, and only the text
                    // after the '#' is read as a "Key = Value" header.
                    var n: Int = line.indexOf('#')
                    if (n != -1) {
                        //comment
                        n++
                        var comment = line.substring(n, line.length)
                        var pair = splitLine(comment.trim())
                        pair?.let {
                            when (it.first) {

                                "SoftwareID" -> softwareId = it.second
                                "Name" -> name = it.second

                                "Expires" -> params[KEY_EXPIRES] = it.second
                                "FilesToken" -> filesToken = it.second
                                "CloudDDNS" -> ddnsHost = it.second
                            }
                            if (it.first == "Expires")
                                params[KEY_EXPIRES] = it.second
                        }
                    } else {
                        // Blank lines are skipped. Section headers must match exactly after
                        // trimming.
                        if (line.length == 0) return@forEach
                        if (line == "[Interface]") {
                            iface = true
                            inPeer = false
                            hasIface = true
                            return@forEach
                        }
                        if (line == "[Peer]") {

                            // The previous peer is stored before a new one starts, so every [Peer]
                            // section ends up in peers.
                            peer?.let { peers.add(it) }
                            peer = PeerArgList()
                            iface = false
                            inPeer = true
                            hasPeer = true
                            return@forEach
                        }

                        val pair = splitLine(line)
                        pair?.let {
                            // Key lines before any section header belong to neither section and
                            // are ignored.
                            if (iface) {
                                when (it.first) {
                                    "PrivateKey" -> {
                                        // The public key is always derived from the private key
                                        // and never read from the text. An invalid base64 key
                                        // makes Key.fromBase64 throw instead of returning an error
                                        // pair.
                                        val privateKey = Key.fromBase64(it.second)
                                        val keyPair = KeyPair(privateKey);
                                        params[KEY_IFACE_PRIVKEY] = it.second
                                        params[KEY_IFACE_PUBKEY] = keyPair.publicKey.toBase64();
                                    }

                                    "Address" -> params[KEY_IFACE_ADDRESS] = it.second
                                    "DNS" -> params[KEY_IFACE_DNS] = it.second
                                    "MTU" -> params[KEY_IFACE_MTU] = it.second
                                }

                            } else if (inPeer) {
                                when (it.first) {
                                    "PublicKey" -> peer?.pubkey = it.second
                                    "Endpoint" -> {
                                        // "host:51820" gives endpoint "host" and port "51820". A
                                        // value without ':' leaves both null, which is later
                                        // reported as a missing Peer Endpoint.
                                        val ap = it.second.split(":")
                                        if (ap.size > 1) {
                                            peer?.endpoint = ap.first()
                                            peer?.port = ap.last()
                                        }
                                    }

                                    "AllowedIPs" -> peer?.allowedips = it.second
                                    "PresharedKey" -> peer?.presharedKey = it.second
                                    "PersistentKeepalive" -> peer?.keepalive = it.second
                                }

                            }

                        }
                    }

                }
                // The last peer has no following header to store it, so it is added here.
                peer?.let { peers.add(it) }
                // Only the first peer with a public key other than the fixed one written by
                // configStrWithDummyPeer is used. return@loop leaves the whole run block, so later
                // peers are ignored.
                run loop@{
                    peers.forEach {
                        if (it.pubkey != null && it.pubkey != "//////////////////////////////////////////8=") {
                            params[KEY_PEER_PUBKEY] = it.pubkey
                            params[KEY_PEER_ALLOWED_IPS] = it.allowedips
                            params[KEY_PEER_ENDPOINT] = it.endpoint
                            params[KEY_PEER_PORT] = it.port
                            params[KEY_PEER_PRESHARED_KEY] = it.presharedKey
                            params[KEY_PEER_KEEPALIVE] = it.keepalive
                            return@loop
                        }
                    }
                }

                if (!hasIface) return Pair(null, "Invalid config. Missing [Interface] section")
                if (!hasPeer) return Pair(null, "Invalid config. Missing [Peer] section")

                // HashMap order is unspecified, so when several values are missing, which label is
                // reported is not fixed.
                params.forEach {
                    if (it.value == null) {
                        val e = "Invalid config. Missing ${errorMap[it.key]}"
                        return Pair(null, e)
                    }
                }
            }
            /**
             * Without a Name header, or always for link input, the endpoint host becomes the name.
             */
            if (name.isBlank()) {
                name = params[KEY_PEER_ENDPOINT]!!
            }
            var shared: Int
            var expires = params[KEY_EXPIRES] ?: ""
            /**
             * Same status rule as in parseUrl: non-empty expires means ACCEPTED. Otherwise expires
             * becomes 0 and the row is NOT_SHARED with a CloudDDNS host, or IMPORTED without one.
             */
            if (expires != "") {
                shared = SHARED_ACCEPTED;
            } else {
                params.put(KEY_EXPIRES, "0")
                shared = if (ddnsHost.isNotBlank()) SHARED_NOT_SHARED else SHARED_IMPORTED
            }

            /**
             * Unlike parseUrl, the name, files token and software ID come from the header comments
             * collected above.
             */
            val config = TunnelConfig(
                uid = 0,
                name = name,
                description = params[KEY_IFACE_ADDRESS] ?: "",
                ifacePrivKey = params[KEY_IFACE_PRIVKEY] ?: "",
                ifacePubKey = params[KEY_IFACE_PUBKEY] ?: "",
                ifaceAddress = params[KEY_IFACE_ADDRESS] ?: "",
                ifaceDns = params[KEY_IFACE_DNS] ?: "",
                peerKey = params[KEY_PEER_PUBKEY] ?: "",
                peerEndpointDdnsAddress = ddnsHost,
                peerEndpointAddress = params[KEY_PEER_ENDPOINT] ?: "",
                peerEndpointRelayAddress = "",
                peerEndpointPort = params[KEY_PEER_PORT]?.toInt() ?: 0,
                peerAllowedAddress = params[KEY_PEER_ALLOWED_IPS] ?: "",
                expires = params[KEY_EXPIRES]?.toLong() ?: -1,
                shared = shared,
                swId = softwareId,
                peerPresharedKey = params[KEY_PEER_PRESHARED_KEY] ?: "",
                filesToken = filesToken,
                peerKeepalive = params[KEY_PEER_KEEPALIVE]?.toInt() ?: 0,
                ifaceMtu = params[KEY_IFACE_MTU]?.toInt() ?: 0
            )
            return Pair(config, "")


        }

        /**
         * Splits on the first '=' and trims both sides, so "PrivateKey = abc=" gives
         * ("PrivateKey", "abc="). A line without '=' returns null and is skipped by the callers.
         */
        private fun splitLine(line: String): Pair<String, String>? {
            val spl = line.split("=", limit = 2)
            return if (spl.size < 2) {
                null
            } else {
                Pair(spl.first().trim(), spl.last().trim())
            }

        }


    }

}
