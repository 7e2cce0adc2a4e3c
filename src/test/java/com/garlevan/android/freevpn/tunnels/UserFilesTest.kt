/*
 * Robolectric tests of a tunnel's file screen against a RouterStandIn that serves a temporary
 * folder. Before each test, startRouter builds a tree of docs/notes.txt and a.txt and starts the
 * router on it. open starts the app with a tunnel holding a token and opens File access. Each test
 * then acts on the screen, waits with waitFor for the expected rows or texts, and checks the
 * folder on disk. The h800dp qualifier gives the list room, because rows only reads children that
 * are laid out.
 */
package com.garlevan.android.freevpn.tunnels

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.StartApp
import com.garlevan.android.freevpn.tunnels.FilesRun.click
import com.garlevan.android.freevpn.tunnels.FilesRun.find
import com.garlevan.android.freevpn.tunnels.FilesRun.texts
import com.garlevan.android.freevpn.tunnels.FilesRun.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import router.RouterStandIn
import java.io.File

/** A tunnel's files (row menu File access) against the stand-in router's HTTPS files API. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h800dp")
class UserFilesTest {
    /**
     * Each test gets a fresh directory for the served tree, users.conf and picked files.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var router: RouterStandIn
    /**
     * The root the router serves; tests write to it and check it directly.
     */
    private lateinit var files: File

    @Before
    fun startRouter() {
        files = tmp.newFolder("files")
        // docs is made before notes.txt is written, because writeText does not create parent
        // folders.
        File(files, "docs").mkdir()
        File(files, "docs/notes.txt").writeText("notes")
        File(files, "a.txt").writeText("hello")
        // A new, empty users.conf is passed along with the tree.
        router = FilesRun.startRouter(files, tmp.newFile("users.conf"))
    }

    /**
     * Stops the router after every test.
     */
    @After
    fun stopRouter() = router.stop()

    /**
     * Uses FilesRun.TOKEN by default; another token tests refusal.
     */
    private fun open(token: String = FilesRun.TOKEN): MainActivity {
        val activity = FilesRun.startWithTunnel(token)
        FilesRun.openFileAccess(activity)
        return activity
    }

    private fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<View>(R.id.recyclerView)
        // Only children laid out in the RecyclerView are read, in screen order.
        return (0 until (list as android.view.ViewGroup).childCount)
                .map { list.getChildAt(it).findViewById<TextView>(R.id.titleText).text.toString() }
    }

    /**
     * Compares names in order; the description labels the wait.
     */
    private fun waitForRows(activity: MainActivity, vararg names: String) =
            waitFor("rows ${names.toList()}") { rows(activity) == names.toList() }

    /**
     * The path text shown over the list, such as "/" or "/docs".
     */
    private fun path(activity: MainActivity) = activity.findViewById<TextView>(R.id.backPathText).text.toString()

    /** The menu of the row showing name, then its item. */
    private fun rowMenu(activity: MainActivity, name: String, item: String) {
        val list = activity.findViewById<android.view.ViewGroup>(R.id.recyclerView)
        // first throws NoSuchElementException when no visible row shows that name.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.titleText).text.toString() == name }
        // rightButton opens the row's menu, and click then picks the item by its text.
        row.findViewById<View>(R.id.rightButton).performClick()
        StartApp.settle(2)
        click(item)
    }

    @Test
    fun listsEntersAFolderAndGoesBack() {
        val activity = open()
        waitForRows(activity, "docs", "a.txt")
        assertEquals("/", path(activity))
        // The root holds one folder and one file, and the summary reads "1 files", so only files
        // are counted.
        assertTrue(texts().contains("1 files"))

        click("docs")
        waitForRows(activity, "notes.txt")
        assertEquals("/docs", path(activity))

        // backLayout goes up one folder.
        activity.findViewById<View>(R.id.backLayout).performClick()
        waitForRows(activity, "docs", "a.txt")
        assertEquals("/", path(activity))

        // System back goes up a folder, and leaves the screen from the top one.
        click("docs")
        waitForRows(activity, "notes.txt")
        activity.onBackPressedDispatcher.onBackPressed()
        waitForRows(activity, "docs", "a.txt")
        activity.onBackPressedDispatcher.onBackPressed()
        StartApp.settle(2)
        // Back from the top folder leaves for the tunnel list.
        assertEquals(R.id.TunnelsFragment, activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination?.id)
    }

    @Test
    fun pullToRefreshShowsWhatChanged() {
        val activity = open()
        waitForRows(activity, "docs", "a.txt")
        // Written after the first listing, so only a refresh can show it.
        File(files, "b.txt").writeText("new")

        // The pull: the layout takes the drag and starts refreshing. Its listener is called at the
        // end of the spinner's view animation, which Robolectric's drawing does not finish: call
        // the listener the screen set, as that animation's end does.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // The drag starts at the layout's horizontal middle.
        val x = swipe.width / 2f
        val t = SystemClock.uptimeMillis()
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        // Ten moves of 60 pixels each take the finger from y=10 to y=610: a 600-pixel pull.
        for (i in 1..10) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10f + i * 60, 0))
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 610f, 0))
        // The drag alone sets the layout refreshing.
        assertTrue(swipe.isRefreshing)
        // mListener is a private field of SwipeRefreshLayout, read by reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The new file is listed after the existing two.
        waitForRows(activity, "docs", "a.txt", "b.txt")
    }

    @Test
    fun makesAFolderAndShowsTheErrorOfOneThatExists() {
        val activity = open()
        waitForRows(activity, "docs", "a.txt")

        activity.findViewById<View>(R.id.buttonNewDir).performClick()
        StartApp.settle(2)
        (find(FilesRun.windows().first()) { it is EditText } as EditText).setText("photos")
        click(activity.getString(R.string.create))
        // "photos" sits between "docs" and "a.txt": folders come first by name, then files.
        waitForRows(activity, "docs", "photos", "a.txt")
        assertTrue(File(files, "photos").isDirectory)
        // After the dialog closes, new_directory appears once, on the button.
        assertEquals(1, texts().count { it == activity.getString(R.string.new_directory) }) // the button, not the dialog

        activity.findViewById<View>(R.id.buttonNewDir).performClick()
        StartApp.settle(2)
        (find(FilesRun.windows().first()) { it is EditText } as EditText).setText("docs")
        click(activity.getString(R.string.create))
        // Creating "docs" again fails, and the router's message is shown.
        waitFor("error shown") { texts().contains("already exists") }
        // Count 2: the dialog stays open beside the button.
        assertEquals(2, texts().count { it == activity.getString(R.string.new_directory) })
    }

    @Test
    fun deletesAFileAndAFullFolderOnlyOnceConfirmed() {
        val activity = open()
        waitForRows(activity, "docs", "a.txt")

        // A file is deleted without a confirmation.
        rowMenu(activity, "a.txt", activity.getString(R.string.delete))
        waitForRows(activity, "docs")
        assertFalse(File(files, "a.txt").exists())

        rowMenu(activity, "docs", activity.getString(R.string.delete))
        // A folder that is not empty asks first, and "no" keeps its contents.
        assertTrue(texts().contains(activity.getString(R.string.dir_not_empty_confirm)))
        click(activity.getString(R.string.no))
        assertTrue(File(files, "docs/notes.txt").exists())

        rowMenu(activity, "docs", activity.getString(R.string.delete))
        click(activity.getString(R.string.yes))
        // Confirming removes the folder and its contents, which leaves the list empty.
        waitForRows(activity)
        assertFalse(File(files, "docs").exists())
    }

    @Test
    fun downloadsIntoDownloadsUnderAFreeName() {
        val activity = open()
        waitForRows(activity, "docs", "a.txt")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()
        // An a.txt already in Downloads forces the download onto another name.
        File(downloads, "a.txt").writeText("older")

        rowMenu(activity, "a.txt", activity.getString(R.string.download))
        // 5 bytes is the length of "hello", so the wait ends once the whole file is written as
        // a-1.txt.
        waitFor("downloaded") { File(downloads, "a-1.txt").length() == 5L }
        assertEquals("hello", File(downloads, "a-1.txt").readText())
        // The existing file is left as it was.
        assertEquals("older", File(downloads, "a.txt").readText())
    }

    @Test
    fun aFileGoneFromTheRouterIsNotSavedAsItsError() {
        val activity = open()
        waitForRows(activity, "docs", "a.txt")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()
        // The file is deleted on the router after it was listed, so the download request finds it
        // gone.
        File(files, "a.txt").delete()

        rowMenu(activity, "a.txt", activity.getString(R.string.download))
        // After settling, nothing named a.txt may be in Downloads: the router's error reply was
        // not written as the file.
        StartApp.settle(30)
        assertFalse(File(downloads, "a.txt").exists())
    }

    /** Picks files as the system picker would answer the screen's request. */
    private fun pick(activity: MainActivity, vararg picked: File) {
        activity.findViewById<View>(R.id.buttonAdd).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The screen asks the system picker with ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val result = Intent().setData(Uri.fromFile(picked[0]))
        if (picked.size > 1) {
            // With several files, clipData lists them all, starting again with the first one that
            // was also set as data.
            result.clipData = android.content.ClipData.newRawUri("", Uri.fromFile(picked[0]))
            picked.drop(1).forEach { result.clipData!!.addItem(android.content.ClipData.Item(Uri.fromFile(it))) }
        }
        // RESULT_OK is delivered against the same request intent the screen started.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
    }

    @Test
    fun uploadsPickedFilesIntoTheShownFolder() {
        val activity = open()
        waitForRows(activity, "docs", "a.txt")
        // Uploads go into the shown folder, so docs is opened first.
        click("docs")
        waitForRows(activity, "notes.txt")

        val one = tmp.newFile("one.txt").apply { writeText("first") }
        // A name with a space, which must reach the router unchanged.
        val two = tmp.newFile("two words.txt").apply { writeText("second") }
        pick(activity, one, two)
        waitFor("uploaded") { texts().contains("2 files uploaded") }
        // Uploaded files appear after notes.txt in name order.
        waitForRows(activity, "notes.txt", "one.txt", "two words.txt")
        assertEquals("first", File(files, "docs/one.txt").readText())
        assertEquals("second", File(files, "docs/two words.txt").readText())
    }

    @Test
    fun cancelStopsTheUploadsThatAreLeft() {
        val activity = open()
        waitForRows(activity, "docs", "a.txt")

        // Uploads go one at a time: the second waits behind the large first one.
        val big = tmp.newFile("big.bin").apply { outputStream().use { o -> repeat(64) { o.write(ByteArray(1 shl 20)) } } }
        val small = tmp.newFile("small.txt").apply { writeText("small") }
        pick(activity, big, small)
        // Cancel is pressed while the big file is still uploading, and "yes" confirms.
        activity.findViewById<View>(R.id.cancelUploadButton).performClick()
        click(activity.getString(R.string.yes))
        StartApp.settle(10)
        assertFalse(File(files, "small.txt").exists())
        // Neither file stays on the router: the small one never starts, and the partial big one is
        // not kept.
        assertFalse(File(files, "big.bin").exists())
    }

    @Test
    fun aTokenTheRouterDidNotIssueShowsTheError() {
        // A token the router did not issue lists a single row, "Unauthorized".
        val activity = open(token = "not-issued")
        waitForRows(activity, "Unauthorized")
    }
}
