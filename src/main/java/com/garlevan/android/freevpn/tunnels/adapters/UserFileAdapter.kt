/*
 * Loads a remote user's file list and its shares on a background thread, and gives each row a
 * popup menu to download, create or edit a share, or delete the file. A reload clears both
 * collections, refills the files sorted by sort key, and fetches shares only if listing the files
 * gave no error. It then reports the current path and the last error to onLoaded. Menu actions
 * call the manager, update the row's progress bar or loading state on the main looper, and call
 * getFiles() again after a share is saved or a delete finishes.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.dialogs.ConfirmDialog
import com.garlevan.android.freevpn.dialogs.FileShareDialog
import com.garlevan.android.freevpn.dialogs.LoginDialog
import com.garlevan.android.freevpn.tunnels.model.FileShare
import com.garlevan.android.freevpn.tunnels.model.UserFileManager
import com.garlevan.android.freevpn.views.BthPopupMenu
import com.garlevan.android.freevpn.views.BthPopupMenuAdapter
import com.garlevan.android.freevpn.views.BthPopupMenuItem

class UserFileAdapter(val activityContext: MainActivity,
                      val manager: UserFileManager,
                      onLoaded: (String, String) -> Unit,
                      onLoad: () -> Unit
) : BaseFileAdapter(onLoaded, onLoad) {

    // Serialises background reloads of the file and share lists
    private val LOCK = Any()

    /**
     * The worker lists currentPath, not the path argument, so it uses whatever path is current
     * once the base call returns.
     */
    override fun getFiles(path: String) {
        super.getFiles(path)
        Thread {
            // Holding the lock makes overlapping reloads run one after another, so two workers
            // never clear and refill userFiles and userShares at the same time.
            synchronized(LOCK) {
                onLoad()
                val list = manager.getFileList(currentPath)
                error = list.second
                userShares.clear()
                userFiles.clear()
                userFiles.addAll(list.first.sortedBy { it.sortKey })
                if (error.isBlank()) {
                    val shareList = manager.getShareList(currentPath)
                    if (shareList.second.isBlank())
                        userShares.putAll(shareList.first)
                    // The share error replaces the file error, so the reported error comes from
                    // the last step that ran. For example, if the files load but the shares fail,
                    // the files are shown, the share map stays empty and the share error is
                    // reported.
                    error = shareList.second
                }
                onLoaded(currentPath, error)
            }
        }.start()
    }

    override fun onRightButton(viewHolder: ViewHolder, baseFile: BaseFile, fileShare: FileShare?) {
        val ID_DOWNLOAD = 1L
        val ID_SHARE_LINK = 2L
        val ID_DELETE = 3L
        val items = ArrayList<BthPopupMenuItem>()
        val context = viewHolder.background.context
        if (baseFile.isFile()) {
            items.add(BthPopupMenuItem(ID_DOWNLOAD, R.drawable.outline_file_download_24,
                context.getString(R.string.download), R.color.white))
        }

        // The share entry needs manager version 1 or higher and a tunnel that is not itself a
        // share. Its label reads edit when the row already has a share.
        if (manager.version >= 1 && !manager.tunnelConfig.isShare) {
            val text = if (fileShare != null) R.string.edit else R.string.share
            items.add(BthPopupMenuItem(ID_SHARE_LINK, R.drawable.baseline_share_24,
                context.getString(text), R.color.white))
        }
        items.add(BthPopupMenuItem(ID_DELETE, R.drawable.icon_trash_bin_outline,
            context.getString(R.string.delete), R.color.text_red))


        val menu = BthPopupMenu(context, items)
        menu.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Converts 200 dp to pixels: at density 2.0 the menu is 400 px wide.
        menu.width = (200 * context.resources.displayMetrics.density).toInt()
        menu.isOutsideTouchable = true
        menu.isFocusable = true
        menu.setSelectedListener(object : BthPopupMenuAdapter.SelectedListener {
            override fun onSelected(position: Int, item: BthPopupMenuItem) {
                if (item.id == ID_DOWNLOAD) {
                    viewHolder.progressBar.visibility = View.VISIBLE
                    // The completion callback posts to the main looper before hiding the progress
                    // bar, since it may not run on the UI thread.
                    manager.downloadFile(baseFile) {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            viewHolder.progressBar.visibility = View.GONE
                        }
                    }
                    menu.dismiss()
                } else if (item.id == ID_SHARE_LINK) {
                    // Passes -1 as the share id when the row has no share. Saving the dialog
                    // triggers a reload.
                    val dialog = FileShareDialog.create(activityContext, manager.tunnelConfig, baseFile,
                        fileShare?.id ?: -1 , null) {
                        getFiles()
                    }
                    // The login dialog appears first. Its callback binds the connection it returns
                    // into the share dialog and only then shows that dialog on the UI thread.
                    val dialogLogin = LoginDialog.create(activityContext, manager.tunnelConfig) {
                        dialog.bindConnection(it)
                        activityContext.runOnUiThread {
                            dialog.show()
                        }
                    }
                    activityContext.runOnUiThread {
                        dialogLogin.show()
                    }
                    menu.dismiss()
                } else if (item.id == ID_DELETE) {
                    // Only non-empty directories ask for confirmation, and only when the manager
                    // supports removing directories. Anything else is deleted at once.
                    if (baseFile.isDir() && baseFile.size > 0 && manager.supportsDirRemove) {
                        ConfirmDialog.create(context, context.getString(R.string.dir_not_empty), context.getString(R.string.dir_not_empty_confirm))
                            .setLeftButton(context.getString(R.string.no), {
                                true
                            }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
                            .setRightButton(context.getString(R.string.yes), {
                                deleteFile()
                                true
                            }, ConfirmDialog.ButtonStyle.RED).show()
                    } else {
                        deleteFile()
                    }
                    menu.dismiss()
                }
            }

            // A non-blank result from deleteFile is an error message: the row's loading state is
            // cleared and the message is shown as a toast. The list reloads either way.
            private fun deleteFile() {
                viewHolder.setLoading(true)
                Thread {
                    val result = manager.deleteFile(baseFile)
                    val handler = Handler(Looper.getMainLooper())
                    if (result.isNotBlank()) {
                        handler.post {
                            viewHolder.setLoading(false)
                            Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
                        }
                    }
                    getFiles()
                }.start()
            }
        })
        menu.show(context, viewHolder.rightButton)
    }
}
