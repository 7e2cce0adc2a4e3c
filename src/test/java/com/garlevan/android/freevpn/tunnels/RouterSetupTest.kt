package com.garlevan.android.freevpn.tunnels

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.api.nova.NovaCloud
import com.garlevan.android.freevpn.api.nova.NovaPacker
import com.garlevan.android.freevpn.api.nova.NovaResolver
import com.garlevan.android.freevpn.api.nova.NovaWireguard
import com.garlevan.android.freevpn.tunnels.RouterScreens.destination
import com.garlevan.android.freevpn.tunnels.RouterScreens.loginToSetup
import com.garlevan.android.freevpn.tunnels.RouterScreens.start
import com.garlevan.android.freevpn.tunnels.RouterScreens.until
import com.garlevan.android.freevpn.utils.MtUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import router.RouterStandIn
import java.io.File

/** Set up remote access from the app's start: tunnel list, Create, login, setup, tunnel listed. */
@RunWith(AppTestRunner::class)
class RouterSetupTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var router: RouterStandIn

    /**
     * version selects which setup path the app takes; file-access folders are created under files
     * in the temporary root.
     */
    private fun startRouter(version: String) {
        val users = tmp.newFile("users.conf")
        users.writeText("admin:s3cret:0xff\n")
        router = RouterStandIn(RouterStandIn.Settings(port = 0, users = users, version = version,
                files = File(tmp.root, "files"))).start()
    }

    @After
    fun stopRouter() = router.stop()

    /**
     * Sorted by uid, which gives the stable order that the first and second destructuring below
     * relies on.
     */
    private fun tunnels() = VPNApplication.tunnelManager.tunnels.values.sortedBy { it.uid }

    @Test
    fun newRouterGetsShareUsers() {
        startRouter("7.18")
        val activity = start()

        // First user: the cloud VPN is turned on first; no file access.
        loginToSetup(activity, "127.0.0.1:${router.port}", "admin", "s3cret")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.s2_cloudEnable).visibility)
        activity.findViewById<View>(R.id.buttonCreate).performClick()
        until { destination(activity) == R.id.TunnelsFragment && tunnels().size == 1 }
        // Create turned the router's cloud VPN on as part of the first setup.
        assertEquals(NovaCloud.VPN_MODE_ENABLED, router.setup.cloud.get(NovaCloud.VPN_MODE, 0))

        // Second user: the cloud is already on; full file access to a folder it makes.
        loginToSetup(activity, "127.0.0.1:${router.port}", "admin", "s3cret")
        // The cloud is already on from the first setup, so the switch is hidden this time.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.s2_cloudEnable).visibility)
        activity.findViewById<View>(R.id.fileAccessModeFull).performClick()
        // The path is typed rather than picked; the folder does not exist yet and is made by the
        // setup, as checked on disk below.
        activity.findViewById<TextView>(R.id.fileAccessPathText).text = "shared"
        activity.findViewById<View>(R.id.buttonCreate).performClick()
        until { destination(activity) == R.id.TunnelsFragment && tunnels().size == 2 }

        val users = router.setup.users.all()
        // Slot n gives the tunnel the addresses 192.168.216.n and fc00:0:0:216::n, so slots 3 and
        // 4 match the interface addresses checked below.
        assertEquals(listOf(3, 4), users.map { it.get(NovaBth.ADDRESS_SLOT, 0) })
        // Only the user with file access gets a token, and its tunnel keeps that token as
        // filesToken.
        assertEquals(listOf(false, true), users.map { it.has(NovaBth.FILE_ACCESS_TOKEN) })
        assertEquals(3, users[1].get(NovaBth.FILE_ACCESS_MODE, 0))
        assertEquals("shared", users[1].get(NovaBth.FILE_ACCESS_PATH, ""))
        assertTrue(File(tmp.root, "files/shared").isDirectory)

        val (first, second) = tunnels()
        assertEquals("192.168.216.3/32,fc00:0:0:216::3/128", first.ifaceAddress)
        assertEquals("192.168.216.4/32,fc00:0:0:216::4/128", second.ifaceAddress)
        assertEquals(users[1].get(NovaBth.FILE_ACCESS_TOKEN, ""), second.filesToken)
        // Each user's public key is its tunnel's interface public key, and each tunnel's peer is
        // the router's cloud VPN key.
        assertEquals(users.map { it.get(NovaBth.PUBLIC_KEY, "") }, listOf(first.ifacePubKey, second.ifacePubKey))
        assertEquals(router.setup.cloud.get(NovaCloud.VPN_PUB_KEY, ""), first.peerKey)
        assertEquals("TEST-0001", first.swId)
        // The tunnel list shows both tunnels once the second setup returns to it.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount)
    }

    @Test
    fun olderRouterGetsWireGuardPeerAndDnsCache() {
        startRouter("7.13")
        val activity = start()
        loginToSetup(activity, "127.0.0.1:${router.port}", "admin", "s3cret")
        // On 7.13 there is no file access, so the whole section is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fileAccessContainer).visibility)
        // Choosing the router as DNS reveals the switch that turns on the router's DNS cache.
        activity.findViewById<View>(R.id.useRouterDns).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.s2_dnsEnable).visibility)
        activity.findViewById<View>(R.id.buttonCreate).performClick()
        until { destination(activity) == R.id.TunnelsFragment && tunnels().size == 1 }

        val tunnel = tunnels().single()
        // One WireGuard peer stands for this tunnel, attached to the cloud VPN interface.
        val peer = router.setup.peers.all().single()
        assertEquals(tunnel.ifacePubKey, peer.get(NovaWireguard.PEER_PUBLIC_KEY, ""))
        assertEquals(router.setup.cloud.get(NovaCloud.VPN_IFACE, -1), peer.get(NovaWireguard.PEER_WG_INTERFACE, 0))
        val allowed = peer.get(NovaWireguard.PEER_ALLOWED_IPS, arrayOf<Message>())
        // The allowed address is stored as a big-endian 32-bit value; it is slot 3, the same first
        // address as on 7.18.
        assertEquals("192.168.216.3", MtUtils.be32toIp(allowed[0].get(NovaPacker.STD_ADDR_4, 0)))
        assertEquals("192.168.216.1", tunnel.ifaceDns)
        // Waited for, since the cache may be turned on after the tunnel is already listed.
        until { router.setup.dns.get(NovaResolver.CACHE_ENABLED, false) }
        // The older path makes no users at all.
        assertTrue(router.setup.users.all().isEmpty())
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount)
    }
}
