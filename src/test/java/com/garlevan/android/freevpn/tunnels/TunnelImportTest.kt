/*
 * Robolectric tests that open share links as ACTION_VIEW intents on MainActivity, answer the name
 * prompt, and then compare the list's rows with Room's rows. open either builds a new activity
 * from the link or delivers the link to a running one through newIntent, so one activity can take
 * several links in a row. importAs expects the prompt opened by the preceding open. Links with an
 * empty private key or a broken percent escape end in the error_import_bad_key toast, with nothing
 * listed.
 */
package com.garlevan.android.freevpn.tunnels

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.google.android.material.textfield.TextInputLayout
import com.wireguard.crypto.KeyPair
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Share links opened with the app: the name prompt saves them to Room and the list shows them. */
@RunWith(AppTestRunner::class)
class TunnelImportTest {
    /**
     * Given null, it builds and sets up a MainActivity started by the intent; otherwise it
     * delivers the intent to the running one with newIntent. It returns the controller so later
     * links can reuse it.
     */
    private fun open(controller: ActivityController<MainActivity>?, link: String): ActivityController<MainActivity> {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val c = controller?.newIntent(intent) ?: Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        StartApp.settle()
        return c
    }

    /** Answers the name prompt with `name` and imports. */
    private fun importAs(name: String) {
        // The latest dialog has to be the name prompt from the link just opened.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextInputLayout>(R.id.textInputLayout).editText!!.setText(name)
        // buttonYes imports under the name typed above.
        dialog.findViewById<TextView>(R.id.buttonYes).performClick()
        StartApp.settle()
    }

    @Test
    fun linksImportAndUpdate() {
        // The same key pair is reused below, so the later Home link refers to the tunnel already
        // held.
        val homeKeys = KeyPair()
        // A tunnel without an expiry, as exported: its link carries "ex=" and no allowed IPs.
        val home = Tunnels.config("Home", homeKeys)
        val c = open(null, home.getShareUrl())
        importAs("My home")
        // Office carries an expiry, checked later in Room.
        open(c, Tunnels.config("Office").apply { expires = 1_900_000_000 }.getShareUrl())
        importAs("Office")
        assertEquals(listOf("My home", "Office"), Tunnels.names(c.get()).sorted())

        // A new link for a tunnel already held updates it instead of adding one.
        open(c, Tunnels.config("Home", homeKeys).apply { ifaceAddress = "10.0.0.7/32" }.getShareUrl())
        // This link has homeKeys and a new address, so it updates the first tunnel: still two
        // rows, and the first now has this prompt's name.
        importAs("Home again")
        // The assertions expect the Home tunnel to have the lower uid, so index 0 is Home and
        // index 1 is Office.
        val stored = Tunnels.stored().sortedBy { it.uid }
        assertEquals(listOf("Home again", "Office"), stored.map { it.name })
        assertEquals("10.0.0.7/32", stored[0].ifaceAddress)
        assertEquals("0.0.0.0/0", stored[0].peerAllowedAddress)
        // A tunnel imported from a link is stored as SHARED_ACCEPTED, and its expiry is kept as a
        // Long.
        assertEquals(TunnelConfig.SHARED_ACCEPTED, stored[1].shared)
        assertEquals(1_900_000_000L, stored[1].expires)
        assertEquals(listOf("Home again", "Office"), Tunnels.names(c.get()).sorted())
    }

    @Test
    fun linkWithoutPrivateKeyIsRefused() {
        val link = Tunnels.config("Home").apply { ifacePrivKey = "" }.getShareUrl()
        val c = open(null, link)
        // The bad-key toast is shown, no tunnel is listed, and Room stays empty.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_import_bad_key), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), Tunnels.names(c.get()))
        assertEquals(0, Tunnels.stored().size)
    }

    @Test
    fun linkWithABrokenEscapeIsRefused() {
        // A trailing "%" is an incomplete percent escape, because "%" must be followed by two hex
        // digits. Decoding the link's query therefore fails.
        val c = open(null, Tunnels.config("Home").getShareUrl() + "&na=100%")
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_import_bad_key), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), Tunnels.names(c.get()))
    }
}
