// Stand-in for the router (a device), which is not rebuilt here. It listens on this machine
// (TCP, default 127.0.0.1:8291, and the MAC transport on UDP 20561, MacTransport.kt), does the
// router side of the proto-6 login and record protection (ServerSide.java) and answers the app's
// requests, in the wire format of the app's api/message, from state it keeps in memory: its
// settings, the users read from a plain-text file, the remote-access setup (RouterSetup.kt) and
// the router's files, served from a real folder (RouterFiles.kt).
// Start: see README (mvn exec:java with mainClass router.RouterStandIn); tests start it in-process.
package router

import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaSystem
import com.garlevan.android.freevpn.api.nova.NovaUserman
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class RouterStandIn(val settings: Settings) {

    /**
     * bind/port: where it listens (port 0 takes a free one); users: the users file; version: the
     * router version it reports (later paths differ by version); identity, board, displayName: the
     * names it reports; softwareId: its software id; files: the folder served as its files;
     * mac, macBind: its MAC address and where the MAC transport listens (UDP 20561).
     * filesApi: the HTTPS files API (FilesApi.kt), none when null.
     */
    data class Settings(
        val bind: String = "127.0.0.1",
        val port: Int = 8291,
        val users: File,
        val version: String = "7.18",
        val identity: String = "router",
        val board: String = "test-board",
        val displayName: String = "Test Board",
        val softwareId: String = "TEST-0001",
        val files: File = File(users.absoluteFile.parentFile, "files"),
        val mac: String = "02:00:00:00:00:01",
        val macBind: String = "127.0.0.2",
        val filesApi: FilesApi.Settings? = null,
    ) {
        companion object {
            /** Keys as in router.properties; relative users and files paths are taken from dir. */
            fun from(p: Properties, dir: File): Settings {
                val d = Settings(users = File(dir, "users.conf"))
                val path = { v: String -> File(v).let { f -> if (f.isAbsolute) f else File(dir, v) } }
                return Settings(
                    bind = p.getProperty("bind", d.bind),
                    port = p.getProperty("port", d.port.toString()).toInt(),
                    users = p.getProperty("users")?.let { File(it).let { f -> if (f.isAbsolute) f else File(dir, it) } } ?: d.users,
                    version = p.getProperty("version", d.version),
                    identity = p.getProperty("identity", d.identity),
                    board = p.getProperty("board", d.board),
                    displayName = p.getProperty("display-name", d.displayName),
                    softwareId = p.getProperty("software-id", d.softwareId),
                    files = p.getProperty("files")?.let(path) ?: d.files,
                    mac = p.getProperty("mac", d.mac),
                    macBind = p.getProperty("mac-bind", d.macBind),
                    filesApi = FilesApi.Settings.from(p, p.getProperty("bind", d.bind), dir),
                )
            }
        }
    }

    /** policy: bit set, 0x80 = write. */
    data class User(val name: String, val password: String, val policy: Int, val disabled: Boolean)

    /** Answers one request: fills reply (already addressed back) or throws RequestError. */
    fun interface Handler {
        fun handle(session: Session, request: Message, reply: Message)
    }

    class RequestError(val errno: Int, text: String) : Exception(text)

    val users = ConcurrentHashMap<String, User>()
    private val handlers = ConcurrentHashMap<String, Handler>()
    private val sessions = Collections.synchronizedSet(HashSet<Session>())
    private var server: ServerSocket? = null
    private var mac: MacTransport? = null
    val filesApi = settings.filesApi?.let { FilesApi(it) }

    /** The port it listens on (the bound one when the setting is 0). */
    val port: Int get() = server?.localPort ?: settings.port

    init {
        loadUsers(settings.users)

        // The login sequence: identity/version, the session's user, system info.
        on(SYSTEM_IDENT, CMD_GET) { _, _, r ->
            r.addField(NovaSystem.syst.VERSION, settings.version)
            r.addField(NovaSystem.syst.IDENT, settings.identity)
        }
        on(USER_PATH, CMD_USER_LOGIN) { s, _, r ->
            val u = users[s.user ?: ""]
            if (u == null || u.disabled) throw RequestError(ERR_NOT_PERMITTED, "not permitted")
            r.addField(NovaUserman.USER_POLICY, u.policy)
            r.addField(NovaUserman.USER_BOARDNAME, settings.board)
        }
        on(SYSTEM_INFO, CMD_GET) { _, _, r ->
            r.addField(NovaSystem.syst.DISPLAY_NAME, settings.displayName)
        }
    }

    /** The remote-access setup state, the router's files and the file shares it gives out. */
    val setup = RouterSetup(this).apply { register() }
    val files = RouterFiles(this, settings.files).apply { register() }
    val shares = RouterShares(this).apply { register() }

    /** Adds (or replaces) the handler of a request to path with command cmd. */
    fun on(path: IntArray, cmd: Int, handler: Handler) {
        handlers[key(path, cmd)] = handler
    }

    private fun loadUsers(file: File) {
        for (line in file.readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val f = line.split(":")
            require(f.size == 3 || (f.size == 4 && f[3] == "disabled")) { "$file: bad line: $line" }
            users[f[0]] = User(f[0], f[1], Integer.decode(f[2]), f.size == 4)
        }
    }

    fun start(): RouterStandIn {
        val ss = ServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(InetAddress.getByName(settings.bind), settings.port))
        server = ss
        Discovery.start(this)
        filesApi?.start()
        thread(isDaemon = true, name = "router-accept") {
            while (!ss.isClosed) {
                val sock = try { ss.accept() } catch (e: IOException) { break }
                open(sock.getInputStream(), sock.getOutputStream(), sock)
            }
        }
        mac = MacTransport(this).start()
        return this
    }

    /** Serves one link to the app (a TCP connection or a MAC session) on its own thread. */
    internal fun open(input: InputStream, output: OutputStream, link: Closeable): Session {
        val session = Session(input, output, link)
        sessions.add(session)
        thread(isDaemon = true, name = "router-session") { session.run() }
        return session
    }

    fun stop() {
        server?.close()
        mac?.stop()
        Discovery.stop(this)
        filesApi?.stop()
        sessions.toList().forEach { it.close() }
    }

    /**
     * A request -> its reply (null when none is expected): SYS_TYPE 2, the request id, SYS_FROM =
     * the path asked, SYS_TO = the sender; an unknown path or command gets an error reply.
     */
    internal fun dispatch(session: Session, request: Message): Message? {
        val to = request.get(Nova.SYS_TO, IntArray(0))
        val reply = Message()
        reply.addField(Nova.SYS_TYPE, 2)
        reply.addField(Nova.SYS_FROM, to)
        reply.addField(Nova.SYS_TO, request.get(Nova.SYS_FROM, IntArray(0)))
        if (request.has(Nova.SYS_REQID)) reply.addField(Nova.SYS_REQID, request.requestId)
        try {
            val handler = handlers[key(to, request.cmd)]
                ?: if (handlers.keys.any { it.startsWith(to.joinToString(",") + "/") })
                    throw RequestError(ERR_UNKNOWN_COMMAND, "unknown command")
                else throw RequestError(ERR_UNKNOWN_PATH, "no such path")
            handler.handle(session, request, reply)
        } catch (e: RequestError) {
            reply.addField(Nova.SYS_ERRNO, e.errno)
            reply.addField(Nova.SYS_ERRSTR, e.message ?: "")
        }
        return if (request.replyExp()) reply else null
    }

    /** One link to the app: the key exchange, then one record per message each way. */
    inner class Session(input: InputStream, private val output: OutputStream, private val link: Closeable) {
        private val srp = ServerSide { name -> users[name]?.password }
        private val input = DataInputStream(BufferedInputStream(input))

        /** The user this session logged in as; null before the exchange has passed. */
        val user: String? get() = if (srp.isSecure) srp.user() else null

        fun run() {
            try {
                while (true) {
                    val body = readBody() ?: break
                    if (!srp.isSecure) {
                        val reply = if (body.isNotEmpty() && body[0] == 1.toByte()) srp.onHello(body) else srp.onProof(body)
                        send(reply)
                        if (reply[0] == 0.toByte()) break // refused
                        continue
                    }
                    val plain = srp.open(body) ?: continue // a record that does not open is dropped
                    val reply = dispatch(this, Message(plain)) ?: continue
                    sendRecord(reply.buildMessageAlt(false, false))
                }
            } catch (e: IOException) {
                // the app went away
            } catch (e: Exception) {
                System.err.println("router: session ended: $e")
            } finally {
                close()
            }
        }

        /**
         * One message off the stream -> its body. Pieces of [len][proto] + len bytes; a piece of
         * 255 bytes means more follows, and the 2-byte body length that starts the data tells
         * where a message of full pieces ends. Null at the end of the stream.
         */
        private fun readBody(): ByteArray? {
            val d = ByteArrayOutputStream()
            while (true) {
                val len = input.read()
                val proto = input.read()
                if (len < 0 || proto < 0) return null
                if (d.size() == 0 && proto != 6) throw IOException("proto $proto is not served")
                val piece = ByteArray(len)
                input.readFully(piece)
                d.write(piece)
                val data = d.toByteArray()
                val n = if (data.size >= 2) ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF) else -1
                if (len < 255 || (n >= 0 && data.size >= n + 2)) return data.copyOfRange(minOf(2, data.size), data.size)
            }
        }

        private fun sendRecord(plain: ByteArray) {
            // A record whose framed size is a multiple of 255 would end on a full piece: a trailing
            // 0 (field id 0 ends a message) keeps it from doing so.
            val p = if ((plain.size + 30) % 255 == 0) plain + 0.toByte() else plain
            send(srp.seal(p))
        }

        /** One write() per message, as the app's reader needs. */
        private fun send(body: ByteArray) {
            synchronized(output) {
                output.write(ServerSide.frame(body))
                output.flush()
            }
        }

        fun close() {
            sessions.remove(this)
            try { link.close() } catch (e: IOException) { }
        }
    }

    companion object {
        // Paths (SYS_TO) and commands (SYS_CMD) as the app's api/ sends them.
        val SYSTEM_IDENT = intArrayOf(0x18, NovaSystem.syst.ID_IDENT)
        val SYSTEM_INFO = intArrayOf(0x18, NovaSystem.syst.ID_SYSINFO)
        val USER_PATH = intArrayOf(13, 4)
        const val CMD_GET = 0xfe000d
        const val CMD_USER_LOGIN = 7
        const val CMD_SET = 0xfe0003
        const val CMD_GETALL = 0xfe0004
        const val CMD_ADD = 0xfe0005
        const val CMD_REMOVE = 0xfe0006
        const val CMD_SET_CONFIG = 0xfe000e
        const val CMD_SUBSCRIBE = 0xfe0012
        const val CMD_UNSUBSCRIBE = 0xfe0013

        // Error numbers (SYS_ERRNO), as api/ErrorCodes decodes them.
        const val ERR_UNKNOWN_PATH = 0xfe0002
        const val ERR_UNKNOWN_COMMAND = 0xfe0003
        const val ERR_NOT_PERMITTED = 0xfe0009
        const val ERR_NO_SUCH_ITEM = 0xfe0004
        const val ERR_EXISTS = 0xfe0007

        private fun key(path: IntArray, cmd: Int) = path.joinToString(",") + "/" + cmd

        /**
         * Arguments: key=value settings (bind, port, users, version, identity, board,
         * display-name, software-id, files, mac, mac-bind) over those of config=FILE (default
         * stubs/router/router.properties);
         * --no-wait returns once it listens.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val kv = args.filter { it != "--no-wait" }.associate { it.substringBefore("=") to it.substringAfter("=", "") }
            val config = File(kv["config"] ?: "stubs/router/router.properties").absoluteFile
            val p = Properties()
            if (config.isFile) config.reader().use { p.load(it) }
            kv.forEach { (k, v) -> if (k != "config") p.setProperty(k, v) }
            val router = RouterStandIn(Settings.from(p, config.parentFile)).start()
            val s = router.settings
            println("router: listening on ${s.bind}:${router.port}, version ${s.version}, " +
                    "${router.users.size} users from ${s.users}, files in ${s.files}, MAC ${s.mac} on ${s.macBind}")
            if ("--no-wait" !in args) Thread.currentThread().join()
        }
    }
}
