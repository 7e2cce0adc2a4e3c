package com.garlevan.android.freevpn.api.connection

import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaInfo
import com.garlevan.android.freevpn.api.nova.NovaSystem
import com.garlevan.android.freevpn.api.nova.NovaUserman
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
import org.robolectric.RuntimeEnvironment
import router.RouterStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The app's Connection logs in to the stand-in router over TCP, with the real libnative. */
@RunWith(AppTestRunner::class)
class LoginTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var router: RouterStandIn

    @Before
    fun startRouter() {
        val users = tmp.newFile("users.conf")
        users.writeText("admin:s3cret:0xff\nlocked:pw:0xff:disabled\n")
        router = RouterStandIn(RouterStandIn.Settings(port = 0, users = users, version = "7.18",
                identity = "test-router", board = "test-board", displayName = "Test Board")).start()
    }

    @After
    fun stopRouter() = router.stop()

    /** What the login screens do: login info, Connection.create, connect() off the UI thread. */
    private fun login(user: String, password: String): Outcome {
        val info = Message()
            .addField(NovaUserman.USER_NAME, user)
            .addField(NovaUserman.USER_PASSWORD, password)
            .addField(NovaInfo.HOST, "${router.settings.bind}:${router.port}")
            .addField(NovaInfo.LOAD_JGMS, false)
        val outcome = Outcome()
        val connection = Connection.create(info, outcome)
        Thread { connection.connect(RuntimeEnvironment.getApplication()) }.start()
        assertTrue("no login outcome", outcome.done.await(20, TimeUnit.SECONDS))
        return outcome
    }

    private class Outcome : Connection.MtNotifier {
        val done = CountDownLatch(1)
        @Volatile var connected: Connection? = null
        @Volatile var error: String? = null
        override fun onConencted(conenction: Connection) { connected = conenction; done.countDown() }
        override fun showError(err: String) { error = err; done.countDown() }
        override fun disconnect(reason: String) {}
        override fun disconnect(reasonid: Int) {}
        override fun setStatus(status: String) {}
        override fun setDevStatus(status: String) {}
        override fun onTimeout() {}
        override fun onNewConfig(m: Message) {}
    }

    @Test
    fun rightPasswordConnects() {
        val outcome = login("admin", "s3cret")
        assertNull(outcome.error)
        val con = outcome.connected ?: throw AssertionError("not connected")
        assertTrue(con.isConnected())
        assertEquals(0, con.rosVersion.compareTo(RosVersion("7.18")))
        assertEquals("test-router", con.identity)
        assertEquals("test-board", con.boardname)
        assertEquals(0xff, con.getPermissions())
        assertTrue(con.canWrite())

        // A request after login goes out and back through the sealed records.
        val reply = con.sendMessage(Message(true, 0xfe000d, intArrayOf(0x18, NovaSystem.syst.ID_SYSINFO)))
        assertFalse(reply.hasErrors())
        assertEquals("Test Board", reply.get(NovaSystem.syst.DISPLAY_NAME, ""))
        con.close()
    }

    @Test
    fun wrongPasswordFails() {
        val outcome = login("admin", "wrong")
        assertEquals("Wrong username or password", outcome.error)
        assertNull(outcome.connected)
    }

    @Test
    fun refusedUserGetsErrorReply() {
        val outcome = login("locked", "pw")
        assertEquals("wrong username or password", outcome.error)
        assertNull(outcome.connected)
    }

    @Test
    fun addressesKeepTheirPort() {
        val con = Connection.create(Message(), Outcome())
        assertEquals(Triple(true, "::1", 8300), con.parseAddress("[::1]:8300"))
        assertEquals(Triple(true, "127.0.0.1", 8300), con.parseAddress("127.0.0.1:8300"))
    }
}
