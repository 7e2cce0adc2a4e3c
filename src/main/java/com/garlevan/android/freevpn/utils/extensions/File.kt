/*
 * Wraps a file as an OkHttp request body that streams it to the sink in chunks of up to 4096
 * bytes, flushing after each chunk and then calling onProgress. The callback gets the file, the
 * new percentage, the previous percentage and the running byte total, and the declared content
 * length is the file size.
 */
package com.garlevan.android.freevpn.utils.extensions

import android.util.Log
import java.io.File
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

fun File.asProgressRequestBody(
    contentType: MediaType? = null,
    onProgress: (file: File, progress: Float, oldProgress: Float, bytesRead: Long) -> Unit
): RequestBody {
    return object : RequestBody() {
        override fun contentType() = contentType

        override fun contentLength() = length()

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            Log.d("FILEM", "write sink")
            source().use { source ->
                var totalBytesRead = 0L
                var oldProgress = 0f
                 var bytesRead :Long
                 // An empty file gives -1 on the first read, so onProgress is never called.
                 while (source.read(sink.buffer, 4096L).also { bytesRead = it } != -1L) {
                    totalBytesRead += bytesRead
                    sink.flush()
                    // Percentage of the whole file sent so far, e.g. 8192 of 16384 bytes gives
                    // 50.0.
                    val progress: Float = (totalBytesRead.toFloat()/length())*100
                    onProgress(this@asProgressRequestBody, progress,oldProgress, totalBytesRead)
                    oldProgress = progress
                }
            }
        }
    }
}
