/*
 * When the peer list poller has loaded all items, copies them in order into an array and replaces
 * the fragment's msgPeers with a new message holding them under STD_OBJS.
 */
package com.garlevan.android.freevpn.tunnels

import com.garlevan.android.freevpn.api.helpers.ItemListPoller
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import java.util.LinkedList

class PeersLoadListener(val fragment: WinboxTunnelFragment) : ItemListPoller.OnLoadListener {
    override fun onAllLoaded(stdObjs: LinkedList<Message>) {
        val msgs = arrayOfNulls<Message>(stdObjs.size)
        stdObjs.toArray(msgs)
        fragment.msgPeers = Message().addField(Nova.STD_OBJS, msgs)

    }
}
