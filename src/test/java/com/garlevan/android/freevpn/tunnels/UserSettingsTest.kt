package com.garlevan.android.freevpn.tunnels

import android.view.View
import android.widget.CompoundButton
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.VPNApplication.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The settings screen from the tunnel list: the six switches are kept for the next start. */
@RunWith(AppTestRunner::class)
class UserSettingsTest {
    private val rows = listOf(R.id.advancedStatsLayout, R.id.autoConnectLayout, R.id.holePunchLayout,
        R.id.azombieModeLayout, R.id.ipv6Layout, R.id.bypassLayout)
    private val switches = listOf(R.id.advancedStatsSwitch, R.id.autoConnectSwitch, R.id.holePunchSwitch,
        R.id.zombieSwitch, R.id.ipv6switch, R.id.bypassSwitch)

    private fun values() = listOf(Settings.showAdvanced, Settings.autoConnect, Settings.holePunch,
        Settings.zombieMode, Settings.useIPv6, Settings.allowBypass)

    /** Settings live in one object for the whole test run: back to a fresh process's values. */
    @After
    fun defaults() {
        Settings.showAdvanced = false; Settings.autoConnect = false; Settings.holePunch = true
        Settings.zombieMode = true; Settings.useIPv6 = true; Settings.allowBypass = false
    }

    private fun openSettings(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartApp.settle(2)
        activity.findViewById<View>(R.id.settings).performClick()
        StartApp.settle(2)
        return activity
    }

    @Test
    fun switchesComeBackAtTheNextStart() {
        val before = values()
        var activity = openSettings()
        rows.forEach { activity.findViewById<View>(it).performClick() }
        activity.findViewById<View>(R.id.buttonSave).performClick()
        StartApp.settle(2)
        val toggled = before.map { !it }
        assertEquals(toggled, values())

        // The next start: a fresh process holds the defaults until the application loads its prefs.
        defaults()
        VPNApplication.prefsLoadSettings(RuntimeEnvironment.getApplication())
        assertEquals(toggled, values())
        activity = openSettings()
        assertEquals(toggled, switches.map { activity.findViewById<CompoundButton>(it).isChecked })
    }
}
