package com.garlevan.android.freevpn.tunnels

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.navigation.findNavController
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.tunnels.FilesRun.click
import com.garlevan.android.freevpn.tunnels.FilesRun.texts
import com.garlevan.android.freevpn.tunnels.FilesRun.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import router.RouterStandIn
import java.io.File

/** Files shared from other apps (SEND / SEND_MULTIPLE) go up to a tunnel with file access. */
@RunWith(AppTestRunner::class)
class FileShareTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var router: RouterStandIn
    private lateinit var files: File

    @Before
    fun startRouter() {
        // The router's files API serves this folder, so each upload is read back from here by its
        // file name.
        files = tmp.newFolder("files")
        router = FilesRun.startRouter(files, tmp.newFile("users.conf"))
    }

    @After
    fun stopRouter() = router.stop()

    /** Another app shares to the app (a new MainActivity), the tunnel is picked, the upload runs. */
    private fun share(intent: Intent) {
        // The tunnel has to exist before the share arrives, because the share screen picks among
        // imported tunnels; the link made by startWithTunnel names it "Home", which click() finds
        // below.
        FilesRun.startWithTunnel()
        // setup() takes the activity through create, start and resume with the share intent, as a
        // launch from another app would.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor("share screen") {
            activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination?.id == R.id.AcceptFileShareFragment
        }
        // click() climbs from the "Home" text to the nearest clickable parent, so the tunnel's row
        // is chosen by its visible name.
        click("Home")
        activity.findViewById<View>(R.id.buttonConnect).performClick()
    }

    @Test
    fun oneSharedFileIsUploaded() {
        val shared = tmp.newFile("photo.jpg").apply { writeText("jpeg bytes") }
        val intent = Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
        share(intent)
        // The wait ends only once both texts are on screen; waitFor fails after its default 20
        // seconds and lists the screen's texts in the message.
        waitFor("uploaded") { texts().contains("Uploaded") && texts().contains("Close") }
        assertEquals("jpeg bytes", File(files, "photo.jpg").readText())
    }

    @Test
    fun severalSharedFilesAreUploaded() {
        val one = tmp.newFile("one.txt").apply { writeText("1") }
        val two = tmp.newFile("two.txt").apply { writeText("22") }
        // For SEND_MULTIPLE the streams go in as an ArrayList of Uris under EXTRA_STREAM, with a
        // type covering both files.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(one), Uri.fromFile(two)))
        share(intent)
        // One "Uploaded" per file, so the count must reach 2; a single finished upload does not
        // end the wait.
        waitFor("uploaded") { texts().count { it == "Uploaded" } == 2 && texts().contains("Close") }
        // Each file keeps its own name in the router's folder, and its exact contents.
        assertEquals("1", File(files, "one.txt").readText())
        assertEquals("22", File(files, "two.txt").readText())
    }
}
