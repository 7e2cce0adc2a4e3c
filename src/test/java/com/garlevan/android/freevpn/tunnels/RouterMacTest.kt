package com.garlevan.android.freevpn.tunnels

import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.api.connection.mac.MacConnection
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaKeyman
import com.garlevan.android.freevpn.tunnels.RouterScreens.loginToSetup
import com.garlevan.android.freevpn.tunnels.RouterScreens.start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import router.RouterStandIn

/** A MAC address in the login screen's address connects over the MAC transport (UDP 20561). */
@RunWith(AppTestRunner::class)
class RouterMacTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var router: RouterStandIn

    @Before
    fun startRouter() {
        val users = tmp.newFile("users.conf")
        users.writeText("admin:s3cret:0xff\n")
        router = RouterStandIn(RouterStandIn.Settings(port = 0, users = users, identity = "mac-router")).start()
        // The app's MAC broadcasts go to the stand-in on this machine.
        System.setProperty("mac.broadcast", router.settings.macBind)
    }

    @After
    fun stopRouter() {
        System.clearProperty("mac.broadcast")
        router.stop()
    }

    @Test
    fun loginByMacReachesSetup() {
        val activity = start()
        loginToSetup(activity, router.settings.mac, "admin", "s3cret")
        val connection = activity.connection
        assertTrue(connection is MacConnection)
        // Connected and identified after login, so the MAC transport carried the whole login
        // exchange.
        assertTrue(connection!!.isConnected())
        assertEquals("mac-router", connection.identity)
        // Requests after the login go through the same transport.
        val reply = connection.sendMessage(Message(true, 0xfe000d, intArrayOf(65)))
        assertEquals("TEST-0001", reply.get(NovaKeyman.SOFTWARE_ID, ""))
    }
}
