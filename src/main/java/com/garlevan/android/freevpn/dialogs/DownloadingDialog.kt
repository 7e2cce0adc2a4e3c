package com.garlevan.android.freevpn.dialogs

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile

import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.api.connection.Connection
import com.garlevan.android.freevpn.api.connection.downloadFile
import com.garlevan.android.freevpn.api.connection.uploadFile
import com.garlevan.android.freevpn.utils.MtUtils

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Progress dialog shared by downloads and uploads. It is driven through onTransfer and shown only
 * when the transfer reports started().
 */
class DownloadingDialog(context: Context,
                        action : String?,
                        action_completed: String,
                        fname: String?) : Dialog(context) {

    interface OnDismissDialog {
        fun onDismiss(downloaded: Boolean) // true if action completed, false otherwise
    }

    private val activity : MainActivity
    private val percent_bar : ProgressBar
    private val title : TextView
    private val subtitle : TextView
    private val percent_text : TextView
    private val bytes_text : TextView
    private val cancel : Button
    private var downloaded = false
    var isInterupted = false // flag for stopping actual downloading after user closed dialog
    private var onDismiss : OnDismissDialog?  = null
    private var started : Long = 0L
    private var filesize = -1
    private var dl_total_str = ""
    private var completed_text = ""

    init {
        // Back and outside taps cannot close the dialog, so the cancel button is the only way out
        // and it always raises isInterupted first.
        setCancelable(false)
        completed_text = action_completed
        // Throws ClassCastException unless the dialog is created from MainActivity.
        activity = context as MainActivity
        setContentView(R.layout.download_dialog)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT)
        percent_bar = findViewById(R.id.percent_bar)
        title = findViewById(R.id.title)
        title.text = action
        subtitle = findViewById(R.id.subtitle)
        percent_text = findViewById(R.id.percent_text)
        bytes_text = findViewById(R.id.bytes_text)
        subtitle.text = fname
        cancel = findViewById(R.id.cancel)
        cancel.setOnClickListener {
            isInterupted = true
            dismiss()
        }
    }

    /**
     * Until this is called filesize stays at -1. The formatted total is cached because every
     * progress update reuses it.
     */
    public fun setFileSize(size: Int) {
        filesize = size
        dl_total_str = MtUtils.humanReadableByteCount(filesize, false)
    }

    public fun setProgress(downloaded: Int) {
        // Progress can be reported from the transfer thread, so every view update is posted to the
        // UI thread.
        activity.runOnUiThread({
            // Reaching exactly the announced size switches the dialog to its completed state
            // instead of drawing another progress step.
            if (downloaded == filesize) {
                readyToDismiss()
            } else {
                // Integer percentage of the total, e.g. 512 of 2048 bytes gives (100*512/2048) =
                // 25.
                val percent = (100f*downloaded/filesize).toInt()
                // Seconds since started() stamped the transfer, so the speed is an average over
                // the whole transfer rather than a current rate.
                val elapsed = (System.currentTimeMillis()-started)/1000.0
                val bps = downloaded/elapsed
                val speed = MtUtils.humanReadableByteRate(bps.toLong(), true)
                val bytes_left = filesize-downloaded
                // Seconds remaining at the average rate so far, e.g. 1536 bytes left at 512 B/s
                // gives 3 seconds.
                val eta = MtUtils.clockToString((bytes_left/bps).toInt())

                percent_bar.progress = percent
                percent_text.text = "" + percent + "%\n" + eta
                bytes_text.text = "" +
                        MtUtils.humanReadableByteCount(downloaded, false) +
                        "/" + dl_total_str + "\n" + speed
            }
        })
    }

    private fun readyToDismiss() {
        // Set before the button turns into OK, so closing the dialog after completion reports
        // success to the listener.
        downloaded = true
        percent_bar.progress = 100
        percent_text.text = "100%"
        title.text = completed_text
        bytes_text.text = "$dl_total_str/$dl_total_str"
        cancel.setText(android.R.string.ok)
    }


    public val onTransfer = object : Connection.OnTransfer {
        override fun started() {
            // The start time must be set before the first progress call, because the speed and ETA
            // are measured from it.
            started = System.currentTimeMillis()
            setProgress(0)
            show()
        }

        override fun setTotalBytes(size: Int) {
            setFileSize(size)
        }

        override fun setProgress(progress: Int) {
            this@DownloadingDialog.setProgress(progress)
        }

        // The transfer polls this so it can stop once the user has closed the dialog.
        override fun isInterrupted(): Boolean {
            return isInterupted
        }

        override fun onCompleted() {
            // do nothing
        }
    }

    public fun setOnDismiss(onDismiss: OnDismissDialog?) {
        this.onDismiss = onDismiss
    }

    /**
     * The listener runs on every close, whether by cancel or by OK after completion, and receives
     * whether the transfer finished.
     */
    override fun dismiss() {
        super.dismiss()
        onDismiss?.onDismiss(downloaded)
    }

    companion object {
        fun downloadFile(connection: Connection, context: Context, title: String, folder: File) {
            if (!folder.exists()) {
                folder.mkdir()
            }
            // Keeps the last path segment and ignores a trailing slash, e.g. "dir/a.txt/" gives
            // "a.txt".
            val temp = title.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val real_fname = temp[temp.size-1]

            // ask user for file name :)
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Save as")
            val layout = LinearLayout(context)
            val input = EditText(context)
            input.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            input.setText(real_fname)
            layout.addView(input)

            builder.setView(layout)

            builder.setPositiveButton(android.R.string.ok, { dialog, which ->
                val new_fname = input.text.toString().trim { it <= ' ' }.replace(Regex("[^a-zA-Z0-9.-]"), "_")
                val fpath = folder.absolutePath + "/" + new_fname
                val file = File(fpath)
                val d = DownloadingDialog(context,
                                            "Downloading",
                                            "Download complete",
                                            title)
                d.setOnDismiss(object : OnDismissDialog{
                    override fun onDismiss(downloaded: Boolean) {
                        // if not downloaded, delete partially downloaded file
                        if (!downloaded) {
                            if (file.exists()) {
                                file.delete()
                            }
                        }
                    }
                })
                // An existing file is only replaced after the user confirms, and it is deleted
                // before the new download starts.
                if (file.exists()) {
                    val ask_dialog = AlertDialog.Builder(context)
                    ask_dialog.setTitle("file_exists: $new_fname")
                    ask_dialog.setNegativeButton(android.R.string.no, null)
                    ask_dialog.setPositiveButton(android.R.string.yes, { dialog, which ->
                        file.delete()
                        try {
                            connection.downloadFile(title, fpath, d.onTransfer)
                        } catch (e: FileNotFoundException) {
                            Toast.makeText(context, "R.string.file_not_found", Toast.LENGTH_SHORT).show()
                        }
                    })
                    ask_dialog.show()
                } else {
                    try {
                        connection.downloadFile(title, fpath, d.onTransfer)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
            })
            builder.setNegativeButton(android.R.string.cancel, { dialog, which -> });

            builder.show()
        }

        fun uploadFile(connection: Connection, context: Context, file: File, root: String) {
            // ask user for the target file name
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Save as")
            val layout = LinearLayout(context)
            val input = EditText(context)
            input.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            input.setText(file.name)
            layout.addView(input)

            builder.setView(layout)

            // Ensures exactly one slash between the folder and the name, whether or not root
            // already ends with one.
            val with_slash = if (!root.endsWith("/")) "$root/" else root

            builder.setPositiveButton(android.R.string.ok, { dialog, which ->
                val fpath = with_slash + input.text.toString().trim { it <= ' ' }
                val d = DownloadingDialog(context,
                        "Uploading",
                        "Upload complete",
                        file.name)
                try {
                    connection.uploadFile(fpath, file, d.onTransfer)
                } catch (e : FileNotFoundException) {
                    e.printStackTrace()
                }
            })
            builder.setNegativeButton(android.R.string.cancel, { dialog, which -> })

            builder.show()
        }

        /*
        Uploads file using new uri as source
         */
        fun uploadFile(connection: Connection, context: Context, uri: Uri, root: String) {
            // check for folder name :)
            val file = DocumentFile.fromSingleUri(context, uri)
            // The DocumentFile name is used when one is available, otherwise the raw uri path.
            // path!! throws if the chosen value is null.
            var path = uri.path
            if (file != null) {
                path = file.name
            }
            // Only the last path segment is offered as the default name.
            val fname_list = path!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val fname  = fname_list[fname_list.size-1]

            var dialog_folder = root
            if (!root.endsWith("/")) {
                dialog_folder += "/"
            }

            val confirmation = ConfirmDialog.create(context,
                    context.getString(R.string.fileman_confirm_rename),
                    null,
                    Pair("File name", fname))
            confirmation.setLeftButton(context.getString(R.string.cancel),
                    {  // remove dialog
                        true
                    },
                    ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
            confirmation.setRightButton(context.getString(R.string.fileman_upload),
                    { cd : ConfirmDialog ->
                        val new_fname = cd.text.trim { it <= ' ' }
                        val fpath = dialog_folder + new_fname
                        val d = DownloadingDialog(context,
                                "Uploading",
                                "Uplaod complete",
                                fpath)
                        try {
                            connection.uploadFile(context, fpath, uri, d.onTransfer)
                        } catch (e : FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e : IOException) {
                            e.printStackTrace()
                        }
                        // Returning true removes the dialog, as the cancel button does, even when
                        // the upload call threw.
                        true
                    },
                    ConfirmDialog.ButtonStyle.GREEN)
            confirmation.show()
        }

        // HELPER FUNCTIONS
        fun doDownload(connection: Connection, context: Context, title: String, uri: Uri) {
            val d = DownloadingDialog(context,
                                    "Downloadong",
                                    "Download complete",
                                    title)
            d.setOnDismiss(object : OnDismissDialog{
                override fun onDismiss(downloaded: Boolean) {
                }
            })
            try {
                connection.downloadFile(context, title, uri, d.onTransfer)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }

        fun doUpload(connection: Connection, context: Context, title: String, uri: Uri) {
            val d = DownloadingDialog(context,
                                        "Uploading",
                                        "Upload complete",
                                        title)
            d.setOnDismiss(object : OnDismissDialog{
                override fun onDismiss(downloaded: Boolean) {
                }
            })
            try {
                connection.uploadFile(context, title, uri, d.onTransfer)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

}
