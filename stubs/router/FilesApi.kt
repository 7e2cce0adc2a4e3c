// Stand-in for the router's HTTPS files API (part of the router, a device), which the tunnel side
// (UserFileManager, BthFileProvider) calls at TunnelConfig.filesHost with
// "Authorization: Bearer <files token>". It serves a real folder of this machine over HTTPS on
// this machine, with a self-signed certificate that keytool makes at the first start; the
// certificate is also written to a trust store for the app's run to trust. Started by
// RouterStandIn.start() when its settings name a files folder.
//   GET    /u/files/{dir}   list: {"files":[{path,size,time,type}],"version":1}
//   GET    /u/files/{file}  the file's bytes
//   GET    /u/shares/{dir}  {"shares":[{id,path,url,owner}],"version":1}
//   PUT    /u/files/{dir}   new folder
//   DELETE /u/files/{path}  delete a file or a folder with all it holds
//   POST   /u/files/{dir}   multipart upload: part "file", its name URL-encoded in header "mfile"
package router

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class FilesApi(val settings: Settings) {

    /**
     * dir: the folder served as the router's files; keystore: the server's key and certificate
     * (made with keytool when missing); trustStore: where its certificate is written for clients
     * (JKS, no password needed to read); tokens: files tokens accepted at start.
     */
    data class Settings(
        val bind: String = "127.0.0.1",
        val port: Int = 443,
        val dir: File,
        val keystore: File,
        val trustStore: File? = null,
        val tokens: List<String> = emptyList(),
    ) {
        companion object {
            /** Keys files-dir, files-port, files-keystore, files-truststore, files-tokens (comma
             *  separated); relative paths are taken from dir. Null when files-dir is not set. */
            fun from(p: Properties, bind: String, dir: File): Settings? {
                fun file(key: String) = p.getProperty(key)?.let { File(it).let { f -> if (f.isAbsolute) f else File(dir, it) } }
                val files = file("files-dir") ?: return null
                return Settings(
                    bind = bind,
                    port = p.getProperty("files-port", "443").toInt(),
                    dir = files,
                    keystore = file("files-keystore") ?: File(files.parentFile, "router-files.p12"),
                    trustStore = file("files-truststore"),
                    tokens = p.getProperty("files-tokens", "").split(",").map { it.trim() }.filter { it.isNotEmpty() },
                )
            }
        }
    }

    /** A file share as the shares list reports it. */
    data class Share(val id: Int, val path: String, val url: String, val owner: Boolean = true)

    /** The files tokens it accepts (those it issued to share users). */
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(settings.tokens) }
    /** File shares, by path under the folder. */
    val shares = ConcurrentHashMap<String, Share>()

    private val root = settings.dir.absoluteFile
    private var server: HttpsServer? = null

    fun start(): FilesApi {
        root.mkdirs()
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(settings.bind), settings.port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "router-files").apply { isDaemon = true } }
        server.createContext("/u/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        this.server = server
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val ks = settings.keystore
        if (!ks.isFile) {
            ks.absoluteFile.parentFile.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "router-files", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=files.example",
                    "-ext", "SAN=dns:*.files.example,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", ks.path, "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start()
            val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
            check(p.waitFor() == 0) { "keytool failed: $out" }
        }
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(ks).use { keyStore.load(it, password) }
        settings.trustStore?.let { ts ->
            val trust = KeyStore.getInstance("JKS")
            trust.load(null, null)
            trust.setCertificateEntry("router-files", keyStore.getCertificate("router-files"))
            ts.absoluteFile.parentFile.mkdirs()
            ts.outputStream().use { trust.store(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password)
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private class Failure(val code: Int, text: String) : Exception(text)

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (token == null || token !in tokens) throw Failure(401, "not authorized")
            val path = ex.requestURI.path
            val method = ex.requestMethod
            when {
                path == "/u/files" || path.startsWith("/u/files/") -> {
                    val rel = path.removePrefix("/u/files").trim('/')
                    val file = fileOf(rel)
                    when (method) {
                        "GET" -> if (file.isDirectory) sendJson(ex, 200, list(rel, file))
                                else if (file.isFile) sendFile(ex, file)
                                else throw Failure(404, "no such file")
                        "PUT" -> {
                            if (file.exists()) throw Failure(409, "already exists")
                            if (!file.mkdir()) throw Failure(400, "cannot create")
                            sendJson(ex, 200, JSONObject())
                        }
                        "DELETE" -> {
                            if (rel.isEmpty() || !file.exists()) throw Failure(404, "no such file")
                            if (!file.deleteRecursively()) throw Failure(400, "cannot delete")
                            sendJson(ex, 200, JSONObject())
                        }
                        "POST" -> {
                            if (!file.isDirectory) throw Failure(404, "no such directory")
                            upload(ex, file, body)
                            sendJson(ex, 200, JSONObject())
                        }
                        else -> throw Failure(405, "method not allowed")
                    }
                }
                path == "/u/shares" || path.startsWith("/u/shares/") -> {
                    if (method != "GET") throw Failure(405, "method not allowed")
                    val rel = path.removePrefix("/u/shares").trim('/')
                    val list = JSONArray()
                    for (s in shares.values) {
                        if (s.path.substringBeforeLast("/", "") != rel) continue
                        list.put(JSONObject().put("id", s.id).put("path", s.path).put("url", s.url).put("owner", s.owner))
                    }
                    sendJson(ex, 200, JSONObject().put("shares", list).put("version", VERSION))
                }
                else -> throw Failure(404, "no such path")
            }
        } catch (e: Failure) {
            sendJson(ex, e.code, JSONObject().put("error", e.message))
        }
    }

    /** A path under the folder; one that would leave it is refused. */
    private fun fileOf(rel: String): File {
        val f = if (rel.isEmpty()) root else File(root, rel)
        if (f.canonicalPath != root.canonicalPath && !f.canonicalPath.startsWith(root.canonicalPath + File.separator))
            throw Failure(403, "outside the files folder")
        return f
    }

    /** A folder's entries: path from the folder's root, size (bytes, or entries for a folder),
     *  time in seconds, type "dir" or "file". */
    private fun list(rel: String, dir: File): JSONObject {
        val files = JSONArray()
        for (f in dir.listFiles().orEmpty().sortedBy { it.name }) {
            files.put(JSONObject()
                    .put("path", if (rel.isEmpty()) f.name else "$rel/${f.name}")
                    .put("size", if (f.isDirectory) f.list().orEmpty().size.toLong() else f.length())
                    .put("time", f.lastModified() / 1000)
                    .put("type", if (f.isDirectory) "dir" else "file"))
        }
        return JSONObject().put("files", files).put("version", VERSION)
    }

    /** Stores the multipart part named "file" in dir, under the name in "mfile" (else the part's). */
    private fun upload(ex: HttpExchange, dir: File, body: ByteArray) {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) throw Failure(400, "not multipart")
        val text = String(body, Charsets.ISO_8859_1) // one char per byte
        for (part in text.split("--$boundary").drop(1)) {
            val headEnd = part.indexOf("\r\n\r\n")
            if (headEnd < 0) continue
            val head = part.substring(0, headEnd)
            if (!head.contains("name=\"file\"")) continue
            val data = part.substring(headEnd + 4).removeSuffix("\r\n")
            val name = ex.requestHeaders.getFirst("mfile")?.let { URLDecoder.decode(it, "UTF-8") }
                    ?: head.substringAfter("filename=\"", "").substringBefore("\"")
            if (name.isBlank() || name.contains("/") || name == "..") throw Failure(400, "bad file name")
            File(dir, name).writeBytes(data.toByteArray(Charsets.ISO_8859_1))
            return
        }
        throw Failure(400, "no file part")
    }

    private fun sendJson(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun sendFile(ex: HttpExchange, file: File) {
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(ex.responseBody) }
    }

    companion object {
        /** The API version it reports: 1 has folder removal and shares. */
        const val VERSION = 1
    }
}
