package com.garlevan.android.freevpn.tunnels

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import org.junit.Assert.assertTrue
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import router.RouterStandIn
import java.io.File

/** Steps the router tests take through the app's screens, as a user would. */
object RouterScreens {
    /** Lets loopers and background threads run until done() holds (at most 30 s). */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            if (done()) return
            StartApp.settle(1)
        }
        assertTrue("timed out waiting", done())
    }

    fun destination(activity: MainActivity) =
        activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination?.id

    /** Starts the app on its tunnel list, on a device with a name (Robolectric's has none). */
    fun start(): MainActivity = startController().get()

    /** As start, giving the activity's controller (to hand it new intents). */
    fun startController(): ActivityController<MainActivity> {
        Settings.Global.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.DEVICE_NAME, "Test Phone")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartApp.settle()
        return controller
    }

    /** From the tunnel list: Create, then log in at address, until the setup screen offers Create. */
    fun loginToSetup(activity: MainActivity, address: String, user: String, password: String) {
        activity.findViewById<View>(R.id.tunnelCreate).performClick()
        until { destination(activity) == R.id.LoginFragment && activity.findViewById<View>(R.id.addressText) != null }
        activity.findViewById<TextView>(R.id.addressText).text = address
        activity.findViewById<TextView>(R.id.loginText).text = user
        activity.findViewById<TextView>(R.id.passwordText).text = password
        activity.findViewById<View>(R.id.buttonConnect).performClick()
        until { destination(activity) == R.id.WinboxFragment }
        until { activity.findViewById<View>(R.id.buttonCreate)?.visibility == View.VISIBLE }
    }

    /**
     * Starts the stand-in router on a free port as the tunnels' gateway (vpn.gateway), with user
     * admin without a password; the user has allowed the app's VPN, and hole punching is off.
     */
    fun startGateway(tmp: TemporaryFolder, version: String): RouterStandIn {
        val users = tmp.newFile("users.conf")
        users.writeText("admin::0xff\n")
        val router = RouterStandIn(RouterStandIn.Settings(port = 0, users = users, version = version,
                files = File(tmp.root, "files"))).start()
        System.setProperty("vpn.gateway", "127.0.0.1:${router.port}")
        ShadowVpnService.setPrepareResult(null)
        VPNApplication.Settings.holePunch = false
        return router
    }

    fun stopGateway(router: RouterStandIn) {
        if (!VPNApplication.failed) VPNApplication.tunnelManager.disconnect()
        router.stop()
        System.clearProperty("vpn.gateway")
        VPNApplication.Settings.holePunch = true
        // The app's process ends here: a flag for the tunnel list left by an added share goes too.
        VPNApplication.Companion.Flags.openVpnSheet = -1
    }

    /**
     * From the tunnel list: the router's remote-access setup makes this device's tunnel; choose
     * runs on the setup screen before Create.
     */
    fun setupTunnel(activity: MainActivity, router: RouterStandIn, choose: () -> Unit = {}): TunnelConfig {
        loginToSetup(activity, "127.0.0.1:${router.port}", "admin", "")
        choose()
        activity.findViewById<View>(R.id.buttonCreate).performClick()
        until { destination(activity) == R.id.TunnelsFragment && VPNApplication.tunnelManager.tunnels.size == 1 }
        StartApp.settle()
        return VPNApplication.tunnelManager.tunnels.values.single()
    }

    /** On the tunnel list: the first tunnel's Shares item, through the tunnel to the shares screen. */
    fun openShares(activity: MainActivity) {
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
            .findViewById<View>(R.id.tunnelActionsButton).performClick()
        popupItem(1)
        until { destination(activity) == R.id.WinboxSharesFragment }
    }

    /** The subtitle of the row whose title reads title. */
    fun subtitle(list: ViewGroup, title: String): String? =
        row(list, title)?.findViewById<TextView>(R.id.subtitleText)?.text?.toString()

    /** The row of a list whose title reads title, or null. */
    fun row(list: ViewGroup, title: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.titleText)?.text?.toString() == title }

    /** The list of the popup menu shown last (BthPopupMenu), laid out. */
    private fun popupMenu(): RecyclerView {
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<RecyclerView>(R.id.recyclerView)
        menu.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        menu.layout(0, 0, 400, menu.measuredHeight)
        return menu
    }

    /** Clicks the item at index of the popup menu shown last. */
    fun popupItem(index: Int) {
        popupMenu().getChildAt(index).performClick()
    }

    /** The texts of the popup menu shown last. */
    fun popupTexts(): List<String> =
        popupMenu().let { menu -> (0 until menu.childCount).flatMap { StartApp.screenText(menu.getChildAt(it)) } }

    fun titles(list: ViewGroup): List<String> =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.titleText)?.text?.toString() }
}
