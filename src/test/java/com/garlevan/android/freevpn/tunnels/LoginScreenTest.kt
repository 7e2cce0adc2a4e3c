package com.garlevan.android.freevpn.tunnels

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import router.RouterStandIn

/** From the tunnel list, Create opens the login screen, which logs in to the stand-in router. */
@RunWith(AppTestRunner::class)
class LoginScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var router: RouterStandIn

    @Before
    fun startRouter() {
        val users = tmp.newFile("users.conf")
        // A single user; the password in this line is the one rightPasswordGoesOnToSetup uses.
        users.writeText("admin:s3cret:0xff\n")
        router = RouterStandIn(RouterStandIn.Settings(port = 0, users = users)).start()
    }

    @After
    fun stopRouter() = router.stop()

    /** Starts the app, clicks Create and logs in with the given password; returns the activity. */
    private fun login(password: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartApp.settle()
        activity.findViewById<View>(R.id.tunnelCreate).performClick()
        StartApp.settle(2)
        // Checks that Create really led to the login screen before any field is filled in.
        assertEquals(R.id.LoginFragment, destination(activity))
        activity.findViewById<TextView>(R.id.addressText).text = "127.0.0.1:${router.port}"
        activity.findViewById<TextView>(R.id.loginText).text = "admin"
        activity.findViewById<TextView>(R.id.passwordText).text = password
        activity.findViewById<View>(R.id.buttonConnect).performClick()
        // The longer settle lets the login attempt finish before either test looks at the screen.
        StartApp.settle(30)
        return activity
    }

    private fun destination(activity: MainActivity) =
        activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination?.id

    @Test
    fun rightPasswordGoesOnToSetup() {
        val activity = login("s3cret")
        assertEquals(R.id.WinboxFragment, destination(activity))
        assertNotNull(activity.connection)
        assertEquals("router", activity.connection?.identity)
    }

    @Test
    fun wrongPasswordShowsTheError() {
        val activity = login("wrong")
        assertEquals(R.id.LoginFragment, destination(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.errorView).visibility)
        assertEquals("Wrong username or password", activity.findViewById<TextView>(R.id.errorText).text.toString())
        // Connect is enabled again after the failure, so the user can try again.
        assertEquals(true, activity.findViewById<View>(R.id.buttonConnect).isEnabled)
    }
}
