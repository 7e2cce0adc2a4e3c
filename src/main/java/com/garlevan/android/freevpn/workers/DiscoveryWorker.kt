/*
 * Finds devices on the local network by sending small UDP probes and listening for replies for up
 * to 15 seconds. start stores a callback and enqueues a one-off WorkManager job. doWork builds the
 * probe list, launches a coroutine that keeps resending the probes, and reads replies on the
 * worker thread. The shared running flag links the two loops: the deadline, a send or receive
 * error, a callback returning true or onStopped ends both. A second run started while one is
 * active fails at once.
 */
package com.garlevan.android.freevpn.workers

import android.content.Context
import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.model.Routerboard
import com.garlevan.android.freevpn.utils.MTLog
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DiscoveryWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        const val DISCOVERY_PORT = 5678
        internal var running = false
        /**
         * This callback is set by start, and returning true ends discovery. The default accepts
         * nothing.
         */
        private var onDiscovered: (Routerboard) -> Boolean = { false }

        /**
         * The stored callback applies to every later run, and also to one already running, since
         * doWork reads it on each new reply.
         */
        fun start(cb: (Routerboard) -> Boolean) {
            onDiscovered = cb
            val work = OneTimeWorkRequest.Builder(DiscoveryWorker::class.java).build()
            WorkManager.getInstance(VPNApplication.get()).enqueue(work)
        }
    }
    /**
     * Clearing the flag makes both loops exit at their next check.
     */
    override fun onStopped() {
        running = false
        super.onStopped()
    }

    override fun doWork(): Result {
        if (running) {
            MTLog.w("DiscoveryWorker", "Already running.")
            return Result.failure()
        }
        MTLog.d("DiscoveryWorker", "Starting discovery")
        // These are software IDs already passed to the callback, so each device is reported at
        // most once per run.
        val seenIds = mutableListOf<String>()

        val savedDebug = mutableListOf<String>()
        val receiveSocket: MulticastSocket
        val sendSocket: MulticastSocket
        // Replies arrive on the fixed port, while probes leave from a port the system picks.
        receiveSocket = MulticastSocket(DISCOVERY_PORT)
        sendSocket = MulticastSocket()
        receiveSocket.broadcast = true
        sendSocket.broadcast = true

        // The system property discovery.address points the probe elsewhere (e.g. at this machine)
        val messages = mutableListOf(DatagramPacket(byteArrayOf(0, 0, 0, 0), 4,
            InetAddress.getByName(System.getProperty("discovery.address", "255.255.255.255")), DISCOVERY_PORT))

        val networks = NetworkInterface.getNetworkInterfaces()
        // Only interfaces whose name contains wlan are used. When there are several, both sockets
        // end up bound to the last one.
        for (nw in networks) {
            if (nw.name.contains("wlan")) {
                receiveSocket.networkInterface = nw
                sendSocket.networkInterface = nw

                // Also send to the subnet broadcast address of every IPv4 address on the interface
                nw.inetAddresses.toList().forEach {
                    val i = (it.hostAddress ?: "")
                    if (i.matches((Regex("(([01]?\\d\\d?|2[0-4]\\d|25[0-5]).){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])")))) {
                        val addr = i.split(".").toTypedArray()
                        addr[3] = "255"
                        val broadcastIp = InetAddress.getByName(addr.joinToString("."))
                        messages.add(DatagramPacket(byteArrayOf(0, 0, 0, 0), 4,
                            broadcastIp, DISCOVERY_PORT))
                    }
                }
            }
        }


        // Set once the sockets are ready, so a setup that throws leaves no run marked as running.
        running = true
        val tryUntil = System.currentTimeMillis() + 15000
        // Each round sends every probe 100 ms apart, then waits 1.5 s. When the deadline passes or
        // a send fails, running is cleared so the receive loop stops too.
        val sender = GlobalScope.launch{
            try {
                while(running && tryUntil > System.currentTimeMillis()) {
                    Log.w("DiscoveryWorker", "Send discovery")
                    for (m in messages) {
                        sendSocket.send(m)
                        Thread.sleep(100)
                    }
                    Thread.sleep(1500)
                }
            } catch (se : SocketException) {
                Log.w("DiscoveryWorker", "TX Socket died : ${se.message}.")
            } catch (e : IOException) {
                Log.w("DiscoveryWorker", "TX Socket IO Exception: ${e.message}")
            } catch (e : InterruptedException) {
                Log.w("DiscoveryWorker", "TX Socket interrupted: ${e.message}.")
            } finally {
                Log.w("DiscoveryWorker", "TX Ended")
                running = false
            }
        }

        // Replies longer than 160 bytes are cut to the buffer size.
        val buffer = ByteArray(160)
        try {
            while (running && tryUntil > System.currentTimeMillis()) {
                val packet = DatagramPacket(buffer, buffer.size)
                // A wait for a reply also ends at the deadline
                receiveSocket.soTimeout = (tryUntil - System.currentTimeMillis()).toInt().coerceAtLeast(1)
                // If the timeout elapses, receive throws SocketTimeoutException, an IOException,
                // so the deadline ends the loop through the IOException branch below.
                receiveSocket.receive(packet)
                val routerboard = Routerboard(packet)
                // Packets of four bytes or less, which would include any probe that loops back,
                // and packets that aren't from a device are skipped without being recorded.
                if (packet.length <= 4 || !routerboard.isRouterboard) continue
                if (routerboard.softwareid !in seenIds) {
                    MTLog.i("DiscoveryWorker", "Found: ${routerboard.softwareid}")
                    if (onDiscovered(routerboard)) {
                        MTLog.i("DiscoveryWorker", "Matched: ${routerboard.softwareid}");
                        running = false
                    }

                }
                seenIds.add(routerboard.softwareid)
            }
        } catch (se: SocketException) {
            savedDebug.add("RX SocketException")
            Log.w("DiscoveryWorker", "RX Socket died : ${se.message}.")
        } catch (e : IOException) {
            savedDebug.add("RX IOException")
            Log.w("DiscoveryWorker", "RX Socket IO Exception: ${e.message}")
        } catch (e : InterruptedException) {
            savedDebug.add("RX InterruptedException")
            Log.w("DiscoveryWorker", "RX Socket interrupted: ${e.message}.")
        } finally {
            savedDebug.add("RX Ended")
            Log.d("DiscoveryWorker", "RX ended")
            running = false
        }

        // running is already false by this point, so the sender also leaves its loop at its next
        // check.
        sender.cancel()

        // If the sender is still mid-send, closing the socket makes it throw, and its own catch
        // handles that.
        receiveSocket.close()
        sendSocket.close()
        return Result.success()
    }
}
