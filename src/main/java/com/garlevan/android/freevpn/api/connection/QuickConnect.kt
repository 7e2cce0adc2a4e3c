/*
 * Opens a connection with the given credentials and host, then blocks the calling thread until the
 * notifier reports an outcome. Connection.create gets a login message built from the user,
 * password and address. Its callbacks move a shared status value away from zero, and connect spins
 * on that value. It returns the connection on success or failure alike.
 */
package com.garlevan.android.freevpn.api.connection

import android.content.Context
import android.util.Log
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaInfo
import com.garlevan.android.freevpn.api.nova.NovaUserman
import java.util.concurrent.atomic.AtomicInteger

object QuickConnect {
    fun connect(
        context: Context?,
        addr: String,
        user: String,
        password: String,
        proto: Byte = 6,
    ): Connection {
        val m = Message().addField(NovaUserman.USER_NAME, user)
            .addField(NovaUserman.USER_PASSWORD, password)
            .addField(NovaInfo.HOST, addr)
            .addField(NovaInfo.LOAD_JGMS, false)

        // 0 pending, 1 connected, -1 error or disconnect, -2 timeout; only the callbacks below
        // change it, on other threads, so the wait below reads it atomically.
        val status = AtomicInteger(0)
        val connection = Connection.create(m, object : Connection.MtNotifier {
            override fun onConnected(connection: Connection) {
                status.set(1)
            }

            override fun disconnect(reason: String) {
                Log.e("Quickconn", "Disconnect: $reason")
                status.set(-1)
            }

            override fun disconnect(reasonid: Int) {
                Log.e("Quickconn", "Disconnect: $reasonid")
                status.set(-1)
            }

            override fun setStatus(status: String) {
                Log.e("Quickconn", "Status: $status")
            }

            override fun setDevStatus(status: String) {
                Log.e("Quickconn", "DevStatus: $status")
            }

            override fun showError(err: String) {
                Log.e("Quickconn", "ERR: $err")
                status.set(-1)
            }

            override fun onTimeout() {
                Log.e("Quickconn", "Timeout")
                status.set(-2)
            }

            override fun onNewConfig(m: Message) {
            }
        })
        connection.connect(context)
        // wait until the connection is established or fails
        while (status.get() == 0) {
        }
        return connection
    }
}
