/*
 * Starts MainActivity through AppTestRunner and calls StartApp.settle, then checks that startup
 * did not fail and that the app shows the tunnel list with its create button and no rows.
 */
package com.garlevan.android.freevpn

import android.view.View
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppTestRunner::class)
class AppStartTest {
    @Test
    fun startsOnTheTunnelList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartApp.settle()
        assertFalse(VPNApplication.failed)
        assertEquals(R.id.TunnelsFragment, activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination?.id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tunnelCreate).visibility)
        // A missing adapter gives a null itemCount, which does not equal 0, so the list must exist
        // and be empty.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount)
    }
}
