package com.garlevan.android.freevpn.api.connection

import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.api.connection.tcp.TcpIOCommand
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaInfo
import com.garlevan.android.freevpn.api.nova.NovaSystem
import com.garlevan.android.freevpn.api.nova.NovaUserman
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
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
        override fun onConnected(connection: Connection) { connected = connection; done.countDown() }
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

    @Test
    fun closedByTheRouterIsNoLongerConnected() {
        val con = login("admin", "s3cret").connected ?: throw AssertionError("not connected")
        router.stop()
        val end = System.currentTimeMillis() + 10000
        while (con.isConnected() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertFalse(con.isConnected())
    }

    /** Frames pass as they are; processSingle reports a frame that starts with [handled] as handled. */
    private class PassThrough(val handled: Byte = -1) : FrameQueue.OnDataAdded {
        override fun preProcess(data: ByteArray, size: Int) = data
        override fun processSingle(data: ByteArray) = data[0] == handled
        override fun processMulti(frameQueue: FrameQueue) {}
        override fun postProcess(data: ByteArray) = data
    }

    @Test
    fun handledFrameLeavesTheQueueAndTheOthersStay() {
        val q = FrameQueue(8)
        q.setOnDataAdded(PassThrough(handled = 2))
        q.addRaw(byteArrayOf(1, 1))
        q.addRaw(byteArrayOf(2, 2))
        assertArrayEquals(byteArrayOf(1, 1), q.pollB())
        assertNull(q.pollB())
    }

    @Test
    fun onlyTheGivenLengthIsQueued() {
        val q = FrameQueue(8)
        q.addB(byteArrayOf(5, 6, 7, 0, 0), 3)
        assertArrayEquals(byteArrayOf(5, 6, 7), q.pollB())
    }

    @Test
    fun messageWhoseFirstReadEndsOnAFullFrameIsQueuedWhole() {
        val wire = Message.prepareMessage(ByteArray(300) { 1 }, false, 6)
        val pipe = PipedOutputStream()
        val input = PipedInputStream(pipe, 4096)
        val inBuf = FrameQueue(8)
        val io = TcpIOCommand(input, inBuf, DataOutputStream(ByteArrayOutputStream()), FrameQueue(8))
        Thread(io).apply { isDaemon = true }.start()
        pipe.write(wire, 0, 257) // one full frame
        while (input.available() > 0) Thread.sleep(5)
        Thread.sleep(100)
        pipe.write(wire, 257, wire.size - 257)
        assertEquals(wire.size, inBuf.pollB(5, TimeUnit.SECONDS)?.size)
        io.stop()
    }

    @Test
    fun failedWriteEndsTheLoop() {
        val outBuf = FrameQueue(8)
        outBuf.setOnDataAdded(PassThrough())
        outBuf.addRaw(byteArrayOf(3, 1, 0, 0, 0))
        val failing = object : OutputStream() { override fun write(b: Int) { throw IOException("reset by peer") } }
        val io = TcpIOCommand(PipedInputStream(PipedOutputStream()), FrameQueue(8), DataOutputStream(failing), outBuf)
        Thread(io).apply { isDaemon = true }.start()
        while (outBuf.isNotEmpty()) Thread.sleep(5)
        Thread.sleep(200)
        assertFalse(io.isRunning())
        assertEquals(0L, io.bytesSent)
    }
}
