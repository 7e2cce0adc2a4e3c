/*
 * Picks out the static peers of one interface and re-sends each as a replace-peer command. start
 * loads the peer list through ItemListPoller, keeps in routerBthPeers those whose interface
 * matches and whose dynamic flag is false, and hands them to its callback. doMigrate then sends
 * one replace message per peer over conn, holding back the peer whose public key equals selfKey so
 * that it goes out after all the others.
 */
package com.garlevan.android.freevpn.api.connection

import com.garlevan.android.freevpn.api.helpers.ItemListPoller
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.message.MessageHandler
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.api.nova.NovaNet
import com.garlevan.android.freevpn.api.nova.NovaWireguard
import com.garlevan.android.freevpn.utils.MTLog
import java.util.ArrayList
import java.util.LinkedList

class BthPeerPoller(
    val conn: Connection,
) {
    /**
     * Refilled on each load. start passes this same list to onComplete, so a later load clears
     * what the caller was given.
     */
    val routerBthPeers: LinkedList<Message> = LinkedList()

    /**
     * First step in migration process
     */
    fun start(ifaceId: Int, onComplete: (peers: List<Message>) -> Unit) {
        val poller = ItemListPoller(conn, intArrayOf(20, NovaNet.WIREGUARD_PEERS)).apply {
            setOnLoadListener(object : ItemListPoller.OnLoadListener {
                override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                    MTLog.d(TAG, "${stdObjs.size} peers loaded")
                    routerBthPeers.clear()

                    for (peer in stdObjs) {
                        // A peer that lacks the dynamic field counts as dynamic and is skipped.
                        // One that lacks the interface field gets -1.
                        val dynamic = peer.get(Nova.STD_DYNAMIC, true)
                        val interfaceId: Int = peer.get(NovaWireguard.PEER_WG_INTERFACE, -1)
                        if (interfaceId == ifaceId && !dynamic) {
                            routerBthPeers.add(peer)
                        }
                    }

                    if (routerBthPeers.isNotEmpty()) {
                        MTLog.d(TAG, "${routerBthPeers.size} peers will migrate")
                        onComplete(routerBthPeers)
                    } else {
                        MTLog.d(TAG, "No migration required")
                        onComplete(ArrayList())
                    }
                }
            })
        }
        poller.start()
    }

    fun doMigrate(peers: List<Message>, selfKey: String = "", onComplete: () -> Unit) {
        MTLog.d(TAG, "Linked ${peers.size} peers")

        var msgReplace: MessageHandler? = null
        for (peer in peers) {
            val reply = Message(true, NovaBth.CMD_REPLACE_PEER, intArrayOf(156, NovaBth.ID_USERS))
            val peerId = peer.stdId
            val peerName = peer.get(Nova.STD_DESCR, "")
            val peerKey = peer.get(NovaWireguard.PEER_PUBLIC_KEY, "")
            reply.addField(Nova.STD_NAME, peerName)
            reply.addField(NovaBth.ALLOW_LAN, true)
            reply.addField(NovaBth.PEER_ID, peerId)
            // Reply errors are only logged; they stop neither the loop nor onComplete.
            val msgReplaceTmp = MessageHandler(reply) { msg ->
                if (msg.hasErrors()) {
                    MTLog.e(TAG, "migrate failed $peerName | err: ${msg.error}")
                }
            }
            if (selfKey != peerKey) {
                conn.sendMessage(msgReplaceTmp)
            } else {
                // the peer with our own key is sent last
                msgReplace = msgReplaceTmp
            }
        }

        // onComplete runs right after the last send, before any reply comes back. With selfKey
        // left empty, a peer whose key is also absent is the one held back.
        msgReplace?.let {
            conn.sendMessage(it)
            onComplete()
        } ?: onComplete()
    }

    companion object {
        private const val TAG = "BthPeerMigration"
    }
}
