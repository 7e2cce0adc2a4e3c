package com.garlevan.android.freevpn.services

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import router.RouterStandIn
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The broadcasts that VPNApplication's receivers take, delivered to the started app: user unlock
 * (auto-connect) and network change (ConnectivityWorker, and discovery of the tunnel's router
 * answered by the stand-in router on UDP 5678).
 */
@RunWith(AppTestRunner::class)
class BackgroundTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication() as VPNApplication
    private var router: RouterStandIn? = null

    @Before
    fun startApp() {
        // What the manifest's startup provider does on a device, with work run as it is enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The user has allowed the app's VPN.
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartApp.settle()
    }

    @After
    fun stop() {
        if (!VPNApplication.failed && VPNApplication.state == Tunnel.State.UP) VPNApplication.tunnelManager.disconnect()
        VPNApplication.lastState = Tunnel.State.DOWN
        VPNApplication.Settings.autoConnect = false
        VPNApplication.Settings.zombieMode = true
        router?.stop()
        System.clearProperty("discovery.address")
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    private fun <T> offMain(block: () -> T): T {
        val executor = Executors.newSingleThreadExecutor()
        try {
            return executor.submit(Callable { block() }).get()
        } finally {
            executor.shutdown()
        }
    }

    private fun addTunnel(name: String, swId: String? = null): TunnelConfig {
        val own = KeyPair()
        val tc = TunnelConfig(0, name, "", own.privateKey.toBase64(), own.publicKey.toBase64(), "10.0.0.2/32", "",
            KeyPair().publicKey.toBase64(), "", "127.0.0.1", "", 13231, "0.0.0.0/0", swId = swId)
        offMain { VPNApplication.tunnelManager.add(tc) }
        return tc
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(30) {
            if (condition()) return
            StartApp.settle(1)
        }
        throw AssertionError("timed out: $what")
    }

    private fun isUp(tc: TunnelConfig) = VPNApplication.tunnel.uid == tc.uid && VPNApplication.state == Tunnel.State.UP

    private fun startRouter(softwareId: String) {
        val users = tmp.newFile()
        users.writeText("admin:pw:0xff\n")
        router = RouterStandIn(RouterStandIn.Settings(port = 0, users = users, softwareId = softwareId)).start()
    }

    private fun toggleNotificationTitle(): String? {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        return manager.getNotification(670)?.extras?.getString(Notification.EXTRA_TITLE)
    }

    @Test
    fun unlockConnectsTheLastTunnelOnlyWithAutoConnect() {
        val tc = addTunnel("home")
        VPNApplication.prefsSaveId(tc.uid, app)

        app.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED))
        StartApp.settle()
        assertFalse(isUp(tc))
        assertNull(ShadowToast.getTextOfLatestToast())

        // As the settings screen sets it.
        VPNApplication.Settings.autoConnect = true
        app.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED))
        waitFor("the last tunnel is up") { isUp(tc) }
        assertEquals("Connecting to the VPN after start", ShadowToast.getTextOfLatestToast())
        assertEquals(Tunnel.State.UP, VPNApplication.lastState)
    }

    @Test
    fun networkChangeReconnectsATunnelThatShouldBeUp() {
        val tc = addTunnel("home")
        VPNApplication.tunnelManager.quickConnect(tc.uid) {}
        waitFor("the tunnel is up") { isUp(tc) }
        // The connection is lost.
        VPNApplication.backend.setState(VPNApplication.tunnel, Tunnel.State.DOWN, null)

        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the tunnel is up again") { isUp(tc) }
    }

    @Test
    fun endpointUpdateKeepsAnIPv6Endpoint() {
        val tc = addTunnel("home").apply { peerEndpointAddress = "::1" }
        VPNApplication.tunnelManager.quickConnect(tc.uid) {}
        waitFor("the tunnel is up") { isUp(tc) }
        offMain { VPNApplication.updateEndpoint() }
        assertTrue(isUp(tc))
        assertEquals("[0:0:0:0:0:0:0:1]:13231", VPNApplication.statistics.let { it.peer(it.peers()[0])!!.endpoint })
    }

    @Test
    fun discoveryRunsAgainAfterItsPortWasTaken() {
        System.setProperty("discovery.address", "127.0.0.1")
        startRouter("HOME-0001")
        val tc = addTunnel("home", swId = "HOME-0001")
        VPNApplication.tunnelManager.quickConnect(tc.uid) {}
        waitFor("the tunnel is up") { isUp(tc) }
        DatagramSocket(InetSocketAddress("127.0.0.3", 5678)).use {
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            StartApp.settle()
        }
        assertFalse(VPNApplication.paused)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the tunnel is paused") { VPNApplication.paused }
    }

    @Test
    fun networkChangePausesTheTunnelAtItsRouterAndResumesElsewhere() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        System.setProperty("discovery.address", "127.0.0.1")
        startRouter("HOME-0001")
        val tc = addTunnel("home", swId = "HOME-0001")
        VPNApplication.tunnelManager.quickConnect(tc.uid) {}
        waitFor("the tunnel is up") { isUp(tc) }

        // Keep alive mode off: no discovery.
        VPNApplication.Settings.zombieMode = false
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        StartApp.settle()
        assertFalse(VPNApplication.paused)

        // At the tunnel's router: paused, and kept up.
        VPNApplication.Settings.zombieMode = true
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the tunnel is paused") { VPNApplication.paused }
        assertTrue(isUp(tc))
        assertEquals("Tunnel paused", toggleNotificationTitle())

        // Another router answers: resumed. The last discovery's sender ends on its next round first.
        router?.stop()
        startRouter("WORK-0002")
        Thread.sleep(2000)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the tunnel is resumed") { !VPNApplication.paused }
        assertTrue(isUp(tc))
        assertEquals("Tunnel resumed", toggleNotificationTitle())
    }
}
