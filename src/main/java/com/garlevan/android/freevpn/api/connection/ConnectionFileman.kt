/*
 * Moves files between the device and the connection's file manager, one chunk per request-reply
 * round trip. A download opens the remote file for reading and takes the size and session id from
 * the reply. downloadMore then requests a chunk, writes it and calls itself from its own reply
 * handler until the byte count reaches the size or the transfer is interrupted. An upload opens
 * the remote file for writing, and uploadMore sends chunks the same way. While each chunk is in
 * flight, it reads the next one ahead into nextData, keyed by the input stream. OnTransfer hears
 * of the start, the total size and the progress, and of completion on downloads.
 */
package com.garlevan.android.freevpn.api.connection

import android.content.Context
import android.net.Uri
import android.util.Log
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.message.MessageHandler
import com.garlevan.android.freevpn.api.nova.Nova
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Chunk read ahead by uploadMore for the next call of the upload reading that stream; none means
 * the next call reads from the stream itself.
 */
private val nextData = ConcurrentHashMap<InputStream, ByteArray>()

@Throws(FileNotFoundException::class)
fun Connection.downloadFile(
    context: Context,
    filename: String,
    uri: Uri,
    onTransfer: Connection.OnTransfer,
) {
    onTransfer.started()
    // The stream is opened before the request is sent. Only the reply handlers close it, on an
    // error reply, a failed write, the last chunk or an interruption.
    val fos = context.contentResolver.openOutputStream(uri)

    val msg = Message(true, Nova.fileman.CMD_OPEN_READ, intArrayOf(2, 2)).apply {
        addField(Nova.fileman.NAME, filename)
    }
    val handler = MessageHandler(msg).apply {
        setOnMessageReceived { reply ->
            if (reply.hasErrors()) {
                Log.e("connection", "Failed to download '$filename': ${reply.error}")
                fos?.close()
                return@setOnMessageReceived
            }

            // The open reply carries the file size and, as stdId, the session id that every later
            // read request must carry.
            val filesize = reply.findField(Nova.fileman.SIZE).int!!
            onTransfer.setTotalBytes(filesize)

            downloadMore(reply.stdId, 0, filesize, fos, onTransfer)
        }
    }
    sendMessage(handler)
}

fun Connection.downloadFile(
    filename: String,
    os: OutputStream,
    onTransfer: Connection.OnTransfer,
) {
    onTransfer.started()

    val msg = Message(true, Nova.fileman.CMD_OPEN_READ, intArrayOf(2, 2)).apply {
        addField(Nova.fileman.NAME, filename)
    }
    val handler = MessageHandler(msg).apply {
        setOnMessageReceived { reply ->
            if (reply.hasErrors()) {
                Log.e("connection", "Failed to download '$filename': ${reply.error}")
                return@setOnMessageReceived
            }

            val filesize = reply.findField(Nova.fileman.SIZE).int!!
            // Unlike the other overloads, a zero or negative size stops here, before any read is
            // requested; os is not closed by this function.
            if (filesize <= 0) {
                Log.e("connection", "Invalid file size for file '$filename': $filesize")
                return@setOnMessageReceived
            }

            onTransfer.setTotalBytes(filesize)

            downloadMore(reply.stdId, 0, filesize, os, onTransfer)
        }
    }
    sendMessage(handler)
}

@Throws(FileNotFoundException::class)
fun Connection.downloadFile(
    filename: String,
    file_path: String,
    onTransfer: Connection.OnTransfer,
) {
    onTransfer.started()
    val fos = FileOutputStream(file_path)

    val msg = Message(true, Nova.fileman.CMD_OPEN_READ, intArrayOf(2, 2)).apply {
        addField(Nova.fileman.NAME, filename)
    }
    val handler = MessageHandler(msg).apply {
        setOnMessageReceived { reply ->
            if (reply.hasErrors()) {
                Log.e("connection", "Failed to download '$filename': ${reply.error}")
                fos.close()
                return@setOnMessageReceived
            }

            val filesize = reply.findField(Nova.fileman.SIZE).int!!
            onTransfer.setTotalBytes(filesize)

            downloadMore(reply.stdId, 0, filesize, fos, onTransfer)
        }
    }
    sendMessage(handler)
}

/**
 * Each call sends one read for the session. Its reply handler writes the chunk and, unless it is
 * done, calls downloadMore again with the larger offset, so reads never overlap. For example, with
 * filesize 10000 and replies of 4096 bytes, the offsets go 0, 4096 and 8192, and the third reply
 * of 1808 bytes brings downloadedAfter to 10000.
 */
private fun Connection.downloadMore(
    sessionId: Int,
    downloaded: Int,
    filesize: Int,
    fos: OutputStream?,
    onTransfer: Connection.OnTransfer,
) {
    val msg = downloadChunk(sessionId)
    val handler = MessageHandler(msg).apply {
        setOnMessageReceived { reply ->
            val chunk = reply.findField(Nova.fileman.CHUNK).raw

            try {
                fos!!.write(chunk)
            } catch (e: IOException) {
                e.printStackTrace()
                // A failed write ends the download: no further read, progress or onCompleted.
                runCatching { fos!!.close() }
                return@setOnMessageReceived
            }

            val downloadedAfter = downloaded + chunk.size
            // Only an exact match with filesize marks the download as complete.
            val lastChunk = downloadedAfter == filesize

            if (!lastChunk && !onTransfer.isInterrupted()) {
                downloadMore(sessionId, downloadedAfter, filesize, fos, onTransfer)
                // Progress is reported after the next read has already been sent.
                onTransfer.setProgress(downloadedAfter)
            } else {
                // Reached on the last chunk or on an interruption. Both close the stream and set
                // progress, but only the last chunk fires onCompleted.
                try {
                    fos!!.close()
                    if (lastChunk) {
                        onTransfer.onCompleted()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                onTransfer.setProgress(downloadedAfter)
            }
        }
    }
    sendMessage(handler)
}

private fun Connection.downloadChunk(sessionId: Int): Message {
    val msg = Message(true, Nova.fileman.CMD_READ, intArrayOf(2, 2)).apply {
        // Asks for up to CHUNK_SIZE bytes; the session is chosen by stdId, not by a field.
        addField(Nova.fileman.SIZE, Connection.CHUNK_SIZE)
    }
    msg.stdId = sessionId
    return msg
}

@Throws(IOException::class)
fun Connection.uploadFile(
    context: Context,
    filename: String,
    uri: Uri,
    onTransfer: Connection.OnTransfer,
) {
    onTransfer.started()

    val inputStream = context.contentResolver.openInputStream(uri)!!
    // The total size is the length the provider gives for the file; available() tells only what
    // can be read without blocking.
    val filesize = context.contentResolver.openAssetFileDescriptor(uri, "r")!!.use { it.length.toInt() }

    val msg = Message(true, Nova.fileman.CMD_OPEN_WRITE, intArrayOf(2, 2)).apply {
        addField(Nova.fileman.NAME, filename)
    }
    val handler = MessageHandler(msg).apply {
        setOnMessageReceived { reply ->
            onTransfer.setTotalBytes(filesize)

            uploadMore(reply.stdId, 0, filesize, inputStream, onTransfer)
        }
    }
    sendMessage(handler)
}

@Throws(FileNotFoundException::class)
fun Connection.uploadFile(
    filename: String,
    file: File,
    onTransfer: Connection.OnTransfer,
) {
    onTransfer.started()

    val inputStream = FileInputStream(file)

    val msg = Message(true, Nova.fileman.CMD_OPEN_WRITE, intArrayOf(2, 2)).apply {
        addField(Nova.fileman.NAME, filename)
    }
    val handler = MessageHandler(msg).apply {
        setOnMessageReceived { reply ->
            val filesize = file.length().toInt()
            onTransfer.setTotalBytes(filesize)

            uploadMore(reply.stdId, 0, filesize, inputStream, onTransfer)
        }
    }
    sendMessage(handler)
}

/**
 * Takes the chunk prefetched for fin if there is one, or else reads one now, and sends it as a
 * write for the session. Only when that write is answered does it send the next chunk, or a cancel
 * if the transfer was interrupted. After sending, it reads the following chunk into nextData, so
 * the disk read overlaps the round trip.
 */
private fun Connection.uploadMore(
    sessionId: Int,
    uploaded: Int,
    filesize: Int,
    fin: InputStream,
    onTransfer: Connection.OnTransfer,
) {
    val data: ByteArray
    val dlen: Int
    val prefetched = nextData[fin]
    if (prefetched == null) {
        data = ByteArray(Connection.CHUNK_SIZE)
        dlen = try {
            // The end of the stream (-1, as for an empty file) reads as no bytes.
            maxOf(fin.read(data), 0)
        } catch (e: IOException) {
            e.printStackTrace()
            0
        }
    } else {
        // A prefetched entry already holds exactly the bytes that were read, so its size is the
        // chunk length.
        data = prefetched.copyOf(prefetched.size)
        dlen = prefetched.size
    }
    // Decided from the bytes actually read: with filesize 5000 and 4096 uploaded, a chunk is last
    // once it holds the remaining 904 bytes, and a shorter read is not.
    val lastChunk = uploaded + dlen >= filesize
    val msg = uploadChunk(sessionId, data, dlen, lastChunk)
    val uploadedAfter = uploaded + dlen
    val handler = MessageHandler(msg).apply {
        setOnMessageReceived {
            if (lastChunk) {
                // The last acknowledgement sets progress to the full size.
                onTransfer.setProgress(filesize)
            } else {
                if (onTransfer.isInterrupted()) {
                    // Cancelling also drops the prefetched chunk, so the map keeps no entry for
                    // this stream.
                    val cancelMsg = cancelFileSession(sessionId)
                    sendMessage(MessageHandler(cancelMsg))
                    nextData.remove(fin)
                } else {
                    uploadMore(sessionId, uploadedAfter, filesize, fin, onTransfer)
                    onTransfer.setProgress(uploadedAfter)
                }
            }
        }
    }
    sendMessage(handler)

    if (lastChunk) {
        // Cleared so no chunk of this stream is kept once its upload ends.
        nextData.remove(fin)
        return
    }

    // read the next chunk ahead while this one is being sent
    val buffer = ByteArray(Connection.CHUNK_SIZE)
    // Stored before the read, so the stream has an entry even if read throws.
    nextData[fin] = buffer

    try {
        val read = fin.read(buffer)
        // A short read is trimmed to its length; a full read keeps the whole buffer.
        if (read in 0 until buffer.size) {
            nextData[fin] = buffer.copyOf(read)
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

private fun Connection.uploadChunk(
    sessionId: Int,
    data: ByteArray,
    dlen: Int,
    last: Boolean,
): Message {
    val msg = Message(true, Nova.fileman.CMD_WRITE, intArrayOf(2, 2)).apply {
        var chunk = data
        // Trims the buffer when fewer bytes were read than it holds. For example, a 4096-byte
        // buffer holding 904 bytes sends a 904-byte chunk.
        if (data.size > dlen) {
            chunk = ByteArray(dlen)
            System.arraycopy(data, 0, chunk, 0, dlen)
        }
        addField(Nova.fileman.CHUNK, chunk)
        // LAST_CHUNK is added only to the final write and is absent from all the others.
        if (last) {
            addField(Nova.fileman.LAST_CHUNK, true)
        }
    }
    msg.stdId = sessionId
    return msg
}

private fun Connection.cancelFileSession(
    sessionId: Int,
): Message {
    // Ends the session named by stdId; callers send it without a reply callback.
    val msg = Message(true, Nova.fileman.CMD_CANCEL, intArrayOf(2, 2))
    msg.stdId = sessionId
    return msg
}
