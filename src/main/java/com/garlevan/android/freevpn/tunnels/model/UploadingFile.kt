package com.garlevan.android.freevpn.tunnels.model

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.garlevan.android.freevpn.VPNApplication
import java.io.File
import java.io.FileNotFoundException
import okhttp3.Call

/**
 * One file being uploaded by UserFileManager.uploadFile. file is what is sent; doc gives the name
 * it is sent under. progress is a percentage, above 100 once the server has answered; a failed
 * upload has error set.
 */
class UploadingFile(val doc: DocumentFile?, val file: File) {
    val size: Long = file.length()

    @Volatile
    var progress = 0f
    @Volatile
    var uploaded = 0L
    @Volatile
    var error = ""
    @Volatile
    var call: Call? = null

    companion object {
        /**
         * A file: uri is sent from its own file. Any other uri is read through the content
         * resolver into a copy under the cache dir first, so this blocks for the copy.
         */
        fun fromUri(uri: Uri): UploadingFile {
            val context = VPNApplication.get()
            if (uri.scheme == "file") {
                val file = File(uri.path!!)
                return UploadingFile(DocumentFile.fromFile(file), file)
            }
            val dir = File(context.cacheDir, "uploads")
            dir.mkdirs()
            val copy = File.createTempFile("upload", null, dir)
            val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            input.use { source ->
                copy.outputStream().use { source.copyTo(it) }
            }
            return UploadingFile(DocumentFile.fromSingleUri(context, uri), copy)
        }
    }
}
