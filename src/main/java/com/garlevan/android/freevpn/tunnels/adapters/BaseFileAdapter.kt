/*
 * Shows a browsable list of files in a RecyclerView, and subclasses supply how a directory's
 * contents are loaded and what each row's right-hand button does. getFiles records the path to
 * show, and the list is read from userFiles while userShares supplies share links keyed by file
 * path. Each bound row takes its file from userFiles by position and looks up a share by that
 * file's path to decide whether to show a copy-link button. Tapping a directory row clears the
 * list and calls getFiles on a new thread, and back moves to the parent path. When error is
 * non-blank, the whole list collapses to a single error row.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import android.content.ClipData
import android.content.ClipboardManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.tunnels.model.FileShare
import com.garlevan.android.freevpn.utils.extensions.setVisible

import java.util.HashMap
import java.util.LinkedList

abstract class BaseFileAdapter(
    protected val onLoaded: (path: String, error: String) -> Unit,
    protected val onLoad: () -> Unit
): RecyclerView.Adapter<BaseFileAdapter.ViewHolder>() {
    /**
     * Holds the rows for currentPath; it is indexed by adapter position when binding, so its order
     * is the display order.
     */
    protected val userFiles = LinkedList<BaseFile>()
    /**
     * Share entries are keyed by file path, and a row shows its share button only when its path
     * has an entry here.
     */
    protected val userShares = HashMap<String, FileShare>()
    /**
     * Non-blank text makes getItemCount return 1 and makes every bind render this message instead
     * of a file.
     */
    internal var error: String = ""

    /**
     * Reports currentPath with an empty error through onLoaded, so it is called before navigating
     * and still reports the directory being left.
     */
    private fun clearFiles() {
        this.userFiles.clear()
        this.onLoaded(this.currentPath, "")
    }

    protected var currentPath = ""

    /**
     * The base version only records the path, and calling it with the default argument keeps the
     * current directory.
     */
    open fun getFiles(path: String = this.currentPath) {
        this.currentPath = path
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_user_file, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Resets a recycled holder that may still be in its loading state.
        holder.setLoading(false)
        // A non-blank error replaces the file list with a single error row
        if (error.isNotBlank()) {
            // A holder recycled from a file row keeps its old visibility, so each file-only view
            // is hidden explicitly.
            holder.rightButton.setVisible(false)
            holder.sizeText.visibility = View.GONE
            holder.dateText.visibility = View.GONE
            holder.shareButton.visibility = View.GONE

            holder.titleText.text = error
            holder.setIcon(R.drawable.mt_error_32, R.color.text_red)
        } else {
            val file = userFiles[position]
            holder.setData(file, this)
        }
    }

    override fun getItemCount(): Int = if(error.isNotBlank()) 1 else userFiles.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val background: LinearLayout = view.findViewById(R.id.background)
        val titleText: TextView = view.findViewById(R.id.titleText)
        val sizeText: TextView = view.findViewById(R.id.sizeText)
        val dateText: TextView = view.findViewById(R.id.dateText)
        val rightButton: ImageView = view.findViewById(R.id.rightButton)
        val shareButton: ImageView = view.findViewById(R.id.shareButton)
        val iconView: ImageView = view.findViewById(R.id.icon)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)

        private fun tintIcon(imageView: ImageView, res: Int) {
            imageView.drawable.setTint(imageView.context.getColor(res))
        }

        fun setIcon(@DrawableRes icon: Int, @ColorRes color: Int) {
            iconView.setImageResource(icon)
            tintIcon(iconView, color)
        }

        /**
         * The share button is reset to hidden and shown again only if this path has a share, and
         * every listener is replaced on each bind, because holders are reused across files.
         */
        fun setData(baseFile: BaseFile, adapter: BaseFileAdapter) {
            titleText.text = baseFile.name

            sizeText.text = baseFile.getSizeStr()
            dateText.text = baseFile.getDateStr()

            shareButton.setVisible(false)
            rightButton.setVisible(true)
            val share = adapter.userShares[baseFile.path]

            if (share != null) {
                shareButton.setVisible(true)
                shareButton.setOnClickListener {
                    val clipboard = ContextCompat.getSystemService(it.context, ClipboardManager::class.java)
                    // The clip label is the file name, and the copied text is the share's url.
                    val clip = ClipData.newPlainText(baseFile.name, share.url)
                    clipboard?.setPrimaryClip(clip)
                }
            }

            // Only DIRECTORY gets the folder icon, while FILE and UNKNOWN both fall through to the
            // generic file icon.
            val icon = when (baseFile.type) {
                BaseFileType.DIRECTORY -> {
                    Pair(R.drawable.baseline_folder_24, R.color.accent_yellow)
                }
                else -> Pair(R.drawable.outline_insert_drive_file_24, R.color.white_80)
            }
            setIcon(icon.first, icon.second)

            background.setOnClickListener {
                // Taps on rows for which isDir() is false do nothing.
                if (baseFile.isDir()) {
                    adapter.clearFiles()
                    // getFiles runs on a new thread, so an override of it is called off the UI
                    // thread.
                    Thread {
                        adapter.getFiles(baseFile.path)
                    }.start()
                }
            }

            rightButton.setOnClickListener {
                adapter.onRightButton(this, baseFile, share)
            }

            // This hook is called last, so a subclass can change anything set above.
            adapter.setData(this, baseFile)
        }

        fun setLoading(loading: Boolean) {
            rightButton.setVisible(!loading)
            progressBar.setVisible(loading)
        }
    }

    /**
     * The subclass chooses the action, and share is null when userShares has no entry for the
     * file's path.
     */
    protected abstract fun onRightButton(viewHolder: ViewHolder, baseFile: BaseFile, share: FileShare?)

    protected open fun setData(viewHolder: ViewHolder, baseFile: BaseFile) {}

    fun back() {
        // Drops the last segment, so "/a/b" becomes "/a", "/a" becomes "", and a path with no
        // slash such as "a" also becomes "".
        getFiles(currentPath.substringBeforeLast("/", ""))
    }

    fun getCurrentDir() = currentPath

    /**
     * Both "" and "/" count as root, so calling back from "/a" (which gives "") lands at root.
     */
    fun isAtRoot() = currentPath.isBlank() || currentPath == "/"
}
