/*
 * Runs a framed request/reply connection to a router, with subclasses supplying the transport
 * through setupConnection, disconnect and the byte counters. Outgoing messages are tagged with a
 * trace field and queued on outBuf, whose postProcess passes them through JNILib routines keyed by
 * proxyref once the handshake is done. Incoming frames on inBuf are decoded by their type byte,
 * parsed into Message, and offered first to one-shot handlers matched by request id, then to
 * persistent path handlers. Login runs as a chain of callbacks: connect, setupConnection,
 * onConnected, a login thread running doLogin (key exchange, identity query, challenge), then
 * onLogin, which may go on to set up a RoMON relay through connectToRomon and onRomonConnectReply.
 * proto, proxyref, needsHandshake and relayId are shared by both queue handlers and the login
 * chain, and close resets them.
 */
package com.garlevan.android.freevpn.api.connection

import android.content.Context
import android.util.Log
import com.garlevan.android.freevpn.api.ErrorCodes
import com.garlevan.android.freevpn.api.connection.mac.MacConnection
import com.garlevan.android.freevpn.api.connection.tcp.TcpConnection
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.message.MessageHandler
import com.garlevan.android.freevpn.api.message.MessagePathHandler
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaInfo
import com.garlevan.android.freevpn.api.nova.NovaMproxy
import com.garlevan.android.freevpn.api.nova.NovaPacman
import com.garlevan.android.freevpn.api.nova.NovaRomon
import com.garlevan.android.freevpn.api.nova.NovaSystem
import com.garlevan.android.freevpn.api.nova.NovaUserman
import com.garlevan.android.freevpn.utils.MtUtils
import java.util.ArrayList
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.Vector
import java.util.concurrent.TimeUnit

/**
 * Subclasses must implement setupConnection, disconnect, bytesReceived and bytesSent, and must
 * call setup before connect so that loginInfo holds the host and credentials.
 */
abstract class Connection {

    /**
     * Stays true until a key exchange succeeds. While it is true, outgoing frames leave
     * unprocessed and inbound type-5 frames wait, so the reader thread spins on this field.
     */
    @Volatile
    private var needsHandshake = true
    /**
     * Starts at -1. doLogin sets 6 and the fallback sets 5, and these two select the JNILib
     * routine used on outgoing frames. Value 1 enables local relay-path rewriting.
     */
    var proto = -1
    /**
     * Handle returned by JNILib.createProxy or oldInit and passed to every later JNILib call. It
     * is -1 when none exists.
     */
    var proxyref = -1L
    var buildTime = -1
    private var last_sent: Long = 0
    private var last_received: Long = 0
    protected val inBuf = FrameQueue(24)
    protected val outBuf = FrameQueue(24)
    /**
     * Used only when proto is 1. For protocols 5 and 6 the relay id is held in native state
     * instead.
     */
    private var relayId: Int = -1
    /**
     * One-shot reply handlers matched by request id. Each one is removed when answered, or by
     * sendMessage when its wait times out.
     */
    internal var handlers: Vector<MessageHandler> = Vector()
    /**
     * Persistent handlers offered every inbound message. They are not removed by a match.
     */
    internal var pathHandlers: Vector<MessagePathHandler> = Vector()
    @Volatile // onRomonConnect's thread waits for it to clear
    private var connecting: Boolean = false
    /**
     * A var, because onLogin replaces it with the nested RoMON message when that carries a host.
     */
    private var loginInfo: Message
    /**
     * Identity reply merged here after login. getLoginData and updateLoginData read and write it.
     */
    private val loginData: Message
    private var timeout_enabled: Boolean = false
    private var notifier: MtNotifier? = null
    private var loginTimer: Timer? = null
    private var isAborted = false
    private var isConnected = false
    private var isConnecting = false
    private var connectToNextOne: Boolean = false
    private var connectingToRomon: Boolean = false
    private var romonMode: Boolean = false
    private var oldProxy: Boolean = false
    private var connected_at: Long? = 0

    var rosVersion: RosVersion = RosVersion("0.0.0")
        private set
    var identity: String = "MikroTik"
        private set
    /**
     * Set to "x86" in init and replaced by the board name in the login reply when present.
     */
    var boardname: String
        private set
    var dispname: String = ""
        private set

    /**
     * Callbacks for inBuf: preProcess decodes each raw frame, processSingle dispatches one decoded
     * message, and processMulti retries items still queued.
     */
    private fun getInHandler(): FrameQueue.OnDataAdded {
        return object : FrameQueue.OnDataAdded {

            override fun preProcess(data: ByteArray, size: Int): ByteArray {
                updateLastReceived()

                // A frame of two bytes or fewer becomes an empty array, which processSingle
                // reports as handled so that it is dropped.
                if (data.size <= 2) {
                    return ByteArray(0)
                }

                // The second byte selects decoding. Types 1 and 2 go through Message.stripData
                // (flag false and true), 5 through the old JNILib path, 6 through the current one,
                // and any other type passes unchanged.
                val msgType = data[1]
                if (msgType == 1.toByte()) {
                    return Message.stripData(data, 0, false)
                } else if (msgType == 2.toByte()) {
                    return Message.stripData(data, 0, true)
                } else if (msgType == 5.toByte()) {
                    //if there is an handshake in progress, wait until it is completed
                    if (needsHandshake) {
                        // During the handshake a frame starting with 0xf8 is returned raw so the
                        // key-exchange reader can see it. Any other type-5 frame blocks here until
                        // needsHandshake clears.
                        if (data.get(0) == 0xf8.toByte()) //pass the handshake packet through
                            return data
                        while (needsHandshake);
                    }
                    return JNILib.oldProcessFrame(data, size, proxyref)
                } else if (msgType == 6.toByte()) {
                    return JNILib.processFrame(data, size, proxyref)
                } else {
                    return data
                }
            }

            /**
             * Returns true when the message counts as consumed, which lets processMulti remove it
             * from the queue.
             */
            override fun processSingle(data: ByteArray): Boolean {
                if (data.size == 0)
                    return true

                val mm = Message(data)

                var hasHandler = false
                val hasTag = mm.requestId != -1
                // A reply is a message whose SYS_TYPE field is 2. Only replies that also carry a
                // request id are matched against handlers.
                val isReplyFormat = mm.get(Nova.SYS_TYPE, 1) == 0x2

                if (isReplyFormat && hasTag && handlers.size > 0) {
                    if (mm.requestId != -1) {
                        // Iterates a copy because matched handlers are removed during the loop.
                        // Every handler whose request id matches runs once, is marked removed and
                        // is dropped.
                        val arr = ArrayList(handlers)
                        for (handler in arr) {
                            if (handler.message.requestId == mm.requestId) {
                                handler.handle(mm)
                                handler.setRemove()
                                handlers.remove(handler)
                                hasHandler = true
                            }
                        }
                    }
                }

                if (pathHandlers.size > 0) {
                    // Iterates a copy: pollers add and remove path handlers on other threads.
                    for (h in ArrayList(pathHandlers)) {
                        // Strict path handlers are skipped once a request-id handler has already
                        // taken the message.
                        if(hasHandler && h.isStrict) {
                            continue
                        }
                        // The non-short-circuit or lets every remaining path handler see the
                        // message even after one has returned true.
                        hasHandler = hasHandler or h.handle(mm)
                    }
                    // With path handlers present, an unclaimed message still counts as handled if
                    // its cmd is 0xfe000b or it is not a reply, so it is discarded rather than
                    // kept for retry. An unclaimed reply with any other cmd returns false and
                    // stays queued.
                    if(!hasHandler && (mm.cmd == 0xfe000b || !isReplyFormat)) {
                       return true
                    }
                }

                return hasHandler
            }

            /**
             * Makes at most as many passes as there are items at entry. Each pass peeks a
             * container, runs processSingle while ttl is above zero, then decrements ttl. The item
             * is removed once handled or once ttl reaches 0, so an item with ttl 2 that stays
             * unhandled is dropped after its second attempt.
             */
            override fun processMulti(queue: FrameQueue) {
                var it = queue.size
                while (it > 0) {
                    if (queue.isEmpty())
                        break
                    val item = queue.peekContainer()
                    if (item != null) {
                        val processed =
                                if (item.ttl > 0) processSingle(item.obj) else false

                        if (item.ttl > 0)
                            item.ttl--

                        if (processed || item.ttl < 1) {
                            queue.remove(item)
                        }
                    }
                    it--
                }
            }

            override fun postProcess(data: ByteArray): ByteArray {
                return data
            }
        }
    }

    /**
     * Outgoing callbacks. Only postProcess changes anything; the other three are no-ops.
     */
    private fun getOutHandler(): FrameQueue.OnDataAdded {
        return object : FrameQueue.OnDataAdded {

            override fun preProcess(data: ByteArray, size: Int): ByteArray {
                return data
            }

            override fun processSingle(data: ByteArray): Boolean {
                return false
            }

            override fun processMulti(queue: FrameQueue) {
                return
            }

            override fun postProcess(data: ByteArray): ByteArray {
                if (data.size <= 2) { //nothing to post process
                    return ByteArray(0)
                }

                val msgType = data[1]

                // Frames of type 1 or 2, and every frame while the handshake is pending, go out as
                // built. Otherwise proto 5 or 6 picks the JNILib routine, and any other proto
                // yields an empty frame.
                if (needsHandshake || msgType == 2.toByte() || msgType == 1.toByte())
                    return data
                if (proto == 5) {
                    return JNILib.oldHandle(data, proxyref)
                } else if (proto == 6) {
                    return JNILib.handle(data, proxyref)
                } else {
                    return ByteArray(0)
                }
            }
        }
    }

    /**
     * Attaches both queue handlers before any traffic can be queued.
     */
    init {
        outBuf.setOnDataAdded(getOutHandler())
        inBuf.setOnDataAdded(getInHandler())
        loginData = Message()
        this.loginInfo = Message()
        boardname = "x86"
    }

    internal fun updateLastReceived() {
        last_received = System.currentTimeMillis()
    }

    fun getAddress(): String {
        return loginInfo.get(NovaInfo.HOST, "").split(":")[0]
    }

    /**
     * A non-blank dispname wins. Otherwise three board-name prefixes map to one fixed name, and
     * any other board name is returned as is.
     */
    fun getMarketingName(): String {
        if (!dispname.isBlank())
            return dispname
        if (boardname.startsWith("S53UG") || boardname.startsWith("D53G") || boardname.startsWith(
                        "RBD53G"))
            return "Chateau"
        return boardname
    }

    /**
     * Merges into the existing loginInfo rather than replacing it. Message.secure is reset to 1,
     * and because it lives on Message it is shared by every connection.
     */
    protected fun setup(loginInfo: Message, notifier: MtNotifier) {
        this.notifier = notifier
        this.loginInfo.merge(loginInfo)
        Message.secure = 1
    }

    /**
     * Sends the command and waits up to [timeout] ms for its reply.
     *
     * @return the reply, or an empty message if none arrived in time
     */
    fun sendMessage(command: Message, timeout: Long = 3000): Message {
        // Blocks the caller, polling every 20 ms until the callback stores a reply or the deadline
        // passes, so a 3000 ms timeout means about 150 polls. On timeout the handler is removed,
        // so a late reply is not delivered to it.
        val secs = System.currentTimeMillis() + timeout
        var rsp: Message? = null;
        val handler = MessageHandler(command, { r -> rsp = r })
        //no wait
        if (!command.replyExp()) {
            sendMessage(command, null)
            return Message()
        }
        sendMessage(handler)
        // rsp is written by the inbound thread through the handler lambda.
        while (System.currentTimeMillis() < secs && rsp == null) {
            try {
                Thread.sleep(20)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        if (rsp != null)
            return rsp!!
        handlers.remove(handler)
        return Message()
    }

    /**
     * Registers the handler before sending so that a fast reply finds it. With proto 1 and a relay
     * set, the destination path gets 2 and the relay id prefixed, so [13,4] with relay 7 becomes
     * [2,7,13,4].
     */
    fun sendMessage(handler: MessageHandler) {
        val msg = handler.message
        if (msg.replyExp()) {
            handlers.add(handler)
        }
        if(relayId != -1 && proto == 1) {
            msg.setPath(intArrayOf(0x2, relayId, *msg.get(Nova.SYS_TO, IntArray(0))))
        }
        // Every sendMessage overload adds this trace field before building the message.
        msg.addField(Nova.SYS_TRACE, arrayOf(TRACE_TAG))
        val msgBytes = msg.buildMessage()
        sendCmd(msgBytes)
        updateLastSent()
    }

    /**
     * A null callback makes this fire-and-forget, even when the message expects a reply.
     */
    fun sendMessage(msg: Message, onReceived: MessageHandler.OnMessageReceived?) {
        if (onReceived != null && msg.replyExp()) {
            handlers.add(MessageHandler(msg, onReceived))
        }

        msg.addField(Nova.SYS_TRACE, arrayOf(TRACE_TAG))
        val msgBytes = msg.buildMessage()
        sendCmd(msgBytes)
        updateLastSent()
    }


    /**
     * Wraps the Kotlin lambda in OnMessageReceived. Unlike the nullable overload, it does not
     * rewrite a relay path.
     */
    fun sendMessage(msg: Message, onReceived: (Message) -> Unit) {
        if (msg.replyExp()) {
            handlers.add(MessageHandler(msg, MessageHandler.OnMessageReceived { onReceived(it) }))
        }
        msg.addField(Nova.SYS_TRACE, arrayOf(TRACE_TAG))
        val msgBytes = msg.buildMessage()
        sendCmd(msgBytes)
        updateLastSent()
    }

    private fun updateLastSent() {
        last_sent = System.currentTimeMillis()
        checkTimeout()
    }

    /**
     * Does nothing until both timestamps are set and timeout_enabled is true. If the last receive
     * trails the last send by more than TIMEOUT, a thread sleeps TIMEOUT and then disconnects if
     * nothing has arrived since. For example, received at 1000 and sent at 7000 gives 1000+5000 <
     * 7000, so the check fires.
     */
    private fun checkTimeout() {
        if (last_sent == 0L || last_received == 0L)
            return
        val con = this
        if (timeout_enabled && last_received + TIMEOUT < last_sent) {
            Thread(Runnable {
                try {
                    Thread.sleep(TIMEOUT)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                if (last_received + TIMEOUT < last_sent) {
                    con.notifier!!.disconnect("Connection timed out")
                }
            }).start()
        }
    }

    internal fun sendCmd(command: ByteArray) {
        if (command.size == 6)
            Log.wtf("con", "sendCmd: " + command.size)
        // Only queues the bytes. outBuf's postProcess applies the protocol transform.
        outBuf.addB(command)
    }

    /**
     * Blocks up to 3000 ms for the next inbound frame.
     */
    val data: ByteArray
        get() = getData(3000)

    /**
     * Returns an empty array if the wait is interrupted. The handshake code treats an empty result
     * as no reply.
     */
    fun getData(time: Int): ByteArray {
        try {
            return inBuf.pollB(time.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            return ByteArray(0)
        }

    }

    /**
     * Stamps the new handler with the current relay id. At most one existing handler for which
     * pathMatches() is true is dropped before the new one is added.
     */
    fun addPathHandler(mh: MessagePathHandler) {
        mh.setRelayId(getRelayId())
        for (h in pathHandlers) {
            if (h.pathMatches()) {
                pathHandlers.remove(h)
                break
            }
        }
        pathHandlers.add(mh)
    }

    fun removePathHandler(mh: MessagePathHandler) {
        pathHandlers.remove(mh)
    }

    /**
     * Only proto 5 does work here: on success Message.secure becomes 5 and needsHandshake clears,
     * and on failure the error is shown and the connection closed. Other protocols only set the
     * flags.
     */
    fun prepareLogin() {
        isConnecting = true
        Message.secure = 1
        if (proto == 5) { //old KEX
            if (!secureInit()) {
                showError("Failed to establish secure connection")
                disconnect()
                return
            }
            Message.secure = proto
            needsHandshake = false
        }
    }

    /**
     * Seeds oldInit with a random int, sends the initial login frame, then inspects up to five
     * received frames of up to 3 s each. The first 250-byte frame is handed to oldDoHandshaking,
     * and the result is decided by oldIsConnected being nonzero.
     */
    private fun secureInit(): Boolean {
        val rand = Random()
        proxyref = JNILib.oldInit(rand.nextInt())
        var buf = JNILib.oldJniLogin(proxyref)
        sendCmd(buf!!)

        var d = this.data

        loop@ for (i in 0..4) {
            if(d != null && d.size == 250) {
                JNILib.oldDoHandshaking(d, proxyref)
                break@loop
            }
            d = this.data
        }

        if (JNILib.oldIsConnected(proxyref) != 0) {
            return true
        }

        return false
    }

    /**
     * Calls the subclass disconnect first, then resets the shared state. needsHandshake returns to
     * true, so frames queued later leave unprocessed.
     */
    open fun close() {
        Log.i("Connection", "Connection closed")
        disconnect()
        needsHandshake = true
        isConnecting = false
        isAborted = true
        proto = -1
        last_sent = 0
        last_received = 0
        handlers.clear()
        pathHandlers.clear()
        proxyref = -1
        inBuf.clear()
        outBuf.clear()
    }

    fun isAborted(): Boolean {
        return isAborted
    }

    open fun isConnected(): Boolean {
        return isConnected
    }

    protected open fun setConnected(isConnected: Boolean) {
        this.isConnected = isConnected
    }

    abstract fun setupConnection(context: Context, addr: String, port: Int): Boolean
    abstract fun disconnect()

    /**
     * Registers reply handlers and passes each built message through the out handler's preProcess,
     * then queues the merged bytes once with addRaw. Unlike sendMessage, it adds no trace field
     * and does no relay rewrite.
     */
    fun sendMultiple(messages: ArrayList<MessageHandler>) {
        var buff = ByteArray(0)
        for (handler in messages) {
            val msg = handler.message
            if (msg.replyExp()) {
                handlers.add(handler)
                updateLastSent()
            }
            val txd = outBuf.onDataAdded.preProcess(msg.buildMessageAlt(false, true))
            buff = MtUtils.merge(buff, txd)
        }
        outBuf.addRaw(buff)
    }

    /**
     * Copies the paths before clearing, then sends a 0xfe0013 message to each one without a reply
     * handler.
     */
    fun clearPathHandlers() {
        val list = ArrayList<IntArray>()
        for (item in pathHandlers) {
            list.add(item.path)
        }

        pathHandlers.clear()

        for (item in list) {
            sendMessage(Message(false, 0xfe0013, item), null)
        }
    }

    /**
     * For protocols 6 and 5 the id goes to native state, and for 1 to the local field. Any other
     * proto, such as -1 after close, stores nothing.
     */
    fun setRelayId(id: Int) {
        val prot = proto.toByte()
        if (prot == 6.toByte()) {
            JNILib.setRelayID(id, proxyref)
        } else if (prot == 5.toByte()) {
            JNILib.oldSetRelayID(id, proxyref)
        } else if (prot == 1.toByte()) {
            this.relayId = id
        }
    }

    /**
     * Any proto other than 5 or 6 returns the local field, which is -1 until set.
     */
    fun getRelayId(): Int {
        val prot = proto.toByte()
        if (prot == 6.toByte()) {
            return JNILib.getRelayID(proxyref)
        } else if (prot == 5.toByte()) {
            return JNILib.oldGetRelayID(proxyref)
        } else {
            return this.relayId
        }
    }

    /**
     * Runs on the thread started by login because it blocks on frames. Unless romonMode is set, it
     * sets proto 6, adds "+r" to the user name when connectingToRomon, and runs the key exchange.
     * Clearing connecting afterwards releases the thread waiting in onRomonConnect.
     */
    private fun doLogin() {
        connected_at = System.currentTimeMillis()
        isConnecting = true
        Message.secure = 6
        loginTimer = null

        if (!romonMode) {
            var userName = loginInfo.get(NovaUserman.USER_NAME, "")
            val password = loginInfo.get(NovaUserman.USER_PASSWORD, "")
            oldProxy = false
            proto = 6
            if (connectingToRomon) {
                userName += "+r"
            }
            startKeyExchange(userName, password)
        }

        connecting = false

        val con = this
        // The challenge is sent only from inside the identity reply, so version and identity are
        // set before onLogin runs.
        val challengeMsg = Message(true, 7, userPath)
        sendMessage(
                Message(0xfe000d, intArrayOf(0x18, NovaSystem.syst.ID_IDENT)),
                { r ->
                    con.rosVersion = RosVersion(r.get(NovaSystem.syst.VERSION, "0.0.0"))
                    con.identity = r.get(NovaSystem.syst.IDENT, "MikroTik")
                    con.sendMessage(challengeMsg, { rsp -> con.onLogin(rsp) })
                }
        )
    }

    /**
     * Error replies end the connection. Otherwise the reply is merged into loginInfo, and the flow
     * continues to the RoMON check, to a nested RoMON host, to loadJgms when LOAD_JGMS is true
     * (the default), or to an identity query that reports onConnected. The display-name query is
     * sent in all but the error and RoMON-check paths.
     */
    fun onLogin(m: Message) {
        if (m.hasErrors()) {
            showError("wrong username or password")
            disconnect()
            return
        }
        loginInfo.merge(m)
        boardname = m.get(NovaUserman.USER_BOARDNAME, boardname)

        if (connectingToRomon) {
            val con = this
            sendMessage(
                    Message(true, 0x9, romonCfgPath),
                    { con.onRomonReply(it) }
            )
            return
        }

        if (loginInfo.has(NovaInfo.JGMS)) {
            Log.w("JGJGJGJG", "HAS JGMS")
            start()
        }

        val r = loginInfo.get(NovaInfo.ROMON, Message())

        if (!r.findField(NovaInfo.HOST).isEmpty) {
            // LOAD_JGMS is read before loginInfo is replaced, so the outer value carries over when
            // the nested message lacks it.
            val load = loginInfo.get(NovaInfo.LOAD_JGMS, true)
            loginInfo = r
            if (!loginInfo.has(NovaInfo.LOAD_JGMS)) {
                loginInfo.addField(NovaInfo.LOAD_JGMS, load)
            }
            onRomonConnect()
        } else if (loginInfo.get(NovaInfo.LOAD_JGMS, true)) {
            notifier?.setStatus("Downloading descriptors...")
            loadJgms()
        } else {
            val con = this
            sendMessage(
                    Message(true, 0xfe000d,
                            intArrayOf(0x18, NovaSystem.syst.ID_IDENT)),
                    { rsp ->
                        loginData.merge(rsp)
                        notifier?.onConnected(con)
                        notifier?.setStatus("Connected")
                    }
            )
        }
        val con = this
        sendMessage(
                Message(
                        true,
                        0xfe000d,
                        intArrayOf(0x18, NovaSystem.syst.ID_SYSINFO)),
                { e -> con.dispname = e.get(NovaSystem.syst.DISPLAY_NAME, "")}
        )
    }

    /**
     * Code 0xfe0009 retries the config read with cmd 0xfe000d, handled by onOldRomonReply. Code
     * 0xfe0006 and every other error end the connection with different messages.
     */
    private fun onRomonReply(m: Message) {
        var code = m.errorNo
        if (m.hasErrors()) {

            if (code == 0xfe0009) {
                val con = this
                sendMessage(Message(true, 0xfe000d, romonCfgPath),
                        { con.onOldRomonReply(it) })
                return
            } else if (code == 0xfe0006) {
                showError("RoMON is not enabled on the router")
            } else {
                showError("router does not support RoMON")
            }
            disconnect()
            return
        }
        romonConnected()
    }

    /**
     * Setting romonMode makes the next doLogin skip the key exchange.
     */
    private fun romonConnected() {
        romonMode = true
        connectingToRomon = false

        if (connectToNextOne) {
            connectToNextOne = false
            connect(null)
        }
    }

    /**
     * Returns false only for a bad address or a missing context. A failed setupConnection still
     * returns true and is reported through onConnected.
     */
    fun connect(context: Context?): Boolean {

        isAborted = false
        connecting = true
        val addr = loginInfo.get(NovaInfo.HOST, "")
        val addrData = parseAddress(addr)
        if (!addrData.first) { /// check for success
            showError("invalid address - $addr")
            return false
        }

        notifier?.setStatus("Connecting to $addr...")
        if (context != null) {
            onConnected(this.setupConnection(context, addrData.second, addrData.third))
        } else {
            showError("Failed to create socket. Missing context.")
            return false
        }

        return true
    }

    /**
     * The host must be a MAC address. The mproxy request (cmd 2001) carries the MAC bytes, a
     * secure flag and the stored credentials, and its reply goes to onRomonConnectReply.
     */
    fun connectToRomon(): Boolean {
        val addr = loginInfo.get(NovaInfo.HOST, "")
        val addrData = parseAddress(addr)

        if (!addrData.first) { /// check for success
            showError("invalid address - $addr")
            return false
        }

        if (!MtUtils.isMac(addrData.second)) {
            showError("bad RoMON address: ${addrData.second}")
            disconnect()
            return false
        }


        val username = loginInfo.get(NovaUserman.USER_NAME, "")
        val password = loginInfo.get(NovaUserman.USER_PASSWORD, "")

        val mproxyMsg = Message(true, 2001, mproxyPath)
        mproxyMsg.insert(NovaMproxy.MACADDR, MtUtils.addressToBytes(addrData.second))
        mproxyMsg.insert(NovaMproxy.SECURE, true)
        mproxyMsg.insert(NovaMproxy.USERNAME, username)
        mproxyMsg.insert(NovaMproxy.PASSWORD, password)
        val con = this
        sendMessage(mproxyMsg,
                { con.onRomonConnectReply(it) })

        return true
    }

    fun onRomonConnectReply(m: Message) {
        showError("set relay ...")

        if (m.hasErrors()) {
            val code = m.errorNo
            if (code == 0xfe0009)
                showError("wrong username or password")
            else
                showError("could not start comon connection")
            disconnect()
            return
        }

        // The reply's stdId becomes the relay id, which for proto 5 or 6 goes into native state.
        val relayId = m.stdId
        setRelayId(relayId)
        showError("set relay $relayId")

        // A secure reply goes straight to the cmd 7 login. Otherwise the cmd 4 challenge exchange
        // runs first.
        if (m.get(NovaMproxy.SECURE, false)) {
            val con = this
            sendMessage(Message(true, 7, userPath),
                    { con.onLogin(it) })
        } else {
            val con = this
            sendMessage(Message(true, 4, userPath),
                    { con.onChallengeReply(it) })
        }
    }

    /**
     * The background thread spins until doLogin clears connecting, then opens the relay.
     */
    fun onRomonConnect() {
        val con = this
        Thread(Runnable {
            while (con.connecting);
            con.connectToRomon()
        }).start()
    }

    /**
     * Both failure branches disconnect, but only a connection that was not aborted shows an error.
     */
    private fun onConnected(status: Boolean) {
        if (!status) {
            if (isAborted()) {
                disconnect()
                return
            } else {
                showError("Could not connect to " + loginInfo.get(NovaInfo.HOST, "?"))
                disconnect()
                return
            }
        }

        login()
    }

    private fun login() {
        val con = this
        Thread(Runnable { con.doLogin() })
                .start()
    }

    /**
     * A successful reply must also report CFG_ENABLED as true before romonConnected runs.
     */
    private fun onOldRomonReply(m: Message) {
        if (m.hasErrors()) {

            showError("router does not support RoMON")
            disconnect()
            return
        }

        if (!m.get(NovaRomon.CFG_ENABLED, false)) {
            showError("RoMON is not enabled on the router")
            disconnect()
            return
        }

        romonConnected()
    }

    private fun start() {
        notifier?.setStatus("")
        loginInfo.printFieldIds("LOGINOK")
    }

    /**
     * Creates the native proxy, sends the first key-exchange frame and waits up to 3 s for an
     * answer, which is queued back out unprocessed while needsHandshake is still true. No answer
     * marks the exchange unsupported, which makes onKEX fall back to proto 5.
     */
    private fun startKeyExchange(userName: String, password: String) {
        var keyexInstance: ByteArray

        proxyref = JNILib.createProxy()
        keyexInstance = JNILib.startKeyExchange(userName, password, proxyref)

        this.sendCmd(keyexInstance)

        val rsp = this.getData(3000)
        if (rsp == null || rsp.size == 0) {
            onKEX(LoginEvent.Builder().setUnsupported().build())
            return
        }
        this.sendCmd(rsp)

        // Polls the native state up to 200 times at 50 ms, about 10 s. A good state clears
        // needsHandshake, and a bad state stops the polling early.
        for (x in 0..199) {
            try {

                if (JNILib.proxyStateGood(proxyref)) {
                    needsHandshake = false
                    break
                } else if (JNILib.proxyStateBad(proxyref)) {
                    isConnecting = false
                    break
                }
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        // Still needing the handshake here means a bad state or the limit reached, and this is
        // reported as a non-unsupported failure.
        if (needsHandshake) {
            isConnecting = false
            onKEX(LoginEvent.Builder().setError(
                    "Connection failed (" + ErrorCodes.CONNECTION_HANDSHAKE_FAILED + ")"
            ).build())
            return
        }

        Message.secure = 6
    }

    /**
     * Success returns true. A failure that is not unsupported is reported as bad credentials and
     * disconnects. An unsupported one switches to proto 5, runs prepareLogin and, if the handshake
     * succeeded, starts the cmd 4 challenge.
     */
    private fun onKEX(e: LoginEvent): Boolean {

        if (!e.isSuccess) {
            Log.e("Connection", "KEX failed")

            if (!e.unsupported) {
                showError("Wrong username or password")
                disconnect()
                return false
            }

            proto = 5
            oldProxy = true
            startSecureProxy()
            if (needsHandshake) // the secure connection failed, and prepareLogin has shown it
                return false

            val con = this
            sendMessage(Message(true, 0x04, userPath),
                    { rsp -> con.onChallengeReply(rsp) })
        }
        return true
    }

    private fun onChallengeReply(m: Message) {

        // A missing challenge defaults to an empty array, which is treated the same as an error
        // reply.
        val challenge = m.get(NovaUserman.USER_CHALLENGE, ByteArray(0))

        if (m.hasErrors() || challenge.size == 0) {
            showError("could not start authentication")
            disconnect()
            return
        }

        val msg = Message.login_message(
                challenge,
                loginInfo.get(NovaUserman.USER_NAME, ""),
                loginInfo.get(NovaUserman.USER_PASSWORD, "")
        )

        // RoMON logins add connection type 0xA to the login message.
        if (connectingToRomon)
            msg.insert(NovaUserman.USER_CONN_TYPE, 0xA)

        val con = this
        sendMessage(msg, { rsp -> con.onLogin(rsp) })
    }

    private fun startSecureProxy() {
        this.prepareLogin()
    }


    /**
     * isSuccess needs no unsupported flag, credentials true and an empty error. For example,
     * setError("x") gives a failure with unsupported false, which onKEX reports as bad
     * credentials.
     */
    private class LoginEvent {
        var unsupported = false
        var error = ""
        var credentials = true
        val isSuccess: Boolean
            get() = !unsupported && credentials && error.length == 0

        class Builder {
            val evt = LoginEvent()
            fun setUnsupported(): Builder {
                evt.unsupported = true
                return this
            }

            fun setError(err: String): Builder {
                evt.error = err
                return this
            }

            fun build(): LoginEvent {
                return evt
            }

        }
    }


    fun showError(err: String) {
        Log.e("Connection", err)
        notifier?.showError(err)
    }

    /**
     * Returns success, address and port. A MAC is returned unchanged with port 0, and a blank host
     * fails. Otherwise isSn hosts get DNS_DOMAIN appended, and the result is lowercased with
     * TCP_PROXY_PORT as the default port.
     */
    fun parseAddress(host: String): Triple<Boolean, String, Int> {
        var addr = host

        if (MtUtils.isMac(host)) { // MAC address
            return Triple(true, host, 0)
        }

        if (!host.isBlank()) {
            Log.i("Connecting", "Secure mode, TCP")

            if (MtUtils.isSn(host)) {
                addr = "$host.$DNS_DOMAIN"
            }
            addr = addr.lowercase(Locale.getDefault())

            var port = TCP_PROXY_PORT
            // The IPv6 test drops brackets, everything after "]" and any "%" zone suffix. For
            // "[fe80::1]:8300" it tests "fe80::1", and the split below yields address "fe80::1"
            // and port 8300.
            if (MtUtils.isIPv6(addr.replace("[", "").replace(Regex("\\].*"), "").replace(Regex("%.*"), ""))) { //get address part

                val addrSplit = addr.split(Regex("\\]:"))

                if (addrSplit.size > 1 && MtUtils.isNumeric(addrSplit[1])) {
                    addr = addrSplit[0].replace("[", "").replace("]", "")
                    port = Integer.parseInt(addrSplit[1])
                }

            } else {

                val addrSplit = addr.split(":")

                if (addrSplit.size > 1 && MtUtils.isNumeric(addrSplit[1])) {
                    addr = addrSplit[0]
                    port = Integer.parseInt(addrSplit[1])
                }
            }

            return Triple(true, addr, port)
        }

        return Triple(false, host, 0)
    }


    abstract val bytesReceived: Long

    abstract val bytesSent: Long

    fun getLoginData(nv: Nova.string_id, fallback: String): String {
        return loginData.get(nv, fallback)
    }

    fun getPermissions(): Int {
        return loginInfo.get(NovaUserman.USER_POLICY, 0)
    }

    fun updateLoginData(nv: Nova.string_id, value: String) {
        loginData.addField(nv, value)
    }

    /**
     * Requests the package list. A package whose name contains the checked substring wins
     * outright, and otherwise the largest BUILD value is used. On an error reply, or when no
     * package gives a positive value, onSuccess is never called.
     */
    fun getBuildTime(onSuccess: () -> Unit) {
        sendMessage(
                Message(true, 0xfe0004, pkgPath),
                {
                    if(it.hasErrors())
                        return@sendMessage
                    val packages = it.stdObjects

                    var time = 0
                    for (p in packages) {
                        val t = p.get(NovaPacman.BUILD, 0)
                        val name = p.get(NovaPacman.NAME, "unknown")
                        if (name.contains("routeros")) {
                            time = t
                            break
                        } else if (t > time) {//latest package
                            time = t
                        }
                    }

                    // buildTime is assigned before onSuccess runs, so onSuccess sees the new value.
                    if (time > 0) {
                        buildTime = time
                        onSuccess()
                    }
                }
        )
    }


    interface OnTransfer {
        fun onCompleted()
        fun setProgress(progress: Int)
        fun started()
        fun setTotalBytes(size: Int)
        fun isInterrupted(): Boolean
    }

    fun onTimeout() {
        notifier?.onTimeout()
    }

    fun outBufSize(): Int {
        return outBuf.size
    }

    private fun loadJgms() {
    }

    /**
     * Callbacks into the surrounding app. notifier can be null until setup runs, so most calls use
     * safe calls.
     */
    interface MtNotifier {
        fun disconnect(reason: String)
        fun disconnect(reasonid: Int)
        fun showError(err: String)
        fun setStatus(status: String)
        fun onTimeout()
        fun setDevStatus(status: String)
        fun onConnected(connection: Connection)
        fun onNewConfig(m: Message)
    }

    /**
     * Tests bit 0x80 of USER_POLICY, so a policy of 0x81 gives true and 0x01 gives false.
     */
    fun canWrite(): Boolean {
        return (getPermissions() and 0x80) != 0
    }


    companion object {
        const val TCP_PROXY_PORT = 8291
        val DNS_DOMAIN = "sn.mynetname.net"
        val TRACE_TAG = "mikrotik-bth-app-0.43(android)"
        internal val CHUNK_SIZE = 0x7fff
        private val TIMEOUT = 5000L


        //Message paths
        val userPath = intArrayOf(13, 4)
        val romonCfgPath = intArrayOf(127, 2)
        val mproxyPath = intArrayOf(2)
        val pkgPath = intArrayOf(0x18, NovaSystem.syst.ID_PACKAGES)
        val upgradePath = intArrayOf(0x18, NovaSystem.syst.ID_UPGRADE)

        /**
         * Picks the transport from the host field: a MAC address gets MacConnection and anything
         * else TcpConnection, both built with the same loginInfo and notifier.
         */
        fun create(loginInfo: Message, notifier: MtNotifier): Connection {
            val host = loginInfo.get(NovaInfo.HOST, "")
            return if (MtUtils.isMac(host))
                MacConnection(loginInfo, notifier)
            else
                TcpConnection(loginInfo, notifier)
        }
    }

}
