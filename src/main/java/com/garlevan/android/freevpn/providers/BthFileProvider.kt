/*
 * Exposes files held on per-tunnel remote file servers to Android's Storage Access Framework, with
 * companion helpers that download server files into the public Downloads folder and upload local
 * files. queryRoots probes each eligible tunnel's files endpoint and keeps the tunnels that answer
 * successfully in rootIdToTunnel, one root per tunnel. Document and child queries fetch a JSON
 * listing over HTTPS with the tunnel's bearer token and store it in provider, which later lookups,
 * including openDocument, read. openDocument copies a file's contents into a temporary file under
 * mBaseDir, tracked in docCache, and returns a descriptor for it. Create, rename, delete, copy and
 * move act on local files that document ids resolve to under mBaseDir, and most remaining
 * overrides only log and defer to the base class.
 */
package com.garlevan.android.freevpn.providers

import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentValues
import android.content.Context
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ProviderInfo
import android.content.res.AssetFileDescriptor
import android.content.res.Configuration
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap

import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.utils.StringUtil
import com.garlevan.android.freevpn.utils.extensions.asProgressRequestBody

import java.io.BufferedInputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier

import org.json.JSONException
import org.json.JSONObject

/**
 * Document ids have the form "root-<tunnel uid>:<path>", and root ids "root-<tunnel uid>". They
 * are built in queryRoots, queryChildDocuments and getDocIdForFile, and parsed by BthDocument.
 */
class BthFileProvider: DocumentsProvider() {
    /**
     * Set in onCreate to the app's private files directory. Temporary downloads and every local
     * document operation resolve paths against it, so it must be set before any other method runs.
     */
    private lateinit var mBaseDir : File

    /**
     * Keyed by tunnel uid. initiateStorageMap clears and refills it on each queryRoots, and the
     * entries are written from OkHttp callback threads.
     */
    val rootIdToTunnel = HashMap<Long, TunnelConfig>();

    /**
     * Filled by openDocument after a download and consulted there to decide whether a new download
     * is needed.
     */
    private var docCache : HashMap<String, BthDocumentCache> = hashMapOf() // documentId => cache

    private val isUserLoggedIn: Boolean = true;
    /**
     * Holds the server listings per tunnel and path. queryFileList writes them; queryDocument,
     * queryChildDocuments and openDocument read them.
     */
    val provider = ProviderFileManager()

    companion object {
        private val TAG = "BthFileProvider"

        // Used when a caller passes a null projection, as resolveRootProjection and
        // resolveDocumentProjection show.
        private val DEFAULT_ROOT_PROJECTION = arrayOf("root_id", "mime_types", "flags", "icon", "title", "summary", "document_id", "available_bytes")
        private val DEFAULT_DOCUMENT_PROJECTION = arrayOf("document_id", "mime_type", "_display_name", "last_modified", "flags", "_size")

        private val MAX_SEARCH_RESULTS = 20
        private val MAX_LAST_MODIFIED = 5

        private fun resolveRootProjection(projection: Array<String>?): Array<String> {
            return projection ?: DEFAULT_ROOT_PROJECTION
        }

        private fun resolveDocumentProjection(projection: Array<String>?): Array<String> {
            return projection ?: DEFAULT_DOCUMENT_PROJECTION
        }

        // Directories report the SAF directory MIME type and anything else is typed by name. A
        // path that does not exist locally is not a directory, so its type comes from its
        // extension. A null file throws from the !!.
        private fun getTypeForFile(file: File?): String {
            return if (file!!.isDirectory) {
                DocumentsContract.Document.MIME_TYPE_DIR
            } else {
                getTypeForName(file.name)
            }
        }

        // Takes the text after the last dot, e.g. "report.pdf" gives "pdf", which MimeTypeMap maps
        // to "application/pdf". A name without a dot, such as "README", or an extension the map
        // does not know falls back to the generic binary type.
        private fun getTypeForName(name: String): String {
            val lastDot = name.lastIndexOf('.')
            if (lastDot >= 0) {
                val extension = name.substring(lastDot + 1)
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                if (mime != null) {
                    return mime
                }
            }

            return "application/octet-stream"
        }

        // Notifies observers of the roots URI for this provider's authority, so document pickers
        // that observe it can query roots again and pick up added or removed tunnels.
        fun notifyRootsChanged(context : Context) {
            val authority = context.getString(R.string.document_provider_authority)
            val rootsUri = DocumentsContract.buildRootsUri(authority)
            context.contentResolver.notifyChange(rootsUri, null)
        }

        // Ensures the download-complete receiver in enqueueDownload is registered once per
        // process, however many downloads are enqueued.
        private var unregistered = true
        private var CLIENT_INSTANCE : OkHttpClient? = null
        // Builds the shared client lazily on the first call. It allows five concurrent requests
        // overall and per host, waits at most 10 s to connect and has no read or write limit, so
        // long transfers are not cut off. Host names must have the expected suffix and also pass
        // OkHttp's standard certificate host check.
        private fun getClientInstance() : OkHttpClient {
            if (CLIENT_INSTANCE == null) {
                val dispatcher = Dispatcher()
                dispatcher.maxRequests = 5
                dispatcher.maxRequestsPerHost = 5

                CLIENT_INSTANCE = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS) // no time out
                    .readTimeout(0, TimeUnit.SECONDS) // no time out
                    .dispatcher(dispatcher)
                    .hostnameVerifier { hostname, session ->
                        if (hostname.endsWith(".files.example") && OkHostnameVerifier.verify(hostname, session))
                            true
                        else {
                            Log.e("FILEMAN", "Bad hostname: $hostname")
                            false
                        }
                    }
                    .build()
            }
            return CLIENT_INSTANCE!!
        }

        // Compares canonical paths, which resolves "..", with a trailing separator on the base.
        // For example, "/x/Download2/a" is not accepted as inside "/x/Download", and a name such
        // as "../a" that resolves outside the folder fails.
        private fun isInsideDir(dir: File, file: File): Boolean {
            val basePath = dir.canonicalPath
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            return file.canonicalPath.startsWith(prefix)
        }

        // Each pair is (local file name, server path). The server path is appended to the URL as
        // given. The call blocks on the network for every file, so it must run off the main
        // thread. It returns without any action for a null tunnel, an empty token or an empty
        // list.
        fun download(pathList : List<Pair<String, String>>, tunnel : TunnelConfig?, onDownloaded : () -> Unit) {
            val config = tunnel ?: return
            if (config.filesToken.isEmpty())
                return
            if (pathList.isEmpty())
                return

            val client = getClientInstance()
            val auth = "Bearer ${config.filesToken}"
            for (file in pathList) {
                val url = "https://${config.filesHost}/u/files/${file.second}"

                var localFile = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    file.first
                )

                // pick a free name: name-1.ext, name-2.ext, ...
                var count = 1
                // The extension is taken from the current candidate and the suffix goes before it.
                // For example, if "a.txt" exists the loop tries "a-1.txt", then "a-2.txt", until
                // it finds a name that is not taken.
                while (localFile.exists()) {
                    val ext = ".${localFile.extension}"
                    localFile = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        file.first.substringBeforeLast(ext) + "-${count++}${ext}"
                    )
                }
                // This check runs on the final chosen name, so an entry whose name leads outside
                // Downloads is logged and skipped while the other entries still proceed.
                if (!isInsideDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), localFile)) {
                    Log.e(TAG, "Invalid download name: ${file.first}")
                    continue
                }
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", auth)

                // execute() runs the request synchronously. An IOException here propagates out of
                // download, and the remaining entries in pathList are not attempted.
                val response = client.newCall(request.build()).execute()
                val body = response.body
                if (body != null && response.isSuccessful) {
                    val values = ContentValues()
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, localFile.name)
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    values.put(MediaStore.MediaColumns.IS_DOWNLOAD, 1)
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)

                    // Copies the response body to the local file in 4 KB chunks until read returns
                    // -1.
                    val inputStream: InputStream = body.byteStream()
                    val bufferedInputStream = BufferedInputStream(inputStream)
                    val outputStream = FileOutputStream(localFile)
                    val buffer = ByteArray(4096)
                    var bytesRead: Int
                    while (bufferedInputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                    outputStream.flush()
                    outputStream.close()
                    bufferedInputStream.close()
                    // Runs once per file that was written, before the media scan. Failed responses
                    // never reach it.
                    onDownloaded()
                    // Registers the new file with the media scanner so it appears in the shared
                    // media index.
                    MediaScannerConnection.scanFile(
                        VPNApplication.get(),
                        arrayOf(localFile.absolutePath ),
                        null,
                        null
                    )
                } else response.close()
            }
        }

        // A negative retries value enqueues nothing. On API 33 and later, a runtime receiver needs
        // an explicit export flag, and the receiver for ACTION_DOWNLOAD_COMPLETE is registered
        // once, holding the manager, name, retries and request.
        internal fun enqueueDownload(downloadManager : DownloadManager, request : DownloadManager.Request, name : String, retries : Int) {
            if (retries < 0)
                return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (unregistered) {
                    Log.d("UserFileManager", "register recv")
                    val receiver = EnqueueDownloadReceiver(downloadManager, name, retries, request)
                    unregistered = false

                    val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    VPNApplication.get().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
                }
            }

            downloadManager.enqueue(request)
        }

        // Returns at once. A new thread builds one multipart POST per path and enqueues it
        // asynchronously, so the caller is not told when uploads finish. The encoded subdir is
        // appended to the files URL, and the default empty value posts to the files root.
        fun upload(pathList : List<String>, tunnel : TunnelConfig?, subdir : String = "") {
            val config = tunnel ?: return
            if (config.filesToken.isEmpty())
                return
            if (pathList.isEmpty())
                return

            val client = getClientInstance()
            val url = "https://${config.filesHost}/u/files/${StringUtil.pathEncode(subdir)}"

            // each file is sent as its own multipart request
            val thread = Thread {
                for (localFile in pathList) {
                    val file = File(localFile)
                    // The file is streamed under form field "file". asProgressRequestBody ties the
                    // body to uploadOnProgress so that progress can be reported while it is sent.
                    val requestBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(
                            "file",
                            file.name,
                            file.asProgressRequestBody(
                                "application/octet-stream".toMediaTypeOrNull(),
                                uploadOnProgress
                            )
                        )
                        .build()

                    val request = Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer ${config.filesToken}")
                        .header("Host", config.filesHost)
                        .header("mfile", file.name)
                        .post(requestBody)
                        .build()

                    // Each request goes to the shared client's dispatcher, which runs at most five
                    // at once, and UploadCallback receives the outcome for that file.
                    client.newCall(request).enqueue(UploadCallback(file))
                }
            }
            thread.start()

        }
    }

    /**
     * Tests only the direct parent. For example, with parent "/b/a", "/b/a/x" is a child but
     * "/b/a/x/y" is not. A null doc throws from the !!.
     */
    fun isChildFile(parent: File?, doc: File?): Boolean {
        // a file without a parent (the root dir) always counts as a child
        val actualParent = doc!!.parentFile
        return actualParent == null || actualParent == parent
    }

    /**
     * Strips the mBaseDir prefix from the absolute path and tags the result with the tunnel. For
     * example, with base "/d/files", "/d/files/docs/a.txt" and tunId 7 give "root-7:docs/a.txt",
     * and the base itself gives "root-7:". The file path must start with the base path.
     */
    private fun getDocIdForFile(file: File, tunId: Long): String {
        var path = file.absolutePath

        val basePath = mBaseDir.path

        // Start at first char of path under root
        path = when {
            basePath == path -> {
                ""
            }
            basePath.endsWith("/") -> {
                path.substring(basePath.length)
            }
            else -> {
                path.substring(basePath.length + 1)
            }
        }

        return "root-$tunId:$path"
    }

    /**
     * Resolves the path that BthDocument parses out of the id under mBaseDir. The file may or may
     * not exist locally.
     */
    private fun getFileForDocId(docId: String): File? {
        return File(mBaseDir, BthDocument(docId).fullPath)
    }

    /**
     * Makes a blocking GET for the directory's listing with the instance client. A null tunnel
     * only logs, and a null client, before onCreate, skips the request. An IOException from
     * execute propagates to the caller.
     */
    private fun queryFileList(config : TunnelConfig?, doc: BthDocument) {
        if (config == null) {
            Log.i(TAG, "Query file list: NO TC: ${doc.tunId} -> ${doc.path}")
            return
        }
        val url = "https://${config.filesHost}/u/files/${doc.fullEncodedPath}"
        Log.i(TAG, "Query file list: $url")

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${config.filesToken}")
            .header("Content-Type", "application/json")

        // use() closes the response on every path. The body is parsed whatever the HTTP status,
        // and a missing body is treated as "{}".
        okHttpClient?.newCall(request.build())?.execute()?.use { response ->
            val files = ArrayList<ProviderFile>()
            val jsonDataString = response.body?.string() ?: "{}"
            try
            {
                val jsonData = JSONObject(jsonDataString)
                val jsonFiles = jsonData.getJSONArray("files")
                val length = jsonFiles.length()
                for (i in 0 until length) {
                    val file = jsonFiles.getJSONObject(i)
                    val filePath = file.getString("path")
                    // The display name is the last path segment, e.g. "docs/a.txt" gives "a.txt".
                    val fileName = filePath.split('/').last()
                    val fileSize = file.getLong("size")
                    // Server times are in seconds and SAF expects milliseconds, so 1700000000
                    // becomes 1700000000000.
                    val fileMdate = file.getLong("time")*1000
                    val fileType = file.getString("type")
                    files.add(ProviderFile(fileName, filePath, fileSize, fileMdate, fileType))
                }
            }
            catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Runs even after a parse error, so a bad or empty response replaces the stored
            // listing with the entries parsed before the failure, which can be none.
            provider.setFiles(doc.tunId, doc.fullPath, files)
        }
    }

    /**
     * Per-instance client created in onCreate, separate from the companion's shared client. It is
     * used for listings and root probes.
     */
    private var okHttpClient : OkHttpClient? = null

    /**
     * Decrements the shared counter on success and on failure, and that release lets
     * initiateStorageMap's wait loop continue. Only a successful HTTP status adds the tunnel to
     * rootIdToTunnel under its uid.
     */
    inner class StorageMapCallback(val count : Ref.IntRef, val parent : BthFileProvider, val config: TunnelConfig) : Callback
    {
        override fun onFailure(call: Call, e: IOException) {
            Log.d(TAG, "cb: onFailure")
            synchronized(this) {
                count.element--
            }
        }

        override fun onResponse(call: Call, response: Response) {
            Log.d(TAG, "cb: onResponse")
            synchronized(this) {
                if (response.isSuccessful)
                    parent.rootIdToTunnel[config.uid] = config

                count.element--
            }
        }
    }

    /**
     * Rebuilds rootIdToTunnel from the app's tunnels. It skips expired tunnels, shared tunnels and
     * tunnels with a blank token, and probes each remaining tunnel's files endpoint. Because it
     * polls every 10 ms until the callback fires, the probes run one after another and the caller
     * blocks until all finish.
     */
    private fun initiateStorageMap() {
        Log.d(TAG, "initiateStorageMap")
        rootIdToTunnel.clear()

        val calls = mutableListOf<Call>()

        for (v in VPNApplication.tunnelManager.tunnels) {
            if (v.value.isExpired) continue;
            if (v.value.isShare) continue;
            if (v.value.filesToken.isBlank()) continue;

            val url = "https://${v.value.filesHost}/u/files"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer ${v.value.filesToken}")
                .header("Content-Type", "application/json")

            val count = Ref.IntRef()
            // When okHttpClient is null the counter stays zero, so the tunnel is skipped without
            // waiting.
            okHttpClient?.newCall(request.build())?.also {
                count.element++
                it.enqueue(StorageMapCallback(count, this, v.value))
                calls.add(it)
            }

            // wait for the callback unless some call has not been started
            while (count.element > 0) {
                val anyLeft = calls.find{
                    !it.isExecuted() && !it.isCanceled()
                }
                if (anyLeft != null) {
                    count.element = 0
                    break
                }
                Thread.sleep(10)
            }
        }
    }

    /**
     * Runs before any query. It builds the instance client with a 5 s connect limit, no read or
     * write limit and the same host-name rule as the shared client, then records the private files
     * directory as mBaseDir.
     */
    override fun onCreate(): Boolean {
        Log.v(TAG, "onCreate")
        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS) // no time out
            .readTimeout(0, TimeUnit.SECONDS) // no time out
            .hostnameVerifier { hostname, session ->
                if (hostname.endsWith(".files.example") && OkHostnameVerifier.verify(hostname, session))
                    true
                else {
                    Log.e("FILEMAN", "Bad hostname: $hostname")
                    false
                }
            }
            .build()
        mBaseDir = getContext()!!.filesDir;
        return true
    }

    /**
     * Every call probes the network through initiateStorageMap before building the cursor, so it
     * returns only tunnels whose server answered successfully. Each root's document id ends in
     * ":/" and its summary shows the tunnel name.
     */
    override fun queryRoots(projection: Array<String>?): Cursor {
        Log.d(TAG, "queryRoots")
        initiateStorageMap()

        val ctx = VPNApplication.get().applicationContext
        val result = MatrixCursor(resolveRootProjection(projection))

        for (v in rootIdToTunnel) {
            val config = v.value
            if (config.isExpired) continue;
            if (config.isShare) continue;
            result.newRow().
                add(DocumentsContract.Root.COLUMN_ROOT_ID, "root-${config.uid}").
                add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "root-${config.uid}:/").
                add(DocumentsContract.Root.COLUMN_SUMMARY, config.name).
                add(DocumentsContract.Root.COLUMN_TITLE, ctx.getString(R.string.app_name)).
                add(DocumentsContract.Root.COLUMN_ICON, R.mipmap.ic_launcher).
                add(DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_SUPPORTS_CREATE or
                        DocumentsContract.Root.FLAG_SUPPORTS_RECENTS or
                        DocumentsContract.Root.FLAG_SUPPORTS_SEARCH or
                        DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD)

        }

        return result
    }

    /**
     * The base implementation forwards to the three-argument overload below with a sort string
     * taken from queryArgs.
     */
    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<String>?,
        queryArgs: Bundle?
    ): Cursor {
        Log.v(TAG, "queryChildDocuments")
        return super.queryChildDocuments(parentDocumentId, projection, queryArgs)
    }

    /**
     * Refetches the listing when the id names a tunnel root or when provider has nothing stored
     * for the tunnel, and otherwise answers from the stored listing. An entry that is not listed
     * yields a placeholder row with an empty name, size 0 and time 0, built from type "dir".
     */
    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        val doc = BthDocument(documentId)

        val config = VPNApplication.getTunnel(doc.tunId)

        // Every id carries the tag "root"; the root document itself has no path.
        val isRoot = doc.tag == "root" && doc.fullPath.isEmpty()

        val array = ArrayList<ProviderFile>()

        if (isRoot || !provider.has(doc.tunId)) {
            queryFileList(config, doc)
        }

        val pf = provider.find(doc) ?: ProviderFile("", "", 0, 0, "dir")
        val result = MatrixCursor(resolveDocumentProjection(projection))
        val icon = R.drawable.icon_android_vpn

        // Flags 0 advertises no write, delete or rename capability for this document.
        result.newRow().
            add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId).
            add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, pf.name).
            add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, pf.time).
            add(DocumentsContract.Document.COLUMN_SIZE, pf.size).
            add(DocumentsContract.Document.COLUMN_FLAGS, 0).
            add(DocumentsContract.Document.COLUMN_ICON, icon).
            add(DocumentsContract.Document.COLUMN_MIME_TYPE, pf.mimeType)
        return result
    }

    /**
     * Always refetches the parent's listing before answering, so the rows show the server's
     * current contents. Each child id reuses the parent's tunnel with the server-supplied path,
     * and only directories get the create flag.
     */
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder : String): Cursor {
        Log.v(TAG, "queryChildDocuments, parentDocumentId: $parentDocumentId sortOrder: $sortOrder proj: $projection")
        val doc = BthDocument(parentDocumentId)

        val config = VPNApplication.getTunnel(doc.tunId)
        queryFileList(config, doc)

        val result = MatrixCursor(resolveDocumentProjection(projection))

        val files = provider.findAll(doc)

        for (pf in files) {
            val icon = R.drawable.icon_android_vpn
            val mime = pf.mimeType
            val flags = if (pf.isDir()) DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE else 0
            result.newRow().
                add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, "root-${doc.tunId}:${pf.path}").
                add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, pf.name).
                add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, pf.time).
                add(DocumentsContract.Document.COLUMN_SIZE, pf.size).
                add(DocumentsContract.Document.COLUMN_FLAGS, flags).
                add(DocumentsContract.Document.COLUMN_ICON, icon).
                add(DocumentsContract.Document.COLUMN_MIME_TYPE, mime)
        }
        return result
    }

    override fun querySearchDocuments(
        rootId: String,
        projection: Array<String>?,
        queryArgs: Bundle
    ): Cursor {
        Log.v(TAG, "querySearchDocuments")
        return super.querySearchDocuments(rootId, projection, queryArgs)
    }

    /**
     * The mode string is validated first; parseMode throws on an unknown mode. The temporary file
     * flattens the document path, e.g. "docs/a.txt" becomes "<mBaseDir>/docs_a.txt". A document
     * not present in the stored listing fails with FileNotFoundException, so a listing query must
     * come first.
     */
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val doc = BthDocument(documentId)
        Log.v(TAG, "openDocument, mode: $mode : tag: ${doc.tag}, path: ${doc.path} filename: ${doc.fileName}")

        ParcelFileDescriptor.parseMode(mode)
        val isWrite = (mode.indexOf('w') != -1)
        val pf : ProviderFile?  = provider.find(doc)
        val fileBaseName = doc.fullPath.replace("/", "_")

        val tmpFile : String = "${mBaseDir.absolutePath}/${fileBaseName}"
        val fp : File = pf?.getFile(tmpFile) ?: throw FileNotFoundException("Document $documentId is not listed")

        Log.v(TAG, "openDocument, fp: name: ${pf?.name}, path: $tmpFile, iswrite=$isWrite")


        val config =  VPNApplication.getTunnel(doc.tunId)
        var needDownload = true
        var dc : BthDocumentCache? = docCache[documentId]

        if (dc != null)
        {
            // cache found
            needDownload = false

            // A cached copy is kept only when its recorded size and modification time match the
            // listing and the local file length still equals the recorded size. Otherwise, or when
            // there is no entry, the file is fetched again.
            if ((pf == null) || (dc.size != pf.size || (dc.modified != pf.time)))
                needDownload = true
            else {
                val f = File(dc.path)
                if (f.length() != dc.size)
                    needDownload = true
            }
        }


        if (needDownload && (config != null)) {
            Log.v(TAG, "openDocument, Download ${doc.path}")
            // Opening the stream creates or empties the temporary file, even when the mode has no
            // 'r' and nothing is then downloaded.
            val fos = FileOutputStream(File(tmpFile))
            if (mode.indexOf('r') != -1) {
                // copy the file to local storage
                Log.i("openDocument", "Will READ");
                var url = "https://${config.filesHost}/u/files/${doc.fullEncodedPath}"

                Log.i("openDocument", "Download ->: $url -> $tmpFile")

                val urlObj = URL(url)
                val con = urlObj.openConnection()

                con.setRequestProperty("Authorization", "Bearer ${config.filesToken}")
                con.connect()
                con.getInputStream().use { input ->
                    val buf = ByteArray(100000)
                    var len = input.read(buf)
                    while (len > 0) {
                        fos.write(buf, 0, len)
                        len = input.read(buf)
                    }
                    fos.close()
                }
                Log.i("openDocument", "Downloaded");
            }
            docCache[documentId] = BthDocumentCache(tmpFile, 10, System.currentTimeMillis())
        }


        // Whatever the requested mode, the descriptor is opened read-only over the file that pf
        // supplied.
        return ParcelFileDescriptor.open(fp, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Resolves both ids to local files and applies the direct-parent test. A FileNotFoundException
     * is logged and reported as "not a child".
     */
    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        Log.v(TAG, "isChildDocument")
        try {
            return isChildFile(getFileForDocId(parentDocumentId), getFileForDocId(documentId))
        } catch (e: FileNotFoundException) {
            Log.e(
                TAG, "FileNotFound in isChildDocument: " +
                        e.message
            )
            e.printStackTrace()
            return false
        }
    }

    /**
     * documentId names the parent directory, and the new empty file named displayName is created
     * inside it. createNewFile returns false when the name already exists, which is reported as
     * FileNotFoundException, the type the documents framework expects for failures. The returned
     * id keeps the parent's tunnel.
     */
    override fun createDocument(documentId: String, mimeType: String, displayName: String): String {
        Log.v(TAG, "createDocument")
        val doc = BthDocument(documentId)

        val parent: File = getFileForDocId(documentId)!!
        val name = parent.path
        var newFile = File(name, displayName)
        try {
            val succ =
                newFile.createNewFile() && newFile.setWritable(true) && newFile.setReadable(true)
            if (!succ)
                throw FileNotFoundException("Failed to create document with name $displayName and documentId $documentId")

        } catch (e: IOException) {
            throw FileNotFoundException("Failed to create document with name $displayName and documentId $documentId")
        }

        return getDocIdForFile(newFile, doc.tunId)
    }

    /**
     * Renames within the same directory. The catch also receives the FileNotFoundException thrown
     * just above, so every failure surfaces as one FileNotFoundException that carries the message.
     */
    override fun renameDocument(documentId: String, displayName: String): String {
        Log.v(TAG, "renameDocument")
        val doc = BthDocument(documentId)
        val sourceFile = getFileForDocId(documentId)!!

        val parent = sourceFile.parentFile ?: throw FileNotFoundException("Failed to rename document. File has no parent.")

        var renamed = File(parent.path, displayName)
        try {
            val succ = sourceFile.renameTo(renamed)
            if (!succ)
                throw FileNotFoundException("Failed to rename document. Renamed failed.")
        } catch (e: Exception) {
            Log.w(TAG, "Rename exception : ${e.localizedMessage}${e.cause}")
            throw FileNotFoundException("Failed to rename document. Error: ${e.message}")
        }

        return getDocIdForFile(renamed, doc.tunId)
    }

    /**
     * File.delete fails for a missing file and for a non-empty directory, and both cases become
     * FileNotFoundException.
     */
    override fun deleteDocument(documentId: String) {
        Log.v(TAG, "deleteDocument")
        val docFile = getFileForDocId(documentId)!!
        if (!docFile.delete())
            throw FileNotFoundException("Failed to delete document with id $documentId")
        Log.i(TAG, "Deleted file with id $documentId")
    }

    /**
     * Deletes only when the document's direct parent is the given parent, or when both ids resolve
     * to the same file. Otherwise it throws before touching anything.
     */
    override fun removeDocument(documentId: String, parentDocumentId: String) {
        Log.v(TAG, "removeDocument")
        val parent = getFileForDocId(parentDocumentId);
        val doc = getFileForDocId(documentId) ?: throw FileNotFoundException("Failed to delete document with id $documentId")

        val childParent: File? = doc.parentFile
        val isChild = childParent == null || childParent == parent
        if (parent != doc && !isChild)
            throw FileNotFoundException("Failed to delete document with id $documentId")
        if (!doc.delete()) throw FileNotFoundException("Failed to delete document with id $documentId")

        Log.i(TAG, "Deleted file with id $documentId")
    }

    /**
     * Checks that the source really sits under sourceParentDocumentId before copying. moveDocument
     * uses this overload.
     */
    fun copyDocument(sourceDocumentId: String, sourceParentDocumentId: String, targetParentDocumentId: String): String {
        Log.v(TAG, "copyDocument with document parent")
        if (!isChildDocument(sourceParentDocumentId, sourceDocumentId))
            throw FileNotFoundException("Failed to copy document with id $sourceDocumentId. Parent is not: $sourceParentDocumentId")

        return copyDocument(sourceDocumentId, targetParentDocumentId);
    }

    /**
     * Copies a single file into the target directory under its existing name, in 4 KB chunks. An
     * existing target name makes createNewFile fail, and a directory source fails to open; both
     * become FileNotFoundException. The new id uses the source's tunnel.
     */
    override fun copyDocument(sourceDocumentId: String, targetParentDocumentId: String): String {
        Log.v(TAG, "copyDocument")
        val doc = BthDocument(sourceDocumentId)

        val parent = getFileForDocId(targetParentDocumentId);
        val oldFile = getFileForDocId(sourceDocumentId)

        val newFile = File(parent!!.path, oldFile!!.name);
        try {
            val succ =
                newFile.createNewFile() && newFile.setWritable(true) && newFile.setReadable(true)
            if (!succ) throw FileNotFoundException("Failed to copy document $sourceDocumentId. Could not create new file.")

            FileInputStream(oldFile).use { input ->
                FileOutputStream(newFile).use { output ->
                    val buf = ByteArray(4096)
                    while (true) {
                        val len = input.read(buf)
                        if (len <= 0) {
                            break
                        }
                        output.write(buf, 0, len)
                    }
                }
            }
        } catch (e: IOException) {
            throw FileNotFoundException("Failed to copy document: $sourceDocumentId. ${e.message}")
        }

        return getDocIdForFile(newFile, doc.tunId)
    }

    /**
     * Copies, then removes the source. A FileNotFoundException from either step is rethrown as a
     * generic move failure.
     */
    override fun moveDocument(
        sourceDocumentId: String,
        sourceParentDocumentId: String,
        targetParentDocumentId: String
    ): String {
        Log.v(TAG, "moveDocument")
        try {
            val newDocId = copyDocument(sourceDocumentId, sourceParentDocumentId, targetParentDocumentId);
            removeDocument(sourceDocumentId, sourceParentDocumentId)
            return newDocId
        } catch (e: FileNotFoundException) {
            throw FileNotFoundException("Failed to move document $sourceDocumentId")
        }
    }
    /**
     * Types the locally resolved file, not the server listing entry.
     */
    override fun getDocumentType(documentId: String): String {
        Log.d(TAG, "getDocumentType")
        val file = getFileForDocId(documentId)
        return getTypeForFile(file)
    }

    /**
     * Logs and keeps the base behavior, which is also the case for the pass-through overrides
     * below.
     */
    override fun getDocumentMetadata(documentId: String): Bundle? {
        Log.v(TAG, "getDocumentMetadata")
        return super.getDocumentMetadata(documentId)
    }

    /**
     * Nothing is released here. Both HTTP clients and the caches live as long as the object does.
     */
    override fun shutdown() {
        Log.v(TAG, "shutdown")
        super.shutdown()
    }

    override fun findDocumentPath(
        parentDocumentId: String?,
        childDocumentId: String?
    ): DocumentsContract.Path {
        Log.v(TAG, "findDocumentPath")
        return super.findDocumentPath(parentDocumentId, childDocumentId)
    }

    override fun equals(other: Any?): Boolean {
        Log.v(TAG, "equals")
        return super.equals(other)
    }

    override fun isTemporary(): Boolean {
        Log.v(TAG, "isTemporary")
        return super.isTemporary()
    }

    override fun getDocumentStreamTypes(
        documentId: String,
        mimeTypeFilter: String
    ): Array<String> {
        Log.v(TAG, "getDocumentStreamTypes")
        return super.getDocumentStreamTypes(documentId, mimeTypeFilter)
    }

    /**
     * Content-provider-level calls such as this reach the document methods only through the base
     * class's routing.
     */
    override fun getStreamTypes(uri: Uri, mimeTypeFilter: String): Array<String>? {
        Log.v(TAG, "getStreamTypes")
        return super.getStreamTypes(uri, mimeTypeFilter)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.v(TAG, "onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    override fun onTrimMemory(level: Int) {
        Log.v(TAG, "onTrimMemory")
        super.onTrimMemory(level)
    }

    override fun insert(uri: Uri, values: ContentValues?, extras: Bundle?): Uri? {
        Log.v(TAG, "insert")
        return super.insert(uri, values, extras)
    }

    override fun openTypedDocument(
        documentId: String,
        mimeTypeFilter: String?,
        opts: Bundle?,
        signal: CancellationSignal?
    ): AssetFileDescriptor {
        Log.v(TAG, "openTypedDocument")
        return super.openTypedDocument(documentId, mimeTypeFilter, opts, signal)
    }

    override fun <T : Any?> openPipeHelper(
        uri: Uri,
        mimeType: String,
        opts: Bundle?,
        args: T,
        func: ContentProvider.PipeDataWriter<T>
    ): ParcelFileDescriptor {
        Log.v(TAG, "openPipeHelper")
        return super.openPipeHelper(uri, mimeType, opts, args, func)
    }

    override fun uncanonicalize(url: Uri): Uri? {
        Log.v(TAG, "uncanonicalize")
        return super.uncanonicalize(url)
    }

    override fun refresh(uri: Uri?, extras: Bundle?, cancellationSignal: CancellationSignal?): Boolean {
        Log.v(TAG, "refresh")
        return super.refresh(uri, extras, cancellationSignal)
    }

    override fun update(uri: Uri, values: ContentValues?, extras: Bundle?): Int {
        Log.v(TAG, "update")
        return super.update(uri, values, extras)
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
        cancellationSignal: CancellationSignal?
    ): Cursor {
        Log.v(TAG, "query 1")
        return super.query(
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder,
            cancellationSignal
        )
    }

    /**
     * Operations in the batch go through the base class, which applies them one by one.
     */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        Log.v(TAG, "applyBatch")
        return super.applyBatch(operations)
    }

    override fun delete(uri: Uri, extras: Bundle?): Int {
        Log.v(TAG, "applyBatch")
        return super.delete(uri, extras)
    }

    override fun applyBatch(
        authority: String,
        operations: ArrayList<ContentProviderOperation>
    ): Array<ContentProviderResult> {
        Log.v(TAG, "applyBatch")
        return super.applyBatch(authority, operations)
    }

    /**
     * The base implementation reads the provider info supplied by the system; the override only
     * adds logging.
     */
    override fun attachInfo(context: Context?, info: ProviderInfo?) {
        Log.v(TAG, "attachInfo")
        super.attachInfo(context, info)
    }

    override fun bulkInsert(uri: Uri, values: Array<out ContentValues>): Int {
        Log.v(TAG, "bulkInsert")
        return super.bulkInsert(uri, values)
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        Log.v(TAG, "call")
        return super.call(method, arg, extras)
    }

    override fun canonicalize(uri: Uri): Uri? {
        Log.v(TAG, "canonicalize")
        return super.canonicalize(uri)
    }

    /**
     * The only pass-through that adds no logging.
     */
    override fun onCallingPackageChanged() {
        super.onCallingPackageChanged()
    }

    override fun onLowMemory() {
        Log.v(TAG, "onLowMemory")
        super.onLowMemory()
    }

    override fun call(
        authority: String,
        method: String,
        arg: String?,
        extras: Bundle?
    ): Bundle? {
        Log.v(TAG, "call")
        return super.call(authority, method, arg, extras)
    }

    override fun createWebLinkIntent(documentId: String, options: Bundle?): IntentSender {
        Log.v(TAG, "createWebLinkIntent")
        return super.createWebLinkIntent(documentId, options)
    }

    override fun ejectRoot(rootId: String?) {
        Log.v(TAG, "ejectRoot")
        super.ejectRoot(rootId)
    }

    override fun dump(fd: FileDescriptor?, writer: PrintWriter?, args: Array<out String>?) {
        Log.v(TAG, "dump")
        super.dump(fd, writer, args)
    }

    /**
     * Recent documents are not tracked here, so the base class decides the answer even though
     * roots advertise recents support.
     */
    override fun queryRecentDocuments(
        rootId: String,
        projection: Array<String>?,
        queryArgs: Bundle?,
        signal: CancellationSignal?
    ): Cursor {
        Log.v(TAG, "queryRecentDocuments")
        return super.queryRecentDocuments(rootId, projection, queryArgs, signal)
    }
}
