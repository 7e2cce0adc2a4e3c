/*
 * Shows a router's file system as a browsable list and offers download, rename and delete for each
 * entry. A background ItemListPoller fills rosFiles with the entries it reports and keeps it
 * current through its load, add, remove and change callbacks, each applied on the UI thread.
 * filterList then derives rosFilesFiltered, the rows actually shown, from rosFiles and the
 * directory on top of pathStack: a back row when not at the root, then subdirectories, then plain
 * files. Tapping a row pushes or pops pathStack and refilters, and the row menu sends rename and
 * delete messages over the activity's connection.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.RecyclerView

import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.api.helpers.ItemListPoller
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaFileman
import com.garlevan.android.freevpn.dialogs.ConfirmDialog
import com.garlevan.android.freevpn.model.RosFile
import com.garlevan.android.freevpn.utils.MtUtils
import com.garlevan.android.freevpn.utils.extensions.setVisible
import com.garlevan.android.freevpn.views.BthPopupMenu
import com.garlevan.android.freevpn.views.BthPopupMenuAdapter
import com.garlevan.android.freevpn.views.BthPopupMenuItem

import java.util.LinkedList
import java.util.Stack

class RosFileAdapter(val activityContext: MainActivity): RecyclerView.Adapter<RosFileAdapter.ViewHolder>() {

    /**
     * When true, filterList keeps only directories and onBindViewHolder hides the row menu
     * buttons.
     */
    private var uploadMode = false

    /**
     * Every entry reported by the poller, across all directories.
     */
    var rosFiles = LinkedList<RosFile>()
    /**
     * The rows bound by position; it holds the same RosFile objects as rosFiles plus, below the
     * root, one back entry first.
     */
    var rosFilesFiltered = LinkedList<RosFile>()

    /**
     * Full paths of the opened directories, innermost on top; an empty stack means the root.
     */
    private val pathStack = Stack<String>()

    /**
     * Set from the background thread once the poller is built; it stays null if the activity had
     * no connection.
     */
    private var poller: ItemListPoller? = null

    init {
        // Item ids come from RosFile.ID, letting RecyclerView keep row identity across the
        // frequent notifyDataSetChanged calls.
        setHasStableIds(true)
        // The poller stops when the activity is destroyed, so it neither polls on nor holds it.
        activityContext.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) poller?.stop()
        })
        // Poll the router's file list and keep the adapter in sync with it
        Thread {
            // With no connection at this point nothing is polled and the list stays empty.
            activityContext.connection?.let {
                ItemListPoller(connection = it, path = intArrayOf(72)).apply {
                    poller = this
                    onLoadListener = object : ItemListPoller.OnLoadListener {
                        // Replaces the whole list with a freshly built one rather than editing the
                        // current one.
                        override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                            val files = LinkedList<RosFile>()
                            stdObjs.forEach {
                                files.add(RosFile(it))
                            }
                            // Poller callbacks run off the main thread, so the lists the rows are
                            // bound from change, and the adapter is notified, on the UI thread.
                            activityContext.runOnUiThread {
                                rosFiles = files
                                filterList()
                                notifyDataSetChanged()
                            }
                        }

                        override fun onObjectsAdded(
                            stdObjs: LinkedList<Message>,
                            addedObjs: LinkedList<Message>
                        ) = activityContext.runOnUiThread {
                            // New entries are appended and the filter rebuilt, which sorts them
                            // into place, so positions may shift and the whole set is notified.
                            addedObjs.forEach { rosFiles.add(RosFile(it)) }
                            filterList()
                            notifyDataSetChanged()
                        }

                        override fun onObjectRemoved(
                            stdObjs: LinkedList<Message>,
                            obj: Message
                        ) = activityContext.runOnUiThread {
                            val index = rosFiles.indexOfFirst { it.ID == obj.stdId }
                            // The entry is looked up in both lists; a removal outside the open
                            // directory has no row, so only rosFiles changes and nothing is
                            // notified.
                            val adapterIndex = rosFilesFiltered.indexOfFirst { it.ID == obj.stdId }
                            rosFiles.removeAt(index)
                            if (adapterIndex >= 0) {
                                rosFilesFiltered.removeAt(adapterIndex)
                                notifyItemRemoved(adapterIndex)
                            }
                        }

                        override fun onObjectChanged(stdObjs: LinkedList<Message>, obj: Message) = activityContext.runOnUiThread {
                            val index = rosFiles.indexOfFirst { it.ID == obj.stdId }
                            val adapterIndex = rosFilesFiltered.indexOfFirst { it.ID == obj.stdId }
                            // Because the filtered list shares objects with rosFiles, both lookups
                            // normally reach the same RosFile; only a visible row is redrawn.
                            rosFiles.getOrNull(index)?.update(obj)
                            rosFilesFiltered.getOrNull(adapterIndex)?.update(obj)
                            if (adapterIndex >= 0) {
                                notifyItemChanged(adapterIndex)
                            }
                        }
                    }
                }.start()
            }
        }.start()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_winbox_file, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The click listener captures this row's file, so each rebind installs a fresh one.
        val file = rosFilesFiltered[position]
        holder.setData(file)
        holder.background.setOnClickListener {
            // The back row pops one level, e.g. stack ["flash", "flash/logs"] returns to "flash";
            // a directory pushes its full path; plain files ignore taps.
            if (file.isBack) {
                pathStack.pop()
                filterList()
                notifyDataSetChanged()
            } else
            if (file.isDir) {
                pathStack.add(file.path)
                filterList()
                notifyDataSetChanged()
            }
        }
        // Applied after setData, so this visibility is the one that stands.
        holder.rightButton.setVisible(!uploadMode)
        holder.rightButton.setOnClickListener {
            // Local ids that tie each menu entry to its action in onSelected.
            val ID_DOWNLOAD = 1L
            val ID_RENAME = 2L
            val ID_DELETE = 3L
            val items = ArrayList<BthPopupMenuItem>()
            items.add(BthPopupMenuItem(ID_DOWNLOAD, R.drawable.outline_file_download_24, activityContext.getString(R.string.fileman_download)))
            items.add(BthPopupMenuItem(ID_RENAME, R.drawable.outline_drive_file_rename_outline_24, activityContext.getString(R.string.fileman_rename)))
            items.add(BthPopupMenuItem(ID_DELETE, R.drawable.outline_file_download_24, activityContext.getString(R.string.fileman_delete), R.color.text_red))

            val menu = BthPopupMenu(activityContext, items)
            menu.height = LinearLayout.LayoutParams.WRAP_CONTENT
            // 200 dp converted to pixels, e.g. 400 px at density 2.0.
            menu.width = (200 * activityContext.resources.displayMetrics.density).toInt()
            menu.isOutsideTouchable = true
            menu.isFocusable = true
            menu.setSelectedListener(object : BthPopupMenuAdapter.SelectedListener {
                override fun onSelected(position: Int, item: BthPopupMenuItem) {
                    when(item.id) {
                        ID_DOWNLOAD -> performFileDownload(file.path, activityContext)
                        ID_RENAME -> performFileRename(file.name, file.baseDir, file.ID, activityContext)
                        ID_DELETE -> performFileDelete(file.name, file.ID, activityContext)
                    }
                    menu.dismiss()
                }
            })
            menu.show(activityContext, it)
        }
    }


    /**
     * Example: at "flash" with dir "b", file "a.txt" and dir "a" whose baseDir is "flash", the
     * result is back, "a", "b", "a.txt". Entries of other directories are skipped because baseDir
     * must equal getDir() exactly. Callers notify the adapter afterwards.
     */
    fun filterList() {
        val files = LinkedList<RosFile>()
        val dirs = LinkedList<RosFile>()
        val usual = LinkedList<RosFile>()
        if (pathStack.isNotEmpty()) {
            files.add(RosFile.back())
        }
        rosFiles.forEach {
            if (it.baseDir == getDir()) {
                if (it.isDir) {
                    dirs.add(it)
                } else
                    if (!uploadMode)
                        usual.add(it)
            }
        }
        // Directories and files are sorted separately by name so that all directories come before
        // any file.
        if (dirs.size > 1) {
            dirs.sortWith(compareBy {it.name})
        }
        if (usual.size > 1) {
            usual.sortWith(compareBy {it.name})
        }
        files.addAll(dirs)
        files.addAll(usual)
        rosFilesFiltered = files
    }

    private fun performFileDownload(filePath: String, activity: MainActivity) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        // The suggested document name is the last path segment, e.g. "flash/logs/a.txt" gives
        // "a.txt".
        intent.putExtra(Intent.EXTRA_TITLE, filePath.split("/").last())
        // Stored on the activity before launch so the path is already in place when the picker's
        // result comes back.
        activity.filemanDownloadPath = filePath
        activity.filemanDownloadResultLauncher.launch(intent)
    }


    private fun performFileRename(fileName: String, dirName: String, fileId: Int, activity: MainActivity) {
        // The dialog is prefilled with the current name; the text entered is read back as cd.text.
        val dialog = ConfirmDialog.create(activity, activity.getString(R.string.fileman_confirm_rename), null, "File name" to fileName)
        dialog.setLeftButton(activity.getString(R.string.cancel), { true }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
        dialog.setRightButton(activity.getString(R.string.fileman_rename), { cd ->
            Thread {
                // The entered name is placed under the file's own directory, so baseDir "flash"
                // with "a.txt" gives "flash/a.txt", and at the root (baseDir "") just "a.txt".
                val newFileName = if (dirName.isNotEmpty()) dirName+"/"+cd.text else cd.text
                // Sending runs on a new thread so the dialog callback does not wait on the
                // connection; the lists are not edited here, so the visible rename arrives through
                // the poller's change callback.
                val message = Message(true, 16646147, intArrayOf(72)).apply {
                    stdId = fileId
                    addField(NovaFileman.NAME, newFileName)
                }
                // Only failures are reported, and the toast goes through runOnUiThread so it is
                // shown on the main thread whichever thread delivers the reply.
                activity.connection?.sendMessage(message) {
                    if (it.hasErrors()) {
                        activity.runOnUiThread { Toast.makeText(activity, it.getError(), Toast.LENGTH_SHORT).show() }
                    }
                }
            }.start()
            true
        }, ConfirmDialog.ButtonStyle.GREEN)
        dialog.show()

    }

    private fun performFileDelete(fileName: String, fileId: Int, activity: MainActivity) {
        // fileName is only shown in the dialog; the message identifies the entry by fileId alone.
        val dialog = ConfirmDialog.create(activityContext, activityContext.getString(R.string.fileman_confirm_delete), fileName)
        dialog.setLeftButton(activityContext.getString(R.string.no), { true }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
        dialog.setRightButton(activityContext.getString(R.string.yes), {
            Thread {
                // The row is not removed here; it disappears once the poller reports the removal.
                val message = Message(true, 16646150, intArrayOf(72)).apply {
                    stdId = fileId
                }
                activity.connection?.sendMessage(message) {
                    if (it.hasErrors()) {
                        activity.runOnUiThread { Toast.makeText(activity, it.getError(), Toast.LENGTH_SHORT).show() }
                    }
                }
            }.start()
            true
        }, ConfirmDialog.ButtonStyle.RED)
        dialog.show()
    }



    override fun getItemCount() = rosFilesFiltered.size
    override fun getItemId(position: Int) = rosFilesFiltered[position].ID.toLong()

    /**
     * Returns the full path of the open directory, or "" at the root, matching the baseDir of the
     * entries it contains.
     */
    fun getDir(): String {
        return if (pathStack.isEmpty())
            ""
        else
            pathStack.peek()
    }


    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val background = view.findViewById<LinearLayout>(R.id.background)
        val titleText = view.findViewById<TextView>(R.id.titleText)
        val subtitleText = view.findViewById<TextView>(R.id.subtitleText)
        val rightButton = view.findViewById<ImageView>(R.id.rightButton)
        val iconView = view.findViewById<ImageView>(R.id.icon)

        private fun tintIcon(imageView: ImageView, res: Int) {
            imageView.drawable.setTint(imageView.context.getColor(res))
        }

        /**
         * Resolves title, icon, tint and subtitle for one entry; types other than DIR and PACKAGE
         * keep the generic file icon.
         */
        fun setData(rosFile: RosFile) {
            var title = rosFile.name
            // The size text is computed for every entry but only shown for non-directory files.
            val size = MtUtils.humanReadableByteCount(rosFile.size, true)
            var subTitle = ""
            var icon = R.drawable.outline_insert_drive_file_24
            var iconColor = R.color.white_80
            var showRightButton = true
            if (rosFile.isBack) {
                title = "..."
                icon = R.drawable.baseline_keyboard_return_24
                iconColor = R.color.white_60
                showRightButton = false
            } else {
                when(rosFile.type) {
                    RosFile.Type.DIR -> {
                        icon = R.drawable.baseline_folder_24
                        iconColor = R.color.accent_yellow
                    }
                    RosFile.Type.PACKAGE -> {
                        icon = R.drawable.outline_folder_zip_24
                        iconColor = R.color.white_80
                    }
                    else -> {}
                }
                // Directories show no size
                subTitle = if (rosFile.isDir) "" else size
            }
            titleText.text = title
            // A blank subtitle hides the line, so directories and the back row show only a title.
            subtitleText.setVisible(subTitle.isNotBlank())
            subtitleText.text = subTitle

            rightButton.setVisible(showRightButton)
            iconView.setImageResource(icon)
            tintIcon(iconView, iconColor)
        }
    }


    /**
     * Only sets the flag; the shown rows change once filterList runs and the adapter is notified.
     */
    fun setUploadMode() {
        uploadMode = true
    }

}
