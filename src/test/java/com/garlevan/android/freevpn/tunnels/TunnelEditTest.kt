/*
 * Robolectric tests of the tunnel editor, reached by long-pressing a list row. They fill fields,
 * pick excluded apps, save, and read back what Room holds. They also rename a running tunnel and
 * confirm the reconnect, and pass a biometric prompt to see the full config, copy it and show its
 * QR code. install puts apps holding a granted INTERNET permission into Robolectric's package
 * manager. The PackagesHoldingPermissions shadow, registered through @Config, routes the
 * PackageInfoFlags overload to the int one. After each test the tunnel manager disconnects.
 */
package com.garlevan.android.freevpn.tunnels

import android.Manifest
import android.app.Dialog
import android.content.ClipboardManager
import android.content.pm.ApplicationInfo
import android.graphics.drawable.BitmapDrawable
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.widget.ImageView
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.VPNApplication
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.wireguard.android.backend.Tunnel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

/** The tunnel editor, opened from the list. */
@RunWith(AppTestRunner::class)
@Config(shadows = [PackagesHoldingPermissions::class])
class TunnelEditTest {
    /**
     * Robolectric's application, used for the package manager, system services and resources.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, so a tunnel connected in one test is not still up when the next
     * starts.
     */
    @After
    fun down() = VPNApplication.tunnelManager.disconnect()

    /**
     * setup() moves MainActivity through its lifecycle up to resumed; StartApp.settle then runs
     * before the test reads the list.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { StartApp.settle() }

    private fun edit(activity: MainActivity, name: String) {
        // A long press on the row's background opens the editor, unlike a plain click, which only
        // selects the row.
        Tunnels.row(activity, name).findViewById<View>(R.id.background).performLongClick()
        StartApp.settle(2)
    }

    /**
     * Each form field is a TextInputLayout. Its EditText is forced with !!, so an id whose layout
     * has no edit text throws NullPointerException.
     */
    private fun field(activity: MainActivity, id: Int) = activity.findViewById<TextInputLayout>(id).editText!!

    /** An app on the device that uses the network. */
    private fun install(pkg: String, label: String) {
        val info = PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            // This flags array lines up index by index with requestedPermissions, so INTERNET is
            // reported as granted.
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            // nonLocalizedLabel is the label the picker shows as a row title, such as "Mail".
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        }
        // The package is registered only with Robolectric's package manager, so the app's queries
        // see it during this test alone.
        shadowOf(app.packageManager).installPackage(info)
    }

    @Test
    fun editSavesToRoom() {
        install("org.example.browser", "Browser")
        install("org.example.mail", "Mail")
        Tunnels.add(Tunnels.config("Home"))
        // Two tunnels, so the test can check that the rename touches only Office and leaves Home
        // in place.
        Tunnels.add(Tunnels.config("Office"))
        val activity = start()
        edit(activity, "Office")
        field(activity, R.id.tunnelNameText).setText("Work")
        field(activity, R.id.dnsServerText).setText("10.0.0.53")
        field(activity, R.id.allowedIpsText).setText("10.0.0.0/24")

        // Clicking the allowed-apps field opens the app picker dialog.
        field(activity, R.id.allowedAppsText).performClick()
        StartApp.settle()
        val dialog = ShadowDialog.getLatestDialog()
        val apps = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // Only rows laid out as children are searched; first throws if "Mail" is not among them.
        val mail = (0 until apps.childCount).map { apps.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.titleText).text == "Mail" }
        mail.findViewById<View>(R.id.background).performClick()
        // The tab is switched after Mail was ticked, and the stored app list below shows the tick
        // was kept as an exclusion.
        dialog.findViewById<TabLayout>(R.id.tabsLayout).getTabAt(1)!!.select()  // excluded apps
        dialog.findViewById<View>(R.id.button_save).performClick()
        // The summary comes from the plural resource, with quantity 1 and format argument 1, for
        // the single excluded app.
        assertEquals(app.resources.getQuantityString(R.plurals.app_list_excluded_apps, 1, 1),
            field(activity, R.id.allowedAppsText).text.toString())

        activity.findViewById<View>(R.id.button_save).performClick()
        StartApp.settle()
        // stored() reads Room on a separate thread; single fails if the rename produced no row
        // named "Work" or more than one.
        val work = Tunnels.stored().single { it.name == "Work" }
        assertEquals("10.0.0.53", work.ifaceDns)
        assertEquals("10.0.0.0/24", work.peerAllowedAddress)
        // An excluded app is stored with a leading "!" and a ";" after the package: one excluded
        // app gives "!org.example.mail;".
        assertEquals("!org.example.mail;", work.ifaceApplist)
        // Sorted, because only the set of rows is asserted here and not their order.
        assertEquals(listOf("Home", "Work"), Tunnels.names(activity).sorted())
    }

    @Test
    fun editingTheConnectedTunnelReconnects() {
        Tunnels.add(Tunnels.config("Home"))
        val activity = start()
        Tunnels.connect(activity, "Home")
        edit(activity, "Home")
        field(activity, R.id.tunnelNameText).setText("Home 2")
        activity.findViewById<View>(R.id.button_save).performClick()
        // Saving a connected tunnel asks whether to reconnect; buttonYes accepts.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonYes).performClick()
        StartApp.settle()
        assertEquals(Tunnel.State.UP, VPNApplication.state)
        // Only the renamed tunnel runs in the backend, not the old name as well.
        assertEquals(setOf("Home 2"), VPNApplication.backend.runningTunnelNames)
        // Room holds one row with the new name, so the rename updated the tunnel rather than
        // adding one.
        assertEquals(listOf("Home 2"), Tunnels.stored().map { it.name })
    }

    @Test
    fun fullConfigAfterBiometricCheck() {
        val sensor = app.getSystemService(BiometricManager::class.java)
        // The shadowed biometric manager reports it can authenticate with strong biometrics or the
        // device credential, so the app may show the prompt.
        Shadow.extract<ShadowBiometricManager>(sensor).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        }
        Tunnels.add(Tunnels.config("Home"))
        // add returns the config it stored, kept here to compare with the exported text.
        val office = Tunnels.add(Tunnels.config("Office"))
        val activity = start()
        edit(activity, "Office")

        // Long press on the profile details, then the sensor accepts the user.
        fun authenticated(): Dialog {
            activity.findViewById<View>(R.id.profileDetails).performLongClick()
            StartApp.settle(2)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            StartApp.settle(2)
            return ShadowDialog.getLatestDialog()
        }
        var dialog = authenticated()
        // The dialog shows exactly office.export().
        assertEquals(office.export(), dialog.findViewById<TextInputLayout>(R.id.textInputLayout).editText!!.text.toString())
        dialog.findViewById<View>(R.id.buttonMid).performClick()  // Copy
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The Copy button puts the same export text as the clipboard's first item.
        assertEquals(office.export(), clip.getItemAt(0).text.toString())

        dialog = authenticated()
        // A second prompt is passed first, because the previous dialog was used up by Copy.
        dialog.findViewById<View>(R.id.buttonNo).performClick()  // Show QR
        StartApp.settle(2)
        val qr = ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.imageView)
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        // The QR image is a bitmap 1000 pixels wide.
        assertEquals(1000, bitmap.width)
    }
}

/**
 * Robolectric 4.18.1 answers getPackagesHoldingPermissions only in its int-flags form; the
 * PackageInfoFlags form, which the app calls from API 33, gets the same answer here.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class PackagesHoldingPermissions : ShadowApplicationPackageManager() {
    /**
     * Applies from API 33, where PackageInfoFlags exists. flags.value is a Long narrowed with
     * toInt, so flag bits above 31 are dropped before the int-flags overload answers.
     */
    @Implementation(minSdk = 33)
    protected fun getPackagesHoldingPermissions(permissions: Array<String>, flags: PackageManager.PackageInfoFlags): List<PackageInfo> =
        getPackagesHoldingPermissions(permissions, flags.value.toInt())
}
