package com.garlevan.android.freevpn.tunnels

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.tunnels.adapters.WinboxFileAdapter
import com.garlevan.android.freevpn.tunnels.model.WinboxFileManager
import com.garlevan.android.freevpn.tunnels.RouterScreens.destination
import com.garlevan.android.freevpn.tunnels.RouterScreens.loginToSetup
import com.garlevan.android.freevpn.tunnels.RouterScreens.row
import com.garlevan.android.freevpn.tunnels.RouterScreens.start
import com.garlevan.android.freevpn.tunnels.RouterScreens.titles
import com.garlevan.android.freevpn.tunnels.RouterScreens.until
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import router.RouterStandIn
import java.io.File

/** Browse the router's files from the setup screen's file-access path picker. */
@RunWith(AppTestRunner::class)
class RouterFilesTest {
    /**
     * JUnit gives each test a fresh temporary folder and deletes it afterwards; it holds both the
     * router's files and its users file.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var router: RouterStandIn
    private lateinit var files: File

    @After
    fun stopRouter() = router.stop()

    @Test
    fun browseMakeDeleteAndSelectFolder() {
        // One folder holding one file, plus one top-level file, so the root listing has a folder
        // and a file, and entering docs shows a different list.
        files = tmp.newFolder("files")
        File(files, "docs").mkdir()
        File(files, "docs/readme.txt").writeText("hello")
        File(files, "a.txt").writeText("a")
        val users = tmp.newFile("users.conf")
        // One user, admin with password s3cret, which is what the login below sends.
        users.writeText("admin:s3cret:0xff\n")
        router = RouterStandIn(RouterStandIn.Settings(port = 0, users = users, files = files)).start()

        val activity = start()
        loginToSetup(activity, "127.0.0.1:${router.port}", "admin", "s3cret")
        activity.findViewById<View>(R.id.fileAccessModeFull).performClick()
        activity.findViewById<TextInputLayout>(R.id.fileAccessPathTextLayout)
            .findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        // The picker is ready only once navigation sits on WinboxFilesFragment and its Select
        // button exists.
        until { destination(activity) == R.id.WinboxFilesFragment && activity.findViewById<View>(R.id.buttonSelect) != null }
        // A lambda, so each call finds the RecyclerView shown at that moment rather than one kept
        // from an earlier screen.
        val list = { activity.findViewById<RecyclerView>(R.id.recyclerView) }
        // Folders come before files in the listing; the step that adds music confirms this with
        // docs, music, a.txt.
        until { titles(list()) == listOf("docs", "a.txt") }

        // Enter a folder and leave it again.
        row(list(), "docs")!!.findViewById<View>(R.id.background).performClick()
        until { titles(list()) == listOf("readme.txt") }
        // The path shown is relative to the served root, so it reads docs and not a full path.
        assertEquals("docs", activity.findViewById<TextView>(R.id.pathText).text.toString())
        activity.findViewById<View>(R.id.backLayout).performClick()
        until { titles(list()) == listOf("docs", "a.txt") }

        // A new folder, through the dialog.
        activity.findViewById<View>(R.id.buttonNewDir).performClick()
        // The latest dialog is the new-folder prompt, and its text field takes the folder's name.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.textInput).text = "music"
        dialog.findViewById<View>(R.id.buttonYes).performClick()
        until { titles(list()) == listOf("docs", "music", "a.txt") }
        // Checked on disk as well, so the folder was really made on the router and not only added
        // to the list.
        assertTrue(File(files, "music").isDirectory)

        // Delete a file through its menu.
        row(list(), "a.txt")!!.findViewById<View>(R.id.rightButton).performClick()
        // The file's menu is a popup window whose items are a RecyclerView; Robolectric does not
        // lay it out, so it is measured at 400 px wide and laid out before its first child can be
        // clicked. The checks below show that this item deletes the file.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<RecyclerView>(R.id.recyclerView)
        menu.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST))
        menu.layout(0, 0, 400, menu.measuredHeight)
        (menu as ViewGroup).getChildAt(0).performClick()
        until { titles(list()) == listOf("docs", "music") }
        assertFalse(File(files, "a.txt").exists())

        // Select a folder: it goes back to the setup screen as the file-access path.
        row(list(), "music")!!.findViewById<View>(R.id.background).performClick()
        // music is empty, so entering it is confirmed by an empty list together with the path
        // text.
        until { titles(list()).isEmpty() && activity.findViewById<TextView>(R.id.pathText).text.toString() == "music" }
        activity.findViewById<View>(R.id.buttonSelect).performClick()
        // Select goes back to the setup screen; the second wait covers the path field being filled
        // after the view already exists.
        until { destination(activity) == R.id.WinboxFragment && activity.findViewById<TextView>(R.id.fileAccessPathText) != null }
        until { activity.findViewById<TextView>(R.id.fileAccessPathText).text.toString() == "music" }
    }

    /** Logs in to a router with one folder and opens its files from the setup screen. */
    private fun openFiles(): com.garlevan.android.freevpn.MainActivity {
        // Same setup as the first test, but with only an empty docs folder, so the picker is ready
        // once its list reads just docs.
        files = tmp.newFolder("files")
        File(files, "docs").mkdir()
        val users = tmp.newFile("users.conf")
        users.writeText("admin:s3cret:0xff\n")
        router = RouterStandIn(RouterStandIn.Settings(port = 0, users = users, files = files)).start()
        val activity = start()
        loginToSetup(activity, "127.0.0.1:${router.port}", "admin", "s3cret")
        activity.findViewById<View>(R.id.fileAccessModeFull).performClick()
        activity.findViewById<TextInputLayout>(R.id.fileAccessPathTextLayout)
            .findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        until { destination(activity) == R.id.WinboxFilesFragment && activity.findViewById<View>(R.id.buttonSelect) != null }
        until { titles(activity.findViewById(R.id.recyclerView)) == listOf("docs") }
        return activity
    }

    @Test
    fun listingReachesAdapterOnMainThread() {
        // Builds a second adapter on the activity's live connection and asks for the root listing
        // (empty path); its first callback records whether it ran on the main looper.
        val activity = openFiles()
        var onMain: Boolean? = null
        WinboxFileAdapter(WinboxFileManager(activity.connection!!), { _, _ ->
            onMain = Looper.myLooper() == Looper.getMainLooper() }, {}).getFiles("")
        // onMain stays null until the callback runs, and until keeps the loopers turning so a
        // callback posted to the main thread can arrive.
        until { onMain != null }
        assertTrue(onMain!!)
    }
}
