/*
 * Tests Join, then Scan QR, with a picture standing in for the camera. showQr encodes a config as
 * a QR PNG in a temporary folder. pointCamera sets the camera.picture system property to that
 * file's path, and the property is cleared after each test. The first test must run its steps in
 * order. First it checks the permission request. Then it imports a new tunnel under a name. Then a
 * repeat scan only informs, and a changed config updates the same tunnel. Each result is checked
 * in the tunnel manager, in the list and in the Room database. The second test checks that a code
 * with no [Interface] section shows the parse error and imports nothing.
 */
package com.garlevan.android.freevpn.tunnels

import android.Manifest
import android.app.Dialog
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.database.AppDatabase
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.wireguard.crypto.KeyPair
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(AppTestRunner::class)
class QrScanTest {
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun noPicture() {
        // Cleared so a picture set by one test does not carry over into the next.
        System.clearProperty("camera.picture")
    }

    @Test
    fun scanImportsThenInformsThenUpdates() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartApp.settle()
        val peer = KeyPair()
        // Later the address is changed by string replacement on this text, so the third scan
        // differs from the first only there.
        val config = wgQuick(KeyPair(), peer, "10.0.0.2/32")

        // Without the camera permission Scan QR only asks for it.
        val ask = scanQr(activity)
        // scanQr returns null when navigation did not reach the scanner, which is the case without
        // the permission.
        assertNull(ask)
        assertEquals(MainActivity.PERMISSIONS_REQUEST_CAMERA, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(R.id.TunnelsFragment, destination(activity))
        // Granted on the application's shadow, so the next scan opens the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

        // A new tunnel: the name prompt, then stored and listed.
        pointCamera(showQr(config))
        // Each scan creates its own surface, which is kept so it can be destroyed after the dialog
        // is handled.
        var surface = scanQr(activity)!!
        var dialog = awaitDialog()
        assertEquals(activity.getString(R.string.import_tunnel_confirm), dialog.text(R.id.titleText))
        dialog.findViewById<TextInputLayout>(R.id.textInputLayout).editText!!.setText("Home")
        dialog.findViewById<View>(R.id.buttonYes).performClick()
        StartApp.settle()
        surface.destroy()
        assertEquals(R.id.TunnelsFragment, destination(activity))
        val held = VPNApplication.tunnelManager.tunnels.values.single()
        assertEquals("Home", held.name)
        assertEquals("10.0.0.2/32", held.ifaceAddress)
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount)

        // The same config again only informs.
        surface = scanQr(activity)!!
        dialog = awaitDialog()
        // Here the dialog is already showing, so the surface can be destroyed before its contents
        // are checked.
        surface.destroy()
        assertEquals(activity.getString(R.string.import_tunnel_exists), dialog.text(R.id.titleText))
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.buttonYes).visibility)
        dialog.findViewById<View>(R.id.buttonNo).performClick()
        // The inform dialog has no Yes button; after No, Back leads to the tunnel list.
        activity.onBackPressedDispatcher.onBackPressed()
        StartApp.settle()
        assertEquals(R.id.TunnelsFragment, destination(activity))
        assertEquals(1, VPNApplication.tunnelManager.tunnels.size)

        // A changed config of the held tunnel updates that tunnel.
        pointCamera(showQr(config.replace("10.0.0.2/32", "10.0.0.3/32")))
        surface = scanQr(activity)!!
        dialog = awaitDialog()
        assertEquals(activity.getString(R.string.import_update_tunnel_confirm), dialog.text(R.id.titleText))
        dialog.findViewById<View>(R.id.buttonYes).performClick()
        StartApp.settle()
        surface.destroy()
        assertEquals(R.id.TunnelsFragment, destination(activity))
        val updated = VPNApplication.tunnelManager.tunnels.values.single()
        // The same uid shows the tunnel was updated in place, not added as a second one.
        assertEquals(held.uid, updated.uid)
        assertEquals("10.0.0.3/32", updated.ifaceAddress)
        // Opens the app's "tunnels" database directly to check that the update was stored and not
        // only held in memory. Main-thread queries are allowed because the test runs on the main
        // thread.
        val stored = Room.databaseBuilder(activity, AppDatabase::class.java, "tunnels").allowMainThreadQueries().build()
        assertEquals("10.0.0.3/32", stored.tunnelsDao().getAll().single().ifaceAddress)
        stored.close()
    }

    @Test
    fun codeThatIsNoConfigShowsTheParseError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartApp.settle()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Only a [Peer] section, so parsing fails and the scanner shows the error instead of a
        // dialog.
        pointCamera(showQr("[Peer]\nPublicKey = ${KeyPair().publicKey.toBase64()}\n"))
        val surface = scanQr(activity)!!
        val status = activity.findViewById<TextView>(R.id.statusText)
        // Settles up to 20 times until the status shows. It never fails by itself; the asserts
        // below do.
        repeat(20) { if (status.visibility != View.VISIBLE) StartApp.settle(1) }
        surface.destroy()
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals("Invalid config. Missing [Interface] section", status.text.toString())
        assertTrue(VPNApplication.tunnelManager.tunnels.isEmpty())
    }

    private fun wgQuick(own: KeyPair, peer: KeyPair, address: String) = """
        [Interface]
        PrivateKey = ${own.privateKey.toBase64()}
        Address = $address
        DNS = 10.0.0.1

        [Peer]
        PublicKey = ${peer.publicKey.toBase64()}
        AllowedIPs = 0.0.0.0/0
        Endpoint = home.example.invalid:13231
    """.trimIndent()

    /** The picture Show QR draws for a tunnel: its export() text, encoded as there. */
    private fun showQr(text: String): File {
        // When parsing fails, first is null and the raw text is encoded instead; this is how the
        // second test's invalid code gets a picture.
        val parsed = TunnelConfig.Parser.parseConfig(text).first
        val matrix = BarcodeEncoder().encode(parsed?.export() ?: text, BarcodeFormat.QR_CODE, 1000, 1000)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height)
            for (x in 0 until matrix.width)
                // Set modules become black pixels and the rest white. The image has the matrix's
                // size, 1000 by 1000 as requested.
                image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xffffff)
        return folder.newFile().also { ImageIO.write(image, "png", it) }
    }

    private fun pointCamera(picture: File) {
        System.setProperty("camera.picture", picture.path)
    }

    private fun destination(activity: MainActivity) =
        activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination?.id

    /**
     * Join, then Scan QR in its popup. When the scanner opens, its surface is created as the
     * window would and returned (the camera runs until it is destroyed).
     */
    private fun scanQr(activity: MainActivity): ScannerSurface? {
        activity.findViewById<View>(R.id.tunnelJoin).performClick()
        StartApp.settle(1)
        // The Join popup is the latest popup window. The item at adapter position 1 is Scan QR.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val items = popup.contentView.findViewById<RecyclerView>(R.id.recyclerView)
        items.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        StartApp.settle(1)
        if (destination(activity) != R.id.QrScannerFragment) return null
        // create() fires the surface callbacks, as the window would when the scanner is shown.
        return ScannerSurface(activity.findViewById(R.id.surfaceView)).also { it.create() }
    }

    private fun awaitDialog(): Dialog {
        // Remembers the dialog shown before, so a dialog left over from an earlier step is not
        // taken for the new one.
        val before = ShadowDialog.getLatestDialog()
        // Polls up to 20 settles. After that, the asserts below fail rather than return an old
        // dialog.
        repeat(20) {
            val d = ShadowDialog.getLatestDialog()
            if (d != null && d !== before && d.isShowing) return d
            StartApp.settle(1)
        }
        val d = ShadowDialog.getLatestDialog()
        assertNotNull(d)
        assertTrue(d !== before && d.isShowing)
        return d
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The scanner's surface, created and destroyed as the window would. */
    private class ScannerSurface(private val view: SurfaceView) {
        private val holder = shadowOf(view).fakeSurfaceHolder
        // toList copies the callbacks first, so a callback that adds or removes itself does not
        // disturb the loop.
        fun create() = holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        fun destroy() = holder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
    }
}
