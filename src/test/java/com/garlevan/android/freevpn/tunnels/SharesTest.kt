package com.garlevan.android.freevpn.tunnels

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.api.nova.NovaWireguard
import com.garlevan.android.freevpn.tunnels.adapters.SharedTunnelLegacyAdapter
import com.garlevan.android.freevpn.utils.MtUtils
import com.wireguard.crypto.KeyPair
import com.garlevan.android.freevpn.tunnels.RouterScreens.destination
import com.garlevan.android.freevpn.tunnels.RouterScreens.popupItem
import com.garlevan.android.freevpn.tunnels.RouterScreens.popupTexts
import com.garlevan.android.freevpn.tunnels.RouterScreens.row
import com.garlevan.android.freevpn.tunnels.RouterScreens.titles
import com.garlevan.android.freevpn.tunnels.RouterScreens.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers
import router.RouterSetup
import router.RouterStandIn
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger

/** The router's shares screen, reached from a tunnel's Shares item through the tunnel. */
@RunWith(AppTestRunner::class)
class SharesTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var router: RouterStandIn

    /**
     * stopGateway disconnects the tunnel, stops the router, clears vpn.gateway, turns hole
     * punching back on and resets openVpnSheet.
     */
    @After
    fun stopRouter() = RouterScreens.stopGateway(router)

    /**
     * Looked up on each call, since the screen's list is replaced whenever navigation returns to
     * it.
     */
    private fun list(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /** Add on the shares screen: a share with new keys, back on the shares screen with it listed. */
    private fun addShare(activity: MainActivity, rows: Int) {
        // Add opens the setup screen for a new share; Create submits it with the keys it was
        // given, and rows counts every row on the list.
        activity.findViewById<View>(R.id.buttonAdd).performClick()
        until { destination(activity) == R.id.WinboxFragment && activity.findViewById<View>(R.id.buttonCreate)?.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.buttonCreate).performClick()
        until { destination(activity) == R.id.WinboxSharesFragment && list(activity).childCount == rows }
    }

    @Test
    fun listAddShareDisableDelete() {
        router = RouterScreens.startGateway(tmp, "7.18")
        val activity = RouterScreens.start()
        val tunnel = RouterScreens.setupTunnel(activity, router)
        RouterScreens.openShares(activity)
        // Before any share exists, the list holds only this device's own row.
        until { titles(list(activity)) == listOf("Test Phone (This device)") }

        // Two shares, each a child tunnel here and a share user there.
        addShare(activity, 2)
        addShare(activity, 3)
        assertEquals(listOf("Test Phone (This device)", "Test Phone - Share 1", "Test Phone - Share 2"), titles(list(activity)))
        // A lambda that reads the tunnel again on each call, so it sees children that are added or
        // removed later.
        val children = { VPNApplication.getTunnel(tunnel.uid)!!.children.sortedBy { it.uid } }
        until { children().size == 2 }
        val users = router.setup.users.all()
        // drop(1) skips this device's own user; the other users' keys are the child tunnels'
        // interface keys.
        assertEquals(users.drop(1).map { it.get(NovaBth.PUBLIC_KEY, "") }, children().map { it.ifacePubKey })
        // Slots go 3, 4, 5 in creation order: the device first, then the two shares.
        assertEquals(listOf(3, 4, 5), users.map { it.get(NovaBth.ADDRESS_SLOT, 0) })
        // This device's row has no menu.
        assertEquals(View.GONE, row(list(activity), "Test Phone (This device)")!!.findViewById<View>(R.id.rightButton).visibility)

        // The first share's menu: all actions, since the router gives out the private key.
        row(list(activity), "Test Phone - Share 1")!!.findViewById<View>(R.id.rightButton).performClick()
        // Six items; the comment above ties them to the router giving out the share's private key.
        assertEquals(listOf("Edit", "Disable", "Share invite link", "Share QR", "Export config", "Delete"), popupTexts())

        // Disable: the router's user and the row.
        popupItem(1)
        until { router.setup.users.all()[1].get(Nova.STD_DISABLED, false) }
        until { RouterScreens.subtitle(list(activity), "Test Phone - Share 1") == "Disabled" }

        // Edit: the setup screen in edit mode renames the share there, and its tunnel here.
        row(list(activity), "Test Phone - Share 1")!!.findViewById<View>(R.id.rightButton).performClick()
        popupItem(0)
        until { destination(activity) == R.id.WinboxFragment && activity.findViewById<View>(R.id.buttonCreate)?.visibility == View.VISIBLE }
        // In edit mode the setup screen shows the existing share's public key; users[1] is the
        // first share.
        assertEquals(users[1].get(NovaBth.PUBLIC_KEY, ""), activity.findViewById<TextView>(R.id.pubKey).text.toString())
        activity.findViewById<TextView>(R.id.tunnelNameText).text = "Laptop"
        activity.findViewById<View>(R.id.buttonCreate).performClick()
        until { destination(activity) == R.id.WinboxSharesFragment && row(list(activity), "Laptop") != null }
        assertEquals("Laptop", router.setup.users.all()[1].get(Nova.STD_NAME, ""))
        // The rename reaches the child tunnel as well, after the router.
        until { children()[0].name == "Laptop" }

        // Share link: a chooser with the link to the share's config.
        row(list(activity), "Laptop")!!.findViewById<View>(R.id.rightButton).performClick()
        // The share is disabled now, so its menu's second item reads Enable.
        assertEquals("Enable", popupTexts()[1])
        // Index 2 is the invite link; a dialog is confirmed first, and settle lets the chooser
        // start.
        popupItem(2)
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        StartApp.settle(1)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link text contains the child tunnel's share URL, built from its own public key.
        assertTrue(text, text.contains(children()[0].getShareUrl(children()[0].ifacePubKey)))

        // QR: a dialog with the code.
        row(list(activity), "Laptop")!!.findViewById<View>(R.id.rightButton).performClick()
        popupItem(3)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.imageView).drawable)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_close).performClick()

        // Export: the share's config into the file the user picks.
        row(list(activity), "Laptop")!!.findViewById<View>(R.id.rightButton).performClick()
        popupItem(4)
        // Export asks for a new document. The test supplies the picked Uri's output stream and
        // returns RESULT_OK, as storage would.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        // The document the user picks, as the device's storage would give it.
        val picked = Uri.parse("content://documents/share.conf")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(picked, written)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The config is written asynchronously, so the test waits for the first bytes.
        until { written.size() > 0 }
        assertTrue(written.toString().contains("PrivateKey = ${children()[0].ifacePrivKey}"))

        // Delete the second share: gone there, and its child tunnel here.
        row(list(activity), "Test Phone - Share 2")!!.findViewById<View>(R.id.rightButton).performClick()
        // Index 5 is Delete, the last item of the six.
        popupItem(5)
        // Two users remain on the router: this device and Laptop.
        until { router.setup.users.all().size == 2 }
        until { titles(list(activity)) == listOf("Test Phone (This device)", "Laptop") }
        until { children().size == 1 }
        assertEquals(users[1].get(NovaBth.PUBLIC_KEY, ""), children()[0].ifacePubKey)

        // Every user deleted there: the last child tunnel goes here too.
        router.setup.users.all().forEach { router.setup.users.remove(it.stdId) }
        until { children().isEmpty() }
    }

    @Test
    fun leavingTheScreenStopsPolling() {
        router = RouterScreens.startGateway(tmp, "7.18")
        val activity = RouterScreens.start()
        RouterScreens.setupTunnel(activity, router)
        RouterScreens.openShares(activity)
        until { titles(list(activity)) == listOf("Test Phone (This device)") }
        // Back leaves the shares screen; settle(5) lets requests already in flight finish before
        // counting starts.
        activity.onBackPressedDispatcher.onBackPressed()
        until { destination(activity) != R.id.WinboxSharesFragment }
        StartApp.settle(5)
        // The users and file shares lists are asked for no more.
        val polls = AtomicInteger()
        // Handlers are registered only now, so requests made while the screen was open are not
        // counted, and 40 settle rounds must bring none.
        for (path in listOf(intArrayOf(156, 1), intArrayOf(156, 2)))
            router.on(path, RouterStandIn.CMD_GETALL) { _, _, _ -> polls.incrementAndGet() }
        StartApp.settle(40)
        assertEquals(0, polls.get())
    }

    @Test
    fun olderRouterAddTwoSharesDeleteOne() {
        router = RouterScreens.startGateway(tmp, "7.13")
        val activity = RouterScreens.start()
        val tunnel = RouterScreens.setupTunnel(activity, router)
        RouterScreens.openShares(activity)

        // Each share is a child of this device's tunnel, which stays the selected one.
        addShare(activity, 1)
        addShare(activity, 2)
        val children = { VPNApplication.getTunnel(tunnel.uid)!!.children.sortedBy { it.uid } }
        until { children().size == 2 }
        // Adding shares must not change which tunnel is selected.
        assertEquals(tunnel.uid, VPNApplication.tunnel.uid)
        // Three peers: this device's plus the two shares.
        assertEquals(3, router.setup.peers.all().size)
        val names = children().map { it.name }
        assertEquals(names, titles(list(activity)))

        // Delete (a menu of its own here) removes the peer there and one row here, once the rows
        // are bound to the router's peers.
        until { (list(activity).adapter as SharedTunnelLegacyAdapter).routerPeers.size == 3 }
        StartApp.settle(2)
        row(list(activity), names[0])!!.findViewById<View>(R.id.rightButton).performClick()
        // A platform PopupMenu here; its Delete item is found by title and run through its invoke
        // method by reflection.
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val delete = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == "Delete" }
        ReflectionHelpers.callInstanceMethod<Boolean>(delete, "invoke")
        until { router.setup.peers.all().size == 2 }
        until { titles(list(activity)) == names.drop(1) }
        // The deleted share's child tunnel goes as well, leaving the remaining names in order.
        assertEquals(names.drop(1), children().map { it.name })
    }

    @Test
    fun migratesStaticPeersToUsers() {
        router = RouterScreens.startGateway(tmp, "7.18")
        // Two static peers on the cloud VPN interface, given out before the router had users.
        val keys = List(2) { KeyPair().publicKey.toBase64() }
        keys.forEachIndexed { i, key ->
            router.setup.peers.add(Message()
                .addField(Nova.STD_DYNAMIC, false)
                .addField(Nova.STD_DESCR, "Peer $i")
                .addField(NovaWireguard.PEER_WG_INTERFACE, RouterSetup.VPN_IFACE)
                .addField(NovaWireguard.PEER_PUBLIC_KEY, key)
                .addField(NovaWireguard.PEER_ALLOWED_IPS, arrayOf(MtUtils.toAddressMessage("192.168.216.${20 + i}/32", false, true))))
        }
        val activity = RouterScreens.start()
        RouterScreens.setupTunnel(activity, router)
        RouterScreens.openShares(activity)
        // Opening the screen finds the static peers and asks to migrate them to users.
        until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.titleText)?.text == "Migrate users" }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonYes).performClick()

        // Every peer is removed, and three users remain: this device and the two migrated peers.
        until { router.setup.peers.all().isEmpty() && router.setup.users.all().size == 3 }
        val users = router.setup.users.all().drop(1)
        assertEquals(keys, users.map { it.get(NovaBth.PUBLIC_KEY, "") })
        // Each slot is taken from the peer's old address: .20 becomes slot 20 and .21 becomes slot
        // 21.
        assertEquals(listOf(20, 21), users.map { it.get(NovaBth.ADDRESS_SLOT, 0) })
        // The peers' descriptions become the shares' names on the list.
        until { titles(list(activity)) == listOf("Test Phone (This device)", "Peer 0", "Peer 1") }
    }
}
