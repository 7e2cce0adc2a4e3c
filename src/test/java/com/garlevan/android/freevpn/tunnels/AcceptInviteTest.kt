package com.garlevan.android.freevpn.tunnels

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.tunnels.RouterScreens.destination
import com.garlevan.android.freevpn.tunnels.RouterScreens.row
import com.garlevan.android.freevpn.tunnels.RouterScreens.until
import com.wireguard.crypto.KeyPair
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import router.RouterStandIn

/** An invite link: asked, then a tunnel picked, then the share made for the invitee's key. */
@RunWith(AppTestRunner::class)
class AcceptInviteTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var router: RouterStandIn

    @After
    fun stopRouter() = RouterScreens.stopGateway(router)

    @Test
    fun inviteLinkMakesShareForInviteeKey() {
        router = RouterScreens.startGateway(tmp, "7.18")
        val app = RouterScreens.startController()
        val activity = app.get()
        val tunnel = RouterScreens.setupTunnel(activity, router)

        /** The invitee's link, as its app makes it, with a key that holds a '+'; accepted here. */
        fun accept(name: String, pick: () -> Unit): String {
            val keys = generateSequence { KeyPair() }.first { it.publicKey.toBase64().contains('+') }
            val link = Uri.parse(Tunnels.config("Requested tunnel", keys).getInviteUrl(name))
            // The link opened while the app runs (single task): asked first.
            app.newIntent(Intent(Intent.ACTION_VIEW, link))
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonYes).performClick()
            until { destination(activity) == R.id.AcceptRequestFragment && activity.findViewById<View>(R.id.buttonConnect) != null }
            pick()
            // Connect through the tunnel, and create the share.
            activity.findViewById<View>(R.id.buttonConnect).performClick()
            until { destination(activity) == R.id.WinboxFragment && activity.findViewById<View>(R.id.buttonCreate)?.visibility == View.VISIBLE }
            activity.findViewById<View>(R.id.buttonCreate).performClick()
            return keys.publicKey.toBase64()
        }

        // Pick the tunnel.
        val invitee = accept("Bob") {
            val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
            until { list.childCount == 1 }
            row(list, tunnel.name)!!.findViewById<View>(R.id.background).performClick()
        }
        until { router.setup.users.all().size == 2 }
        val share = router.setup.users.all()[1]
        assertEquals(invitee, share.get(NovaBth.PUBLIC_KEY, ""))
        assertEquals("Test Phone - Share Bob", share.get(Nova.STD_NAME, ""))

        // With the tunnel now connected, it is picked already.
        val second = accept("Ann") {}
        until { router.setup.users.all().size == 3 }
        assertEquals(second, router.setup.users.all()[2].get(NovaBth.PUBLIC_KEY, ""))
    }
}
