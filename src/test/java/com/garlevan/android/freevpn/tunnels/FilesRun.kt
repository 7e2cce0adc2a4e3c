package com.garlevan.android.freevpn.tunnels

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.VPNApplication
import com.wireguard.crypto.KeyPair
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import router.FilesApi
import router.RouterStandIn
import java.io.File
import java.net.URLEncoder

/**
 * What the file tests share: the stand-in router with its HTTPS files API over a folder (its
 * certificate goes to the run's trust store, its host name is in the run's hosts file), a tunnel
 * with file access imported through the app's share link, and finding and clicking views on any
 * window (activity, dialogs, popups) as a person would.
 */
object FilesRun {
    const val TOKEN = "files-token-1"
    /** The endpoint whose files host (home.files.example) the run's hosts file names. */
    const val ENDPOINT = "home.vpn.ddns.example"

    fun startRouter(dir: File, users: File): RouterStandIn {
        users.writeText("admin::0xff\n")
        return RouterStandIn(RouterStandIn.Settings(port = 0, users = users, filesApi = FilesApi.Settings(
                dir = dir, keystore = File("target/router-files.p12"),
                trustStore = File(System.getProperty("javax.net.ssl.trustStore")), tokens = listOf(TOKEN)))).start()
    }

    /** A share link of a tunnel with file access: own keys, endpoint, cloud host, files token. */
    fun shareLink(token: String = TOKEN, name: String = "Home"): String {
        val own = KeyPair()
        val peer = KeyPair()
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        return "https://back-to-home.example/?ir=${enc(own.privateKey.toBase64())}&ik=${enc(own.publicKey.toBase64())}" +
                "&ia=10.0.0.2/32&id=10.0.0.1&pk=${enc(peer.publicKey.toBase64())}&pe=$ENDPOINT&pp=51820" +
                "&nc=home.sn.ddns.example&fk=$token&na=$name"
    }

    /** Starts the app on a share link and confirms the import: the tunnel list shows it. */
    fun startWithTunnel(token: String = TOKEN, link: String = shareLink(token)): MainActivity {
        val count = VPNApplication.tunnelManager.tunnels.size
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        StartApp.settle()
        click(activity.getString(R.string.import_tunnel))
        waitFor("tunnel imported") { VPNApplication.tunnelManager.tunnels.size == count + 1 }
        StartApp.settle(3)
        return activity
    }

    /** From the tunnel list: the row's menu, then File access. */
    fun openFileAccess(activity: MainActivity) {
        activity.findViewById<View>(R.id.tunnelActionsButton).performClick()
        StartApp.settle(2)
        click("File access")
        waitFor("file screen") { activity.findViewById<View>(R.id.buttonNewDir) != null }
    }

    /** The shown windows, newest first. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.reversed().filter { it.isShown }

    fun texts(): List<String> = windows().flatMap { StartApp.screenText(it) }

    fun findText(text: String): TextView? {
        for (w in windows()) find(w) { it is TextView && it.isShown && it.text.toString() == text }?.let { return it as TextView }
        return null
    }

    fun find(view: View, test: (View) -> Boolean): View? {
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    /** Clicks the view showing text, or the nearest parent that takes clicks. */
    fun click(text: String) {
        waitFor("\"$text\" shown") { findText(text) != null }
        var v: View? = findText(text)
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        assertTrue("\"$text\" takes no click", v?.performClick() == true)
        StartApp.settle(2)
    }

    fun waitFor(what: String, seconds: Int = 20, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            assertTrue("timed out: $what; screen: ${texts()}", System.currentTimeMillis() < end)
            StartApp.settle(1)
        }
    }
}
