// Part of the stand-in router (RouterStandIn.kt), which stands in for the router (a device): the
// state that setting up remote access reads and changes (tunnels/WinboxTunnelFragment.kt and the
// reply handlers beside it), kept in memory: DNS settings, the cloud service (DDNS and its VPN,
// which takes on a WireGuard interface, port and key when enabled), WireGuard peers, firewall
// address lists, the scheduler, the software id and the remote-access users with their address
// slots and file-access tokens; static peers migrate to users.
package router

import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.api.nova.NovaCloud
import com.garlevan.android.freevpn.api.nova.NovaKeyman
import com.garlevan.android.freevpn.api.nova.NovaPacker
import com.garlevan.android.freevpn.api.nova.NovaResolver
import com.garlevan.android.freevpn.api.nova.NovaWireguard
import com.garlevan.android.freevpn.utils.MtUtils
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.security.SecureRandom
import router.RouterStandIn.Companion.CMD_ADD
import router.RouterStandIn.Companion.CMD_GET
import router.RouterStandIn.Companion.CMD_GETALL
import router.RouterStandIn.Companion.CMD_REMOVE
import router.RouterStandIn.Companion.CMD_SET
import router.RouterStandIn.Companion.CMD_SET_CONFIG
import router.RouterStandIn.Companion.CMD_SUBSCRIBE
import router.RouterStandIn.Companion.CMD_UNSUBSCRIBE
import router.RouterStandIn.Companion.ERR_NO_SUCH_ITEM

/**
 * A list of objects at one path, as ItemListPoller and the screens use it: get-all (one page),
 * add (the request's fields, a new STD_ID in the reply), set and remove by STD_ID, subscribe.
 */
class ItemList(val path: IntArray) {
    private val items = LinkedHashMap<Int, Message>()
    private var nextId = 1

    fun all(): List<Message> = synchronized(this) { items.values.toList() }

    /** Stores the object's own fields (no header) under a new id; returns the stored object. */
    fun add(request: Message): Message = synchronized(this) {
        val obj = Message()
        obj.merge(request, false)
        obj.stdId = nextId++
        items[obj.stdId] = obj
        obj
    }

    /** onAdd may change the stored object and fill the reply before the id is added to it. */
    fun register(router: RouterStandIn, onAdd: (obj: Message, reply: Message) -> Unit = { _, _ -> }) {
        router.on(path, CMD_GETALL) { _, _, r ->
            r.addField(Nova.STD_OBJS, all().toTypedArray())
        }
        router.on(path, CMD_ADD) { _, q, r ->
            val obj = add(q)
            onAdd(obj, r)
            r.stdId = obj.stdId
        }
        router.on(path, CMD_SET) { _, q, _ ->
            synchronized(this) { find(q.stdId).merge(q, false) }
        }
        router.on(path, CMD_REMOVE) { _, q, _ -> remove(q.stdId) }
        router.on(path, CMD_SUBSCRIBE) { _, _, _ -> }
        router.on(path, CMD_UNSUBSCRIBE) { _, _, _ -> }
    }

    fun remove(id: Int): Message = synchronized(this) { find(id); items.remove(id)!! }

    private fun find(id: Int) = items[id] ?: throw RouterStandIn.RequestError(ERR_NO_SUCH_ITEM, "no such item")
}

class RouterSetup(private val router: RouterStandIn) {
    val dns = Message()
        .addField(NovaResolver.CACHE_ENABLED, false)
        .addField(NovaResolver.SERVERS, arrayOf(Message().addField(NovaResolver.ADDR4, MtUtils.ipToBe32(DNS_SERVER))))
    val cloud = Message()
        .addField(NovaCloud.HAS_VPN, true)
        .addField(NovaCloud.DDNS_ENABLED, false)
        .addField(NovaCloud.VPN_MODE, NovaCloud.VPN_MODE_DISABLED)
    private val cloudKeys = KeyPair()
    val peers = ItemList(intArrayOf(20, 110))
    val addressList4 = ItemList(intArrayOf(20, 35))
    val addressList6 = ItemList(intArrayOf(20, 48))
    val scheduler = ItemList(intArrayOf(48, 3))
    val users = ItemList(USERS)
    private val random = SecureRandom()

    fun register() {
        router.on(DNS, CMD_GET) { _, _, r -> synchronized(dns) { r.merge(dns, false) } }
        router.on(DNS, CMD_SET_CONFIG) { _, q, _ -> synchronized(dns) { dns.merge(q, false) } }
        router.on(CLOUD, CMD_GET) { _, _, r -> synchronized(cloud) { r.merge(cloud, false) } }
        router.on(CLOUD, CMD_SET_CONFIG) { _, q, _ -> synchronized(cloud) { setCloud(q) } }
        router.on(SOFTWARE_ID, CMD_GET) { _, _, r -> r.addField(NovaKeyman.SOFTWARE_ID, router.settings.softwareId) }
        peers.register(router)
        addressList4.register(router)
        addressList6.register(router)
        scheduler.register(router)
        users.register(router) { obj, r -> addUser(obj, r) }
        router.on(USERS, CMD_MIGRATE) { _, q, r -> migrate(q, r) }
    }

    /** DDNS takes on a name; the VPN, once enabled, a WireGuard interface, port and key. */
    private fun setCloud(q: Message) {
        cloud.merge(q, false)
        val name = router.settings.softwareId.lowercase()
        if (cloud.get(NovaCloud.DDNS_ENABLED, false)) {
            cloud.addField(NovaCloud.DDNS_DNS_NAME, "$name.$DOMAIN")
        } else {
            cloud.removeField(NovaCloud.DDNS_DNS_NAME)
        }
        val vpnFields = listOf(NovaCloud.VPN_NAME, NovaCloud.VPN_PORT, NovaCloud.VPN_PUB_KEY, NovaCloud.VPN_IFACE)
        if (cloud.get(NovaCloud.VPN_MODE, NovaCloud.VPN_MODE_DISABLED) == NovaCloud.VPN_MODE_ENABLED) {
            cloud.addField(NovaCloud.VPN_NAME, "$name.vpn.$DOMAIN")
            cloud.addField(NovaCloud.VPN_PORT, VPN_PORT)
            cloud.addField(NovaCloud.VPN_PUB_KEY, cloudKeys.publicKey.toBase64())
            cloud.addField(NovaCloud.VPN_IFACE, VPN_IFACE)
        } else {
            vpnFields.forEach { cloud.removeField(it) }
        }
    }

    /**
     * A new remote-access user gets the first free address slot (its inner addresses), an
     * expiry from EXPIRES_IN, and a file-access token when file access is on; the reply carries
     * the slot and the token.
     */
    private fun addUser(obj: Message, r: Message, given: Int? = null) {
        val used = users.all().filter { it !== obj }.map { it.get(NovaBth.ADDRESS_SLOT, 0) }
        val slot = given ?: (3..254).first { it !in used }
        obj.addField(NovaBth.ADDRESS_SLOT, slot)
        obj.addField(NovaBth.CLIENT_ADDRESS, arrayOf(
            Message().addField(NovaPacker.STD_ADDR_4, MtUtils.ipToBe32("$ADDR4_PREFIX$slot"))
                .addField(NovaPacker.STD_ADDR_PLEN, 32),
            Message().addField(NovaPacker.STD_ADDR_6, InetAddress.getByName("$ADDR6_PREFIX$slot").address)
                .addField(NovaPacker.STD_ADDR_PLEN, 128)))
        val expiresIn = obj.get(NovaBth.EXPIRES_IN, 0)
        if (expiresIn > 0) {
            obj.addField(NovaBth.EXPIRES, (System.currentTimeMillis() / 1000).toInt() + expiresIn)
        }
        r.addField(NovaBth.ADDRESS_SLOT, slot)
        if (obj.get(NovaBth.FILE_ACCESS_MODE, NovaBth.FileAccessMode.FILE_ACCESS_MODE_DISABLED)
            != NovaBth.FileAccessMode.FILE_ACCESS_MODE_DISABLED) {
            val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            obj.addField(NovaBth.FILE_ACCESS_TOKEN, token)
            r.addField(NovaBth.FILE_ACCESS_TOKEN, token)
            router.filesApi?.tokens?.add(token)
        }
    }

    /**
     * Migrate: the static WireGuard peer PEER_ID becomes a remote-access user named STD_NAME, with
     * the peer's public key and the address slot of its allowed IPv4 address; the peer goes.
     */
    private fun migrate(q: Message, r: Message) {
        val peer = peers.remove(q.get(NovaBth.PEER_ID, 0))
        val addr4 = peer.get(NovaWireguard.PEER_ALLOWED_IPS, arrayOf<Message>())
            .map { it.get(NovaPacker.STD_ADDR_4, 0) }.first { it != 0 }
        val obj = users.add(Message()
            .addField(Nova.STD_NAME, q.get(Nova.STD_NAME, ""))
            .addField(NovaBth.PUBLIC_KEY, peer.get(NovaWireguard.PEER_PUBLIC_KEY, ""))
            .addField(NovaBth.ALLOW_LAN, q.get(NovaBth.ALLOW_LAN, false)))
        addUser(obj, r, addr4 ushr 24)
        r.stdId = obj.stdId
    }

    companion object {
        const val CMD_MIGRATE = 2
        val DNS = intArrayOf(14, NovaResolver.RESOLVER)
        val CLOUD = intArrayOf(123, NovaCloud.CONFIG_HANDLER)
        val SOFTWARE_ID = intArrayOf(65)
        val USERS = intArrayOf(156, NovaBth.ID_USERS)
        const val DNS_SERVER = "192.0.2.53"
        const val DOMAIN = "cloud.example.invalid"
        const val VPN_PORT = 51820
        const val VPN_IFACE = 1
        const val ADDR4_PREFIX = "192.168.216."
        const val ADDR6_PREFIX = "fc00:0:0:216::"
    }
}
