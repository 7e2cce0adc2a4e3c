// Stand-in for the router's neighbour discovery (a device, not rebuilt here), part of the stand-in
// router (RouterStandIn.kt, which starts and stops it). It listens on UDP 5678 at the router's bind
// address and answers each probe (a packet of 4 bytes or fewer) with the router's identity, version,
// board and software id (the settings identity, version, board and software-id), as a 4-byte header
// and then entries of 2-byte type, 2-byte length and the value. As a router broadcasts its answer,
// the answer goes to port 5678 of the bind address's x.x.x.255 (255.255.255.255 when bound to all
// addresses), where the app listens.
package router

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

object Discovery {
    const val PORT = 5678

    // Entry types, as the app's model/Routerboard reads them.
    const val TAG_IDENTITY = 5
    const val TAG_VERSION = 7
    const val TAG_SOFTWAREID = 11
    const val TAG_BOARDNAME = 12

    private val sockets = ConcurrentHashMap<RouterStandIn, DatagramSocket>()

    fun start(router: RouterStandIn) {
        val settings = router.settings
        val bind = InetAddress.getByName(settings.bind)
        // The app's own socket on this port shares it, as on a router's network.
        val socket = DatagramSocket(null)
        socket.reuseAddress = true
        socket.broadcast = true
        socket.bind(InetSocketAddress(bind, PORT))
        sockets[router] = socket
        val to = if (bind.isAnyLocalAddress) InetAddress.getByName("255.255.255.255")
            else InetAddress.getByAddress(bind.address.also { it[it.size - 1] = 255.toByte() })
        thread(isDaemon = true, name = "router-discovery") {
            val buffer = ByteArray(1500)
            while (!socket.isClosed) {
                val probe = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(probe)
                } catch (e: IOException) {
                    break
                }
                if (probe.length > 4) continue // another router's answer
                val answer = answer(settings)
                try {
                    socket.send(DatagramPacket(answer, answer.size, to, PORT))
                } catch (e: IOException) {
                    System.err.println("router: discovery answer not sent: $e")
                }
            }
        }
    }

    fun stop(router: RouterStandIn) {
        sockets.remove(router)?.close()
    }

    private fun answer(settings: RouterStandIn.Settings): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(ByteArray(4))
        for ((type, value) in listOf(TAG_IDENTITY to settings.identity, TAG_VERSION to settings.version,
                TAG_BOARDNAME to settings.board, TAG_SOFTWAREID to settings.softwareId)) {
            val bytes = value.toByteArray()
            out.write(byteArrayOf((type shr 8).toByte(), type.toByte(), (bytes.size shr 8).toByte(), bytes.size.toByte()))
            out.write(bytes)
        }
        return out.toByteArray()
    }
}
