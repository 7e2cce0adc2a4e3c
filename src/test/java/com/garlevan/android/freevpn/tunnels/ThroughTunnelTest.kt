/*
 * Robolectric tests that start a RouterStandIn as gateway, bring a tunnel up against it with
 * RouterScreens, and then drive the tunnel list and the edit screen. Each test assigns router
 * first, so the @After hook always has a router to stop. openEdit and deleteLocalAndRemote chain
 * the row's actions popup, the edit screen and the delete dialog. The assertions then read the
 * router's setup.users and setup.peers to see what the app removed on the router. The gateway is
 * started with "7.18" or "7.13", and the two tests expect different remote effects: users for the
 * first, peers for the second.
 */
package com.garlevan.android.freevpn.tunnels

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.tunnels.RouterScreens.destination
import com.garlevan.android.freevpn.tunnels.RouterScreens.popupItem
import com.garlevan.android.freevpn.tunnels.RouterScreens.titles
import com.garlevan.android.freevpn.tunnels.RouterScreens.until
import com.garlevan.android.freevpn.utils.VpnConnectionHelper
import com.wireguard.crypto.KeyPair
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import router.RouterStandIn

/**
 * The tunnel edit screen's Manage shares and Delete local and remote: the tunnel comes up, then
 * the login screen in gateway mode logs in to the router at the gateway address (vpn.gateway).
 */
@RunWith(AppTestRunner::class)
class ThroughTunnelTest {
    /**
     * Each test gets a fresh directory, which is handed to startGateway.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * lateinit: if a test fails before assigning it, stopRouter throws
     * UninitializedPropertyAccessException on top of the test's own failure.
     */
    private lateinit var router: RouterStandIn

    /**
     * Runs after every test, passing or failing, so one test's gateway does not stay up into the
     * next.
     */
    @After
    fun stopRouter() = RouterScreens.stopGateway(router)

    /**
     * Opens the edit screen of the only tunnel. It waits for exactly one list row, opens that
     * row's actions popup, picks item 0, and returns once the edit fragment is the destination.
     * With two rows, the first wait would never hold.
     */
    private fun openEdit(activity: MainActivity) {
        // The null-safe call lets the wait run before the list has been inflated.
        until { activity.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 1 }
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
            .findViewById<View>(R.id.tunnelActionsButton).performClick()
        // Item 0 leads to the edit screen; the tests below use item 1 for Shares.
        popupItem(0)
        // Both checks are needed. The destination can change before the fragment's views exist,
        // and callers click button_shares or button_delete right after this returns.
        until { destination(activity) == R.id.TunnelEditFragment && activity.findViewById<View>(R.id.button_shares) != null }
    }

    /** Delete local and remote, from the edit screen, until the tunnel list is back. */
    private fun deleteLocalAndRemote(activity: MainActivity) {
        openEdit(activity)
        // The delete button opens a dialog with several choices. buttonNo is the local-and-remote
        // one here, while TunnelListTest uses buttonMid for local-only deletion.
        activity.findViewById<View>(R.id.button_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonNo).performClick()
        // The caller checks the router only after the list is back and the manager holds no tunnel
        // with a null parent_id.
        until { destination(activity) == R.id.TunnelsFragment && VPNApplication.tunnelManager.tunnels.values.none { it.parent_id == null } }
    }

    @Test
    fun manageSharesThenDeleteLocalAndRemote() {
        // The tunnel is set up before the extra user is added, so the shares screen later lists
        // this device and then "Other".
        router = RouterScreens.startGateway(tmp, "7.18")
        val activity = RouterScreens.start()
        RouterScreens.setupTunnel(activity, router)
        // A share given out earlier stays on the router.
        router.setup.users.add(Message()
            .addField(Nova.STD_NAME, "Other")
            .addField(NovaBth.PUBLIC_KEY, KeyPair().publicKey.toBase64()))

        // The list's Shares item, before the user has allowed the VPN: the login dialog says so.
        ShadowVpnService.setPrepareResult(Intent())
        // Just before this, a non-null prepare result marks the VPN as not yet allowed. Without
        // that permission the Shares item cannot bring the tunnel up, so the dialog should end on
        // vpn_connection_failed.
        until { activity.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 1 }
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
            .findViewById<View>(R.id.tunnelActionsButton).performClick()
        popupItem(1)
        // This is the login dialog opened by the Shares item. Its error text is awaited rather
        // than read at once.
        val login = ShadowDialog.getLatestDialog()
        until { login.findViewById<TextView>(R.id.errorText).text == activity.getString(R.string.vpn_connection_failed) }
        login.dismiss()
        // A null prepare result counts as consent from here on, so the login through the gateway
        // below can bring the tunnel up.
        ShadowVpnService.setPrepareResult(null)

        // Manage shares: the login screen goes to the gateway, then the shares screen.
        openEdit(activity)
        activity.findViewById<View>(R.id.button_shares).performClick()
        until { destination(activity) == R.id.WinboxSharesFragment }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Titles in order: this device with its marker first, then the earlier share added above.
        until { titles(list) == listOf("Test Phone (This device)", "Other") }
        // Disconnecting goes back to the edit screen, and system back then reaches the list, where
        // deleteLocalAndRemote reopens the edit screen.
        activity.findViewById<View>(R.id.buttonDisconnect).performClick()
        until { destination(activity) == R.id.TunnelEditFragment }
        activity.onBackPressedDispatcher.onBackPressed()
        until { destination(activity) == R.id.TunnelsFragment }

        deleteLocalAndRemote(activity)
        // Deletion removes only this device's user on the router; the earlier share named "Other"
        // stays.
        until { router.setup.users.all().size == 1 }
        assertEquals("Other", router.setup.users.all().single().get(Nova.STD_NAME, ""))
    }

    @Test
    fun tunnelThatDoesNotComeUpStopsTheWait() {
        router = RouterScreens.startGateway(tmp, "7.18")
        // The .invalid top-level domain is reserved and never resolves, so this tunnel cannot come
        // up.
        Tunnels.add(Tunnels.config("Home").apply { peerEndpointAddress = "home.invalid" })
        val activity = RouterScreens.start()
        until { activity.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 1 }
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
            .findViewById<View>(R.id.tunnelActionsButton).performClick()
        // Shares is tried on a tunnel that cannot connect, so the login dialog has to give up with
        // the error.
        popupItem(1)  // Shares
        val login = ShadowDialog.getLatestDialog()
        until { login.findViewById<TextView>(R.id.errorText).text == activity.getString(R.string.vpn_connection_failed) }
        // Once the error is shown, the helper must no longer report a connection in progress: the
        // wait has ended rather than been left running.
        assertFalse(VpnConnectionHelper.instance.isConnecting())
    }

    @Test
    fun olderRouterDeleteLocalAndRemoteRemovesThePeer() {
        // With "7.13", deleting local and remote is checked against the router's peers.
        router = RouterScreens.startGateway(tmp, "7.13")
        val activity = RouterScreens.start()
        RouterScreens.setupTunnel(activity, router)
        // setupTunnel leaves exactly one peer on the router, so an empty list afterwards shows
        // that this peer was removed.
        assertEquals(1, router.setup.peers.all().size)
        deleteLocalAndRemote(activity)
        until { router.setup.peers.all().isEmpty() }
        assertTrue(router.setup.users.all().isEmpty())
    }
}
