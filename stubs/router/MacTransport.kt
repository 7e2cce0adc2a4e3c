// Part of the stand-in router (RouterStandIn.kt), which stands in for the router (a device): its
// side of the MAC transport that api/connection/mac/MacIOCommand.java speaks (UDP port 20561,
// which the router answers on the LAN by its MAC address). Packets carry a 22-byte header
// (version, type, source and destination MAC, ports, sequence number); SYN opens a session
// (answered with ACK 0), DATA carries the byte stream of a TCP login at its sequence number and
// is answered with an ACK of the next byte expected. The stand-in listens on macBind (a loopback
// address; the app's "mac.broadcast" setting points there), answers only packets to its own MAC
// and sends its DATA one packet at a time, resending until the app acknowledges it.
package router

import com.garlevan.android.freevpn.utils.MtUtils
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class MacTransport(private val router: RouterStandIn) {
    private val own = MtUtils.addressToBytes(router.settings.mac)
    private val links = ConcurrentHashMap<String, Link>()
    private var sock: DatagramSocket? = null

    /** Listens on macBind:20561; a port already taken leaves the transport off. */
    fun start(): MacTransport {
        try {
            val s = DatagramSocket(null)
            s.reuseAddress = true // the app's socket takes the same port on all addresses
            s.bind(InetSocketAddress(InetAddress.getByName(router.settings.macBind), PORT))
            sock = s
            thread(isDaemon = true, name = "router-mac") { receive(s) }
        } catch (e: IOException) {
            System.err.println("router: MAC transport not started: $e")
        }
        return this
    }

    fun stop() {
        sock?.close()
        links.values.toList().forEach { it.close() }
    }

    private fun receive(s: DatagramSocket) {
        val buf = ByteArray(2048)
        while (!s.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { s.receive(p) } catch (e: IOException) { break }
            if (p.length < HEADER || buf[0] != VERSION) continue
            val dst = buf.copyOfRange(8, 14)
            if (!dst.contentEquals(own)) continue
            val src = buf.copyOfRange(2, 8)
            val sport = u16(buf, 14)
            val dport = u16(buf, 16)
            val seq = ((buf[18].toInt() and 0xFF) shl 24) or ((buf[19].toInt() and 0xFF) shl 16) or
                    ((buf[20].toInt() and 0xFF) shl 8) or (buf[21].toInt() and 0xFF)
            val key = MtUtils.macBytesToHex(src) + "/" + sport
            when (buf[1]) {
                TYPE_SYN -> {
                    links.remove(key)?.close()
                    val link = Link(key, src, sport, dport, p.socketAddress)
                    links[key] = link
                    link.ack()
                    link.session = router.open(link.input, link.output, link)
                }
                TYPE_DATA -> links[key]?.onData(seq, buf.copyOfRange(HEADER, p.length))
                TYPE_ACK -> links[key]?.onAck(seq)
            }
        }
    }

    /** One session with the app: its byte stream in (by sequence number) and out (acknowledged). */
    private inner class Link(
        val key: String, val peer: ByteArray, val peerPort: Int, val ownPort: Int, val to: SocketAddress,
    ) : Closeable {
        private val incoming = LinkedBlockingQueue<ByteArray>()
        private val lock = Object()
        private var rseq = 0   // next byte expected from the app
        private var seq = 0    // next byte sent to the app
        private var acked = 0  // bytes the app has acknowledged
        @Volatile private var closed = false
        var session: RouterStandIn.Session? = null

        /** The app's bytes in order; an empty piece ends the stream. */
        val input = object : InputStream() {
            private var piece = ByteArray(0)
            private var pos = 0

            override fun read(): Int {
                val b = ByteArray(1)
                return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xFF
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                while (pos >= piece.size) {
                    piece = incoming.take()
                    pos = 0
                    if (piece.isEmpty()) { incoming.put(piece); return -1 }
                }
                val n = minOf(len, piece.size - pos)
                System.arraycopy(piece, pos, b, off, n)
                pos += n
                return n
            }
        }

        /** Each write goes out as DATA packets, one at a time, each resent until acknowledged. */
        val output = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                var at = off
                while (at < off + len) {
                    val n = minOf(MAX_DATA, off + len - at)
                    val packet = header(TYPE_DATA, seq) + b.copyOfRange(at, at + n)
                    val end = seq + n
                    synchronized(lock) {
                        var tries = 0
                        while (acked - end < 0) {
                            if (closed || tries++ > RESENDS) throw IOException("no acknowledgement from the app")
                            send(packet)
                            lock.wait(RESEND_MS)
                        }
                    }
                    seq = end
                    at += n
                }
            }
        }

        fun onData(at: Int, data: ByteArray) {
            if (at == rseq && data.isNotEmpty()) {
                rseq += data.size
                incoming.put(data)
            }
            ack()
        }

        fun onAck(n: Int) {
            synchronized(lock) {
                if (n - acked > 0) acked = n
                lock.notifyAll()
            }
        }

        fun ack() = send(header(TYPE_ACK, rseq))

        private fun header(type: Byte, seq: Int): ByteArray {
            val h = ByteArray(HEADER)
            h[0] = VERSION
            h[1] = type
            System.arraycopy(own, 0, h, 2, 6)
            System.arraycopy(peer, 0, h, 8, 6)
            put16(h, 14, ownPort)
            put16(h, 16, peerPort)
            for (i in 0..3) h[18 + i] = (seq shr (24 - 8 * i)).toByte()
            return h
        }

        private fun send(packet: ByteArray) {
            try {
                sock?.send(DatagramPacket(packet, packet.size, to))
            } catch (e: IOException) {
                // the socket was closed: the next wait runs out
            }
        }

        override fun close() {
            if (closed) return
            closed = true
            links.remove(key, this)
            incoming.put(ByteArray(0))
            synchronized(lock) { lock.notifyAll() }
            session?.close()
        }
    }

    companion object {
        const val PORT = 20561
        const val HEADER = 22
        const val MAX_DATA = 1472 - HEADER
        const val VERSION: Byte = 1
        const val TYPE_SYN: Byte = 0
        const val TYPE_DATA: Byte = 1
        const val TYPE_ACK: Byte = 2
        const val RESENDS = 30
        const val RESEND_MS = 500L

        private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

        private fun put16(b: ByteArray, at: Int, v: Int) {
            b[at] = (v shr 8).toByte()
            b[at + 1] = v.toByte()
        }
    }
}
