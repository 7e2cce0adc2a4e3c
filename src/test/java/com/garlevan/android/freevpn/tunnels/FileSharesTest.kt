package com.garlevan.android.freevpn.tunnels

import android.app.Dialog
import android.content.ClipboardManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.AppTestRunner
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.tunnels.RouterScreens.destination
import com.garlevan.android.freevpn.tunnels.RouterScreens.popupItem
import com.garlevan.android.freevpn.tunnels.RouterScreens.popupTexts
import com.garlevan.android.freevpn.tunnels.RouterScreens.row
import com.garlevan.android.freevpn.tunnels.RouterScreens.titles
import com.garlevan.android.freevpn.tunnels.RouterScreens.until
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import router.RouterStandIn
import java.io.File

/** The shares screen's file shares tab: share a file and a folder, edit, disable, copy, delete. */
@RunWith(AppTestRunner::class)
class FileSharesTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var router: RouterStandIn

    @After
    fun stopRouter() = RouterScreens.stopGateway(router)

    /**
     * The picker and the shares list share this id, so this gives the list of whichever screen is
     * shown.
     */
    private fun list(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /** Add on the files tab: pick in the router's files, then the dialog adds the share. */
    private fun addShare(activity: MainActivity, pick: () -> Unit): Dialog {
        activity.findViewById<View>(R.id.buttonAdd).performClick()
        // Waits until the picker shows the root with both folders listed, so pick() never acts on
        // a list still loading.
        until { destination(activity) == R.id.WinboxFilesFragment && titles(list(activity)) == listOf("docs", "music") }
        pick()
        // After the pick the app returns to the shares screen. The dialog is handed back only once
        // its link text is filled.
        until { destination(activity) == R.id.WinboxSharesFragment }
        until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.urlText)?.text?.isNotEmpty() == true }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun shareFileAndFolderEditDisableCopyDelete() {
        router = RouterScreens.startGateway(tmp, "7.18")
        // The folders are created before the app starts, so the picker in addShare finds "docs"
        // and "music" at its root.
        File(tmp.root, "files/docs").mkdirs()
        File(tmp.root, "files/docs/readme.txt").writeText("hello")
        File(tmp.root, "files/music").mkdirs()
        val activity = RouterScreens.start()
        RouterScreens.setupTunnel(activity, router) {
            activity.findViewById<View>(R.id.fileAccessModeFull).performClick()
            activity.findViewById<TextView>(R.id.fileAccessPathText).text = "docs"
        }
        RouterScreens.openShares(activity)
        // Tab 1 is the file shares tab, where buttonAdd opens the files picker.
        activity.findViewById<TabLayout>(R.id.tabsLayout).getTabAt(1)!!.select()

        // A file: picked in its folder; shared for 7 days without uploads.
        var dialog = addShare(activity) {
            row(list(activity), "docs")!!.findViewById<View>(R.id.background).performClick()
            until { titles(list(activity)) == listOf("readme.txt") }
            row(list(activity), "readme.txt")!!.findViewById<View>(R.id.background).performClick()
        }
        // single() also checks that this is the only file share so far.
        val file = router.shares.files.all().single()
        assertEquals("/docs/readme.txt", file.get(NovaBth.FILE_SHARE_PATH, ""))
        assertFalse(file.get(NovaBth.FILE_SHARE_ALLOW_UPLOADS, true))
        // The expected expiry in seconds since the epoch is now plus 7 × 86400 = 604800. For
        // example, now at 1,000,000 s gives 1,604,800. The 60-second tolerance covers the time
        // between the share's creation and this line.
        val week = System.currentTimeMillis() / 1000 + 7 * 86400
        assertTrue(Math.abs(file.get(NovaBth.FILE_SHARE_EXPIRES_UTC, 0) - week) < 60)
        // The dialog's link is the URL the gateway stored for the share.
        assertEquals(file.get(NovaBth.FILE_SHARE_URL, ""), dialog.findViewById<TextView>(R.id.urlText).text.toString())
        dialog.findViewById<View>(R.id.buttonClose).performClick()

        // A folder: Select in it.
        dialog = addShare(activity) {
            row(list(activity), "music")!!.findViewById<View>(R.id.background).performClick()
            until { activity.findViewById<TextView>(R.id.pathText).text.toString() == "music" }
            activity.findViewById<View>(R.id.buttonSelect).performClick()
        }
        dialog.findViewById<View>(R.id.buttonClose).performClick()
        // The list shows the shared names, not full paths: the folder as "music" and the file as
        // "readme.txt".
        until { titles(list(activity)) == listOf("music", "readme.txt") }
        // Index 1 is the folder share, because it was created second.
        val folder = router.shares.files.all()[1]
        assertEquals(NovaBth.FileShareType.FILE_SHARE_TYPE_DIR, folder.get(NovaBth.FILE_SHARE_TYPE, 0))

        // Edit the folder's share: never expires, uploads on.
        row(list(activity), "music")!!.findViewById<View>(R.id.background).performClick()
        dialog = ShadowDialog.getLatestDialog()
        // The switch must be shown before it is set below.
        until { dialog.findViewById<View>(R.id.canUploadSwitch).visibility == View.VISIBLE }
        val expire = dialog.findViewById<AutoCompleteTextView>(R.id.expireSpinner)
        // The dropdown's first item, Never, tapped (its list does not lay out here).
        expire.onItemClickListener.onItemClick(null, null, 0, 0)
        dialog.findViewById<android.widget.CompoundButton>(R.id.canUploadSwitch).isChecked = true
        dialog.findViewById<View>(R.id.buttonSave).performClick()
        until { dialog.findViewById<TextView>(R.id.changedText).text.toString() == "Saved" }
        // Never is stored as -1. The record fetched earlier already shows the saved values.
        assertEquals(-1, folder.get(NovaBth.FILE_SHARE_EXPIRES, 0))
        assertTrue(folder.get(NovaBth.FILE_SHARE_ALLOW_UPLOADS, false))
        dialog.findViewById<View>(R.id.buttonClose).performClick()
        until { RouterScreens.subtitle(list(activity), "music") == "Expires never" }

        // The file's menu: disable, then copy its link.
        row(list(activity), "readme.txt")!!.findViewById<View>(R.id.rightButton).performClick()
        // This order fixes the indices passed to popupItem below: 1 is Disable, 2 is Share link, 3
        // is Delete.
        assertEquals(listOf("Edit", "Disable", "Share link", "Delete"), popupTexts())
        popupItem(1)
        // Waits for the gateway's record first, then for the row's subtitle to follow it.
        until { file.get(Nova.STD_DISABLED, false) }
        until { RouterScreens.subtitle(list(activity), "readme.txt") == "Disabled" }
        row(list(activity), "readme.txt")!!.findViewById<View>(R.id.rightButton).performClick()
        popupItem(2)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // Share link puts the stored URL in the clipboard as the first item of the primary clip.
        assertEquals(file.get(NovaBth.FILE_SHARE_URL, ""), clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Delete the folder's share.
        row(list(activity), "music")!!.findViewById<View>(R.id.rightButton).performClick()
        popupItem(3)
        // After the delete, only the file's share is left, both on the gateway and in the list.
        until { router.shares.files.all().size == 1 && titles(list(activity)) == listOf("readme.txt") }
    }
}
