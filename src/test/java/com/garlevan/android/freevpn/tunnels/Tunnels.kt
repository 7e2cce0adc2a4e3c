package com.garlevan.android.freevpn.tunnels

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.database.AppDatabase
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.wireguard.crypto.KeyPair
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** What the tunnel tests share: tunnels to hold, the list's rows, Room's rows, the VPN consent. */
object Tunnels {
    /** A tunnel whose peer is this machine; `keys` holds its interface key pair. */
    fun config(name: String, keys: KeyPair = KeyPair()) = TunnelConfig(0, name, "",
        keys.privateKey.toBase64(), keys.publicKey.toBase64(), "10.0.0.2/32", "10.0.0.1",
        KeyPair().publicKey.toBase64(), "", "127.0.0.1", "", 13231, "0.0.0.0/0")

    /** Stores a tunnel through the app's manager, off the main thread as the app does. */
    fun add(tc: TunnelConfig): TunnelConfig {
        offMain { VPNApplication.tunnelManager.add(tc) }
        return tc
    }

    /** The tunnels Room holds, read from the app's database file. */
    fun stored(): List<TunnelConfig> = offMain {
        val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java, "tunnels").build()
        try { db.tunnelsDao().getAll() } finally { db.close() }
    }

    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    /** The list row that shows the tunnel named `name`. */
    fun row(activity: Activity, name: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tunnelNameText).text == name }
    }

    fun names(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tunnelNameText).text.toString() }
    }

    /** Connects the named tunnel with its row's button, answering Android's VPN consent once. */
    fun connect(activity: MainActivity, name: String) {
        row(activity, name).findViewById<View>(R.id.background).performClick()
        StartApp.settle(2)
        row(activity, name).findViewById<View>(R.id.tunnelConnectButton).performClick()
        StartApp.settle(2)
        val consent = shadowOf(activity).nextStartedActivityForResult
        if (consent != null) {
            // The user allows the VPN: the system answers RESULT_OK and prepare() is null from now.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
            row(activity, name).findViewById<View>(R.id.tunnelConnectButton).performClick()
        }
        StartApp.settle()
    }
}
