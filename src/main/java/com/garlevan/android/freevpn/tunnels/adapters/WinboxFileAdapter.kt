/*
 * Lists the files a WinboxFileManager returns, loading and deleting them on background threads and
 * applying results on the main thread. getFiles trims leading slashes, passes the path to the base
 * class, then on a new thread calls onLoad and asks the manager for the list under currentPath.
 * The reply refills userFiles sorted by sortKey and reports through onLoaded. Each row's right
 * button opens a one-item delete menu; a delete shows any error as a toast and then reloads.
 * Clicking a non-directory row hands its path to onSelect.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Toast
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.tunnels.model.FileShare
import com.garlevan.android.freevpn.tunnels.model.WinboxFileManager
import com.garlevan.android.freevpn.utils.extensions.setVisible
import com.garlevan.android.freevpn.views.BthPopupMenu
import com.garlevan.android.freevpn.views.BthPopupMenuAdapter
import com.garlevan.android.freevpn.views.BthPopupMenuItem

class WinboxFileAdapter(
    private val manager: WinboxFileManager,
    onLoaded: (path: String, err: String) -> Unit,
    onLoad: () -> Unit,
): BaseFileAdapter(onLoaded, onLoad) {

    /**
     * One lock per adapter, so list requests from overlapping getFiles threads go to the manager
     * one at a time.
     */
    private val LOCK = Object()

    override fun setData(
        viewHolder: ViewHolder,
        baseFile: BaseFile
    ) {
        viewHolder.sizeText.setVisible(baseFile.isDir().not())
        // Directories get no click listener here.
        if (baseFile.isDir().not()) {
            viewHolder.background.setOnClickListener { onSelect.invoke(baseFile.path) }
        }
    }

    override fun onRightButton(
        viewHolder: ViewHolder,
        baseFile: BaseFile,
        fileShare: FileShare?
    ) {
        val items = mutableListOf<BthPopupMenuItem>()
        items.add(BthPopupMenuItem(
            2L,
            R.drawable.icon_trash_bin_outline,
            viewHolder.background.context.getString(R.string.delete),
            R.color.text_red
        ))
        val menu = BthPopupMenu(viewHolder.background.context, items)
        menu.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The width is 200 dp in pixels, so a density of 2.0 gives 400 px.
        menu.width = (200 * viewHolder.background.resources.displayMetrics.density).toInt()
        menu.isOutsideTouchable = true
        menu.isFocusable = true
        menu.setSelectedListener(object: BthPopupMenuAdapter.SelectedListener {
            override fun onSelected(
                position: Int,
                item: BthPopupMenuItem
            ) {
                // 2L matches the only item added above.
                if (item.id == 2L) {
                    viewHolder.setLoading(true)
                    Thread {
                        manager.deleteFile(baseFile) { err ->
                            val handler = Handler(Looper.getMainLooper())
                            if (err.isNotBlank()) {
                                handler.post {
                                    viewHolder.setLoading(false)
                                    Toast.makeText(viewHolder.background.context, err, Toast.LENGTH_SHORT).show()
                                }
                            }
                            // The list reloads after every delete callback, whether or not it
                            // failed.
                            getFiles()
                        }
                    }.start()
                    menu.dismiss()
                }
            }
        })
        menu.show(viewHolder.background.context, viewHolder.rightButton)
    }

    override fun getFiles(path: String) {
        // A path such as "/flash/a" becomes "flash/a" before currentPath is read below.
        super.getFiles(path.trimStart('/'))
        Thread {
            synchronized(LOCK) {
                onLoad.invoke()
                manager.getFileList(currentPath) { list, err ->
                    // The list the rows are bound from changes on the main thread only.
                    Handler(Looper.getMainLooper()).post {
                        userFiles.clear()
                        // A null error becomes an empty string for onLoaded.
                        error = err ?: ""
                        userFiles.addAll(list.sortedBy { it.sortKey })
                        onLoaded.invoke(currentPath, error)
                    }
                }
            }
        }.start()
    }

    /**
     * The default does nothing until a caller assigns a handler.
     */
    var onSelect: (path: String) -> Unit = { }
}
