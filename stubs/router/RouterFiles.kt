// Part of the stand-in router (RouterStandIn.kt), which stands in for the router (a device): the
// router's files, as tunnels/model/WinboxFileManager.kt lists, makes and deletes them, served from
// a real folder on this machine (the "files" setting). A file's name is its path under that
// folder ("a/b.txt"); each path keeps the id it was first listed with.
package router

import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaFileman
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import router.RouterStandIn.Companion.CMD_GETALL
import router.RouterStandIn.Companion.CMD_REMOVE
import router.RouterStandIn.Companion.ERR_EXISTS
import router.RouterStandIn.Companion.ERR_NO_SUCH_ITEM
import router.RouterStandIn.RequestError

class RouterFiles(private val router: RouterStandIn, root: File) {
    private val root = root.canonicalFile
    private val ids = ConcurrentHashMap<String, Int>()
    private val paths = ConcurrentHashMap<Int, String>()
    private val nextId = AtomicInteger(1)

    fun register() {
        root.mkdirs()
        // The query names the parent folder (PARENT_ID's STD_NAME, "" for the top); without one,
        // all files are listed.
        router.on(FILES, CMD_GETALL) { _, q, r ->
            val parent = q.get(Nova.STD_QUERY, arrayOf<Message>())
                .firstOrNull { it.has(NovaFileman.PARENT_ID) }
                ?.get(NovaFileman.PARENT_ID, Message())?.get(Nova.STD_NAME, "")
            val files = if (parent == null) root.walk().filter { it != root }.toList()
                else resolve(parent).listFiles()?.toList() ?: emptyList()
            r.addField(Nova.STD_OBJS, files.sortedBy { it.path }.map { entry(it) }.toTypedArray())
        }
        router.on(FILES, CMD_REMOVE) { _, q, _ ->
            val path = paths[q.stdId] ?: throw RequestError(ERR_NO_SUCH_ITEM, "no such item")
            val file = resolve(path)
            if (!file.exists()) throw RequestError(ERR_NO_SUCH_ITEM, "no such item")
            file.deleteRecursively()
        }
        router.on(TRANSFER, NovaFileman.CMD_CREATE_DIR) { _, q, _ ->
            val dir = resolve(q.get(NovaFileman.NAME, ""))
            if (dir.exists()) throw RequestError(ERR_EXISTS, "already exists")
            dir.mkdirs()
        }
    }

    /** A path as the app names it (no leading "/") -> the file under the folder. */
    private fun resolve(path: String): File {
        val file = File(root, path.trim('/')).canonicalFile
        if (file != root && !file.path.startsWith(root.path + File.separator)) {
            throw RequestError(ERR_NO_SUCH_ITEM, "no such item")
        }
        return file
    }

    private fun entry(file: File): Message {
        val path = file.relativeTo(root).invariantSeparatorsPath
        val id = ids.computeIfAbsent(path) { nextId.getAndIncrement().also { paths[it] = path } }
        val m = Message()
        m.stdId = id
        m.addField(NovaFileman.NAME, path)
        if (file.isDirectory) {
            m.addField(NovaFileman.TYPE, NovaFileman.TYPE_DIR)
            m.addField(NovaFileman.LSIZE, (file.list()?.size ?: 0).toLong())
        } else {
            m.addField(NovaFileman.TYPE, NovaFileman.TYPE_UNKNOWN)
            m.addField(NovaFileman.LSIZE, file.length())
        }
        m.addField(NovaFileman.TIME, (file.lastModified() / 1000).toInt())
        return m
    }

    companion object {
        val FILES = intArrayOf(72, NovaFileman.ID_FILES)
        val TRANSFER = intArrayOf(72, NovaFileman.ID_TRANSFER)
    }
}
