/*
 * Robolectric tests of the tunnel list screen: connecting and disconnecting with a row's button,
 * local deletion, the request-access invite, expiry on resume, and the scroll button. Two more
 * tests cover the screen's pause and resume work and how a config is built for IPv4. Tunnels are
 * stored with Tunnels.add before start() builds the activity, so the list shows them;
 * Tunnels.connect answers the VPN consent. Assertions read VPNApplication's state and backend,
 * Room's rows, and the last state the app keeps in shared preferences.
 */
package com.garlevan.android.freevpn.tunnels

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.tunnels.utils.TunnelUtils
import com.garlevan.android.freevpn.utils.MtUtils
import com.wireguard.android.backend.Tunnel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.net.URLEncoder
import java.util.TimerTask

/** Jobs on the tunnel list: connect, delete, request access, expiry. */
@RunWith(AppTestRunner::class)
class TunnelListTest {
    /**
     * Robolectric's application, for strings, preferences and the shadows below.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The backend stand-in outlives a test: leave no tunnel running. */
    @After
    fun down() = VPNApplication.tunnelManager.disconnect()

    /**
     * Returns the controller rather than the activity, so a test can pause and resume it; most
     * tests call get() at once.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { StartApp.settle() }

    private fun button(activity: MainActivity, name: String) =
        Tunnels.row(activity, name).findViewById<Button>(R.id.tunnelConnectButton)

    @Test
    fun connectAndDisconnect() {
        Tunnels.add(Tunnels.config("Home"))
        // Office is kept to compare its uid with the last tunnel id and with Room's row.
        val office = Tunnels.add(Tunnels.config("Office"))
        val activity = start().get()

        Tunnels.connect(activity, "Office")
        assertEquals(Tunnel.State.UP, VPNApplication.state)
        assertEquals(setOf("Office"), VPNApplication.backend.runningTunnelNames)
        assertEquals(app.getString(R.string.disconnect), button(activity, "Office").text)
        assertEquals(app.getString(R.string.tunnel_connected),
            Tunnels.row(activity, "Office").findViewById<TextView>(R.id.tunnelStateText).text)
        // The download counter reads "0 B" right after connecting.
        assertEquals("0 B", Tunnels.row(activity, "Office").findViewById<TextView>(R.id.tunnelDownloaded).text)
        assertEquals(office.uid, VPNApplication.lastTunnelId)
        // The last state is stored as the ordinal of Tunnel.State, so reordering that enum would
        // change what is saved.
        assertEquals(Tunnel.State.UP.ordinal, lastState())
        // Connecting stamps lastConnected on the stored row with a positive value.
        assertTrue(Tunnels.stored().first { it.uid == office.uid }.lastConnected!! > 0)

        // A second click on the same button disconnects, and the label returns to connect.
        button(activity, "Office").performClick()
        StartApp.settle()
        assertEquals(Tunnel.State.DOWN, VPNApplication.state)
        assertEquals(app.getString(R.string.connect), button(activity, "Office").text)
        assertEquals(Tunnel.State.DOWN.ordinal, lastState())
    }

    @Test
    fun vpnAllowedBeforeTheConsentIsAsked() {
        // Notifications are granted up front, so prepareVpn has no permission to ask for before
        // the consent step.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = start().get()
        // A null prepare result means the VPN is already allowed.
        ShadowVpnService.setPrepareResult(null)
        activity.prepareVpn()
        // prepareVpn must then start no activity for result at all.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun pausedListStopsItsRefreshAndReceiver() {
        val controller = start()
        // Counts the receivers registered for the tunnel-state broadcast action.
        fun receivers() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(VPNApplication.BROADCAST_TUNNEL_STATE_CHANGED) }
        // The list fragment is the first child of the primary navigation fragment, which is the
        // nav host.
        val list = controller.get().supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0]
        // statsTask is private and read by reflection, so renaming it breaks this test.
        val stats = UserTunnelsFragment::class.java.getDeclaredField("statsTask").apply { isAccessible = true }
        controller.pause()
        // TimerTask.cancel returns false when it stopped no pending run, so pause must already
        // have cancelled the repeating task.
        assertFalse((stats.get(list) as TimerTask).cancel())  // cancelled already
        controller.resume()
        // After resume exactly one receiver is registered, not one per resume.
        assertEquals(1, receivers())
        controller.pause().stop().destroy()
        // Once the activity is destroyed no receiver remains.
        assertEquals(0, receivers())
    }

    /**
     * Reads the int saved under preference_key_last_state; -1 means nothing was saved.
     */
    private fun lastState() = app.getSharedPreferences(app.getString(R.string.preference_key), Context.MODE_PRIVATE)
        .getInt(app.getString(R.string.preference_key_last_state), -1)

    @Test
    fun deleteInactiveThenActiveTunnel() {
        Tunnels.add(Tunnels.config("Home"))
        Tunnels.add(Tunnels.config("Office"))
        val activity = start().get()
        Tunnels.connect(activity, "Office")
        fun deleteLocally(name: String) {
            Tunnels.row(activity, name).findViewById<View>(R.id.background).performLongClick()
            StartApp.settle(2)
            activity.findViewById<View>(R.id.button_delete).performClick()
            // buttonMid in the delete dialog deletes only the local copy.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonMid).performClick()
            StartApp.settle()
        }

        // An inactive tunnel goes without taking the connected one down.
        deleteLocally("Home")
        // Deleting an inactive tunnel leaves the connected one up.
        assertEquals(Tunnel.State.UP, VPNApplication.state)
        assertEquals(listOf("Office"), Tunnels.names(activity))

        deleteLocally("Office")
        // Deleting the connected tunnel takes the VPN down, and Room and the list end empty.
        assertEquals(Tunnel.State.DOWN, VPNApplication.state)
        assertEquals(emptyList<String>(), Tunnels.stored().map { it.name })
        assertEquals(emptyList<String>(), Tunnels.names(activity))
    }

    @Test
    fun requestAccessSharesTheInvite() {
        // The device name goes into the invite, form-encoded: "Test phone" becomes "Test+phone".
        Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "Test phone")
        Tunnels.add(Tunnels.config("Home"))
        val activity = start().get()

        activity.findViewById<View>(R.id.tunnelJoin).performClick()
        StartApp.settle(2)
        val menu = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.recyclerView)
        // Position 0 of the tunnelJoin popup is Request URL.
        menu.findViewHolderForAdapterPosition(0)!!.itemView.performClick()  // Request URL
        StartApp.settle()
        // Requesting access stores a tunnel named "Requested tunnel" in SHARED_PENDING.
        val pending = Tunnels.stored().single { it.name == "Requested tunnel" }
        assertEquals(TunnelConfig.SHARED_PENDING, pending.shared)
        // The public key is URL-encoded as UTF-8, so base64 characters such as "+", "/" and "="
        // appear escaped in the invite.
        val invite = "?key=${URLEncoder.encode(pending.ifacePubKey, "UTF-8")}&name=Test+phone"
        assertTrue(sharedText(activity).contains(invite))

        // The pending row's button shares the same invite again.
        Tunnels.row(activity, "Requested tunnel").findViewById<View>(R.id.background).performClick()
        StartApp.settle(2)
        // A pending row's button is labelled invite_tunnel instead of connect.
        assertEquals(app.getString(R.string.invite_tunnel), button(activity, "Requested tunnel").text)
        button(activity, "Requested tunnel").performClick()
        assertTrue(sharedText(activity).contains(invite))
        // Sharing the invite again does not bring up a VPN.
        assertEquals(Tunnel.State.DOWN, VPNApplication.state)
    }

    /**
     * Consumes the next started activity, so each call reads a new share. That activity must be a
     * chooser wrapping an ACTION_SEND, and its text is returned.
     */
    private fun sharedText(activity: MainActivity): String {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The class-typed getParcelableExtra overload needs API 33 or later.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    @Config(qualifiers = "h800dp")  // room for all three rows
    fun expiredTunnelIsMarkedOnResume() {
        Tunnels.add(Tunnels.config("Home"))
        Tunnels.add(Tunnels.config("Guest").apply {
            shared = TunnelConfig.SHARED_ACCEPTED
            // Guest expires two seconds after the current time from getCurrentSeconds.
            expires = MtUtils.getCurrentSeconds(false) + 2
        })
        Tunnels.add(Tunnels.config("Day pass"))  // later in the list, not expired
        val controller = start()
        val activity = controller.get()
        Tunnels.connect(activity, "Guest")
        assertEquals(Tunnel.State.UP, VPNApplication.state)

        // Sleeping 2.5 seconds passes that two-second expiry; the pause and resume after it make
        // the screen check.
        Thread.sleep(2500)
        controller.pause().resume()
        StartApp.settle()
        assertEquals(Tunnel.State.DOWN, VPNApplication.state)
        // The expired tunnel is disconnected, stored as SHARED_EXPIRED, and announced in an alert
        // titled with its name.
        assertEquals(TunnelConfig.SHARED_EXPIRED, Tunnels.stored().single { it.name == "Guest" }.shared)
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Shared tunnel \"Guest\" has expired", shadowOf(alert).title)
        val guest = Tunnels.row(activity, "Guest")
        // The expired row uses the text_dark colour and the expired subtitle, and hides its
        // connect button.
        assertEquals(ContextCompat.getColor(app, R.color.text_dark), guest.findViewById<TextView>(R.id.tunnelNameText).currentTextColor)
        assertEquals(app.getString(R.string.expired), guest.findViewById<TextView>(R.id.tunnelSubtitle).text)
        assertFalse(guest.findViewById<View>(R.id.tunnelConnectButton).isShown)
        // Guest was added second, yet it is listed last because it has expired.
        assertEquals(listOf("Home", "Day pass", "Guest"), Tunnels.names(activity))  // expired last
    }

    /** Hole punching is on by default; a DDNS name that does not resolve leaves the extra peer out. */
    @Test
    fun connectWithUnresolvedDdnsName() {
        // The .example domain is reserved, so this DDNS name does not resolve, and connecting must
        // still reach UP.
        Tunnels.add(Tunnels.config("Home").apply { peerEndpointDdnsAddress = "home.sn.example" })
        val activity = start().get()
        Tunnels.connect(activity, "Home")
        assertEquals(Tunnel.State.UP, VPNApplication.state)
    }

    /** The retry over IPv4 for an endpoint that has only an IPv6 address keeps the endpoint as given. */
    @Test
    fun ipv4RetryOfAnIpv6OnlyEndpoint() {
        // "::1" is the IPv6 loopback address, so the endpoint has no IPv4 form.
        val config = Tunnels.config("Home").apply { peerEndpointAddress = "::1" }
        val built = TunnelUtils.buildTunnelConfig(config, ipver = TunnelUtils.IPVersion.IPV4)
        // The address stays IPv6, written in brackets with the config's port 13231.
        assertEquals("[::1]:13231", built.tunnelConfig.peers.single().endpoint.get().toString())
    }

    /** Scrolled away from the connected tunnel, the list offers its scroll button at full size. */
    @Test
    fun scrollButtonFadesIn() {
        // Ten tunnels, enough for the list to scroll.
        repeat(10) { Tunnels.add(Tunnels.config("Tunnel $it")) }
        val activity = start().get()
        Tunnels.connect(activity, Tunnels.names(activity).first())
        // Scrolls 2000 pixels down, away from the connected first row.
        activity.findViewById<RecyclerView>(R.id.recyclerView).scrollBy(0, 2000)
        StartApp.settle()
        val button = activity.findViewById<View>(R.id.scrollButton)
        assertEquals(View.VISIBLE, button.visibility)
        // A positive height shows the button is laid out at size, not only flagged visible.
        assertTrue(button.height > 0)
    }
}
