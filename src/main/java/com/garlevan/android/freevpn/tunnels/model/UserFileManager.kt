/*
 * Talks to the tunnel's file host over HTTPS with the tunnel's bearer token to list files and
 * shares, create directories, delete files, and upload or download files. The two list calls block
 * the caller and catch their failures into a returned error string, where an empty string means
 * success. Create and delete also block, but they let network exceptions from execute propagate.
 * Uploads are queued on the shared client and report progress through a callback and the returned
 * UploadingFile. The version is learned as a side effect of each successful listing, so both
 * capability flags stay false until a listing reports a version of at least 1.
 */
package com.garlevan.android.freevpn.tunnels.model

import android.net.Uri
import android.util.Log

import com.garlevan.android.freevpn.providers.BthFileProvider
import com.garlevan.android.freevpn.tunnels.adapters.BaseFile
import com.garlevan.android.freevpn.tunnels.adapters.BaseFileType
import com.garlevan.android.freevpn.utils.StringUtil
import com.garlevan.android.freevpn.utils.extensions.asProgressRequestBody

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier

import org.json.JSONException
import org.json.JSONObject

class UserFileManager(val tunnelConfig: TunnelConfig) {
    /**
     * Server-reported API version. It is 0 until a file or share listing includes one, and only
     * this class sets it.
     */
    var version = 0
        private set

    private val calls = mutableListOf<Call>()
    /**
     * Connects within 10 seconds but never times out on reads or writes, because a zero read or
     * write timeout means no timeout in OkHttp, so large uploads and slow listings are not cut
     * off.
     */
    private val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .dispatcher(Dispatcher().apply {
                // These limits apply only to enqueued calls, so uploads run one after another,
                // while the blocking list, create and delete calls are not held back by them.
                maxRequests = 1
                maxRequestsPerHost = 1
            })
            .hostnameVerifier { hostname, session ->
                if (!hostname.endsWith(".files.example") || !OkHostnameVerifier.verify(hostname, session)) {
                    Log.e("UserFilePoller", "Bad hostname: $hostname")
                    false
                } else {
                    true
                }
            }
            .build()

    /**
     * Both flags read the version from the last successful listing, so they are false on a new
     * manager.
     */
    val supportsDirRemove get() = version >= 1
    val supportsShares get() = version >= 1


    /**
     * Returns the entries, using each one's list position as its id, plus an error string. A
     * status of 400 or more gives the status message, or "unknown error: 404" when that message is
     * blank, with an empty list. A JSON error partway through the array keeps the entries parsed
     * before it. Other exceptions, including a body that is not JSON, give their message.
     */
    fun getFileList(dirpath: String): Pair<List<BaseFile>, String> {
        val ret = mutableListOf<BaseFile>()

        val err = run {
            // The leading slash is dropped before path encoding, so "/docs" and "docs" request the
            // same URL.
            val url = "https://${tunnelConfig.filesHost}/u/files/${StringUtil.pathEncode(dirpath.trimStart('/'))}"
            Log.i(TAG, "Query file list: $url")

            val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${tunnelConfig.filesToken}")
                    .header("Content-Type", "application/json").build()

            try {
                val response = okHttpClient.newCall(request).execute()
                response.use {
                    Log.w("HTTP ERROR1", response.toString())
                    if (response.code >= 400) {
                        response.message.ifBlank { "unknown error: ${response.code}" }
                    } else {
                        // A missing body becomes an empty object, which then fails at the files
                        // lookup and yields a JSONException string.
                        val body = response.body?.string() ?: "{}"
                        val json = JSONObject(body)
                        try {
                            val files = json.getJSONArray("files")
                            for (i in 0..files.length() - 1) {
                                val entry = files.getJSONObject(i)
                                val path = entry.getString("path")
                                val size = entry.getLong("size")
                                val time = entry.getLong("time")
                                val typestr = entry.getString("type")
                                val type = BaseFileType.fromString(typestr)
                                ret.add(BaseFile(i, path, size, type, time))
                            }
                            // Only a fully parsed array reaches this point, so a failed listing
                            // leaves version unchanged.
                            if (json.has("version")) {
                                version = json.getInt("version")
                            }
                            ""
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                            e.toString()
                        } catch (e: ExecutionException) {
                            e.printStackTrace()
                            e.toString()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            e.toString()
                        }
                    }
                }
            } catch (e: Exception) {
                e.localizedMessage ?: e.toString()
            }
        }
        return Pair(ret, err)
    }


    /**
     * Maps each share path to one share. It uses the same URL form and error-string rules as
     * getFileList, and it also updates version on success.
     */
    fun getShareList(dirpath: String): Pair<HashMap<String, FileShare>, String> {
        val ret = HashMap<String, FileShare>()

        // Without share support no request is made, and an empty map with no error is returned.
        if (!supportsShares) {
            return Pair(ret, "")
        }

        val err = run {
            val url = "https://${tunnelConfig.filesHost}/u/shares/${StringUtil.pathEncode(dirpath.trimStart('/'))}"
            Log.i(TAG, "Query share list: $url")

            val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${tunnelConfig.filesToken}")
                    .header("Content-Type", "application/json").build()

            try {
                val response = okHttpClient.newCall(request).execute()
                response.use {
                    Log.w("HTTP ERROR1", response.toString())
                    if (response.code >= 400) {
                        response.message.ifBlank { "unknown error: ${response.code}" }
                    } else {
                        val body = response.body?.string() ?: "{}"
                        val json = JSONObject(body)
                        try {
                            val shares = json.getJSONArray("shares")
                            for (i in 0..shares.length() - 1) {
                                val entry = shares.getJSONObject(i)
                                // Missing fields default to id -1, an empty path and URL, and an
                                // owner value of true.
                                val id = if (entry.has("id")) entry.getInt("id") else -1
                                val path = if (entry.has("path")) entry.getString("path") else ""
                                val url = if (entry.has("url")) entry.getString("url") else ""
                                val owner = if (entry.has("owner")) entry.getBoolean("owner") else true
                                val share = FileShare(id, path, url, owner)
                                // an owned share already stored for this path is never replaced
                                val old = ret[path]
                                // Example for one path with entries marked owner false, owner
                                // true, owner false: the first is stored, the second replaces it,
                                // and the third is skipped.
                                if (old?.owner != true)
                                    ret.put(path, share)
                            }
                            if (json.has("version")) {
                                version = json.getInt("version")
                            }
                            ""
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                            e.toString()
                        } catch (e: ExecutionException) {
                            e.printStackTrace()
                            e.toString()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            e.toString()
                        }
                    }
                }
            } catch (e: Exception) {
                e.localizedMessage ?: e.toString()
            }
        }
        return Pair(ret, err)
    }


    fun downloadFile(userFile: BaseFile, onDownloaded: () -> Unit) {
        // Runs the download on a new thread so the caller is not blocked; onDownloaded is passed
        // to the provider unchanged.
        Thread {
            BthFileProvider.download(
                    listOf(Pair(userFile.name, userFile.fullEncodedPath)),
                    tunnelConfig,
                    onDownloaded
            )
        }.start()
    }

    /**
     * Blocks until the server answers, so it must run off the main thread. Example: base "docs"
     * and newdir "new" give "docs/new", while a blank base gives just "new"; the joined path is
     * then encoded.
     */
    fun createDir(base: String, newdir: String): String {
        val path = if (base.isNotBlank()) "$base/$newdir" else newdir
        val url = "https://${tunnelConfig.filesHost}/u/files/${StringUtil.pathEncode(path)}"
        val request = Request.Builder()
                .put(FormBody.Builder().build())
                .url(url)
                .header("Authorization", "Bearer ${tunnelConfig.filesToken}")
                .build()
        val call = okHttpClient.newCall(request)
        // Returns getError's result, which is empty for any status under 400.
        call?.execute()?.use { return getError(it) }
        return "unknown error"
    }

    fun deleteFile(userFile: BaseFile): String {
        // fullEncodedPath is appended as it is, with no second round of encoding.
        val url = "https://${tunnelConfig.filesHost}/u/files/${userFile.fullEncodedPath}"
        Log.i(TAG, "Delete ->: $url")
        val request = Request.Builder()
                .delete()
                .url(url)
                .header("Authorization", "Bearer ${tunnelConfig.filesToken}")
                .build()
        val call = okHttpClient.newCall(request)
        call?.execute()?.use { return getError(it) }
        return "unknown error"
    }


    /**
     * Returns at once with an UploadingFile. Its progress, uploaded count and error are filled in
     * later from OkHttp's callback and writer threads, so readers must expect updates from another
     * thread.
     */
    fun uploadFile(dirpath: String, uri: Uri, onProgress: (Float) -> Unit): UploadingFile {
        val userFile = UploadingFile.fromUri(uri)

        // A single form part named file streams the document, and each write reports progress into
        // the UploadingFile and then to onProgress.
        val fileBody = MultipartBody
                .Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                        "file",
                        userFile.doc?.name,
                        userFile
                                .file
                                .asProgressRequestBody("application/octet-stream".toMediaTypeOrNull())
                        { requestFile, progress, oldProgress, uploaded ->
                            userFile.progress = progress
                            userFile.uploaded = uploaded
                            onProgress(progress)
                        }
                )
                .build()
        val url = "https://${tunnelConfig.filesHost}/u/files/$dirpath"
        // The mfile header carries the form-encoded document name; for example, "my file.txt"
        // becomes "my+file.txt".
        val filename = URLEncoder.encode(userFile.doc?.name) ?: "__0"
        val auth = "Bearer ${tunnelConfig.filesToken}"
        val request = Request.Builder()
                .url(url)
                .header("Authorization", auth)
                .header("mfile", filename)
                .post(fileBody).build()
        val call = okHttpClient.newCall(request)
        // Enqueued rather than executed, so under the dispatcher limit of one, several uploads
        // wait their turn in order.
        call.enqueue(object : Callback {
            val start = System.currentTimeMillis()

            init {
                Log.d("FILEMAN", "[${userFile.doc?.name}] Begin")
            }

            fun dbg() {
                val stop = System.currentTimeMillis()
                // Example: a start of 1000 ms and a stop of 3500 ms logs 2.5 s.
                val duration = (stop.toDouble() - start) / 1000
                Log.d("FILEMAN", "[${userFile.doc?.name}] Duration: $duration s")
            }

            override fun onFailure(call: Call, e: IOException) {
                dbg()
                Log.e("FILEMAN", "[${userFile.doc?.name}] Upload FAILED: $e")
                // A transport failure marks the file at 100 and records the exception message, or
                // "failed" when there is none.
                userFile.progress = 100f
                userFile.error = e.message ?: "failed"
            }

            override fun onResponse(call: Call, response: Response) {
                dbg()
                // A status of 400 or more is stored as the file's error, using the status message
                // or a fallback with the code; in either case the body is read only for logging.
                if (response.code >= 400) {
                    userFile.error = response.message.ifBlank { "unknown error: ${response.code}" }
                    Log.e("FILEMAN", "[${userFile.doc?.name}] Upload ERROR: ${response.body?.string()}")
                } else {
                    Log.i("FILEMAN", "[${userFile.doc?.name}] Upload SUCCESS: ${response.body?.string()}")
                }
                // progress above 100 marks the upload as finished
                userFile.progress = 101f
                onProgress(101f)
            }
        })
        calls.add(call)
        userFile.call = call
        return userFile
    }


    /**
     * Returns an empty string for any status below 400. Otherwise the status message is replaced
     * by the body's error field when present, so a 403 with body {"error":"quota"} gives "quota".
     * A blank result becomes "unknown error: 403". A body that is not JSON makes JSONObject throw
     * to the caller.
     */
    private fun getError(rsp: Response): String {
        var error = ""
        if (rsp.code >= 400) {
            error = rsp.message
            val body = rsp.body
            if (body != null) {
                val json = body.string()
                if (json != null) {
                    val jerror = JSONObject(json)
                    if (jerror.has("error")) {
                        error = jerror.getString("error")
                    }
                }
            }
            if (error.isBlank()) {
                error = "unknown error: ${rsp.code}"
            }
        }
        return error
    }

    companion object {
        /**
         * Log tag used by the listing and delete calls; the upload callbacks log under their own
         * tag.
         */
        val TAG = "UserFileManager"
    }
}
