package com.garlevan.android.freevpn.tunnels

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.tunnels.RouterScreens.destination
import com.garlevan.android.freevpn.tunnels.RouterScreens.loginToSetup
import com.garlevan.android.freevpn.tunnels.RouterScreens.popupItem
import com.garlevan.android.freevpn.tunnels.RouterScreens.popupTexts
import com.garlevan.android.freevpn.tunnels.RouterScreens.row
import com.garlevan.android.freevpn.tunnels.RouterScreens.start
import com.garlevan.android.freevpn.tunnels.RouterScreens.titles
import com.garlevan.android.freevpn.tunnels.RouterScreens.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import router.RouterStandIn
import java.io.File

/** The router's shares screen, reached from a tunnel's Shares item through the tunnel. */
@RunWith(AppTestRunner::class)
class SharesTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var router: RouterStandIn

    @After
    fun stopRouter() {
        router.stop()
        System.clearProperty("vpn.gateway")
    }

    private fun startRouter(version: String) {
        val users = tmp.newFile("users.conf")
        users.writeText("admin::0xff\n")
        router = RouterStandIn(RouterStandIn.Settings(port = 0, users = users, version = version,
                files = File(tmp.root, "files"))).start()
        System.setProperty("vpn.gateway", "127.0.0.1:${router.port}")
        // The user has allowed the app's VPN.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        VPNApplication.Settings.holePunch = false
    }

    @Test
    fun listAddDisableDelete() {
        startRouter("7.18")
        val activity = start()
        loginToSetup(activity, "127.0.0.1:${router.port}", "admin", "")
        activity.findViewById<View>(R.id.buttonCreate).performClick()
        until { destination(activity) == R.id.TunnelsFragment && VPNApplication.tunnelManager.tunnels.size == 1 }
        StartApp.settle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.getChildAt(0).findViewById<View>(R.id.tunnelActionsButton).performClick()
        println(popupTexts())
        org.robolectric.shadows.ShadowLog.stream = System.out
        popupItem(1)
        repeat(20) { StartApp.settle(1); println(StartApp.screenText(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView)) }
        until { destination(activity) == R.id.WinboxSharesFragment }
        StartApp.settle()
        println(StartApp.screenText(activity.window.decorView))
    }
}
