// Part of the stand-in router (RouterStandIn.kt), which stands in for the router (a device): the
// file shares it gives out (the shares screen's file shares tab, dialogs/FileShareDialog.kt),
// kept in memory. A share names a path under the router's files (RouterFiles.kt); the router
// gives it its type (folder or file), a key, a link and its expiry.
package router

import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.api.nova.NovaBth.FileShareType
import com.garlevan.android.freevpn.api.nova.NovaCloud
import java.io.File
import java.security.SecureRandom
import router.RouterStandIn.Companion.CMD_SET
import router.RouterStandIn.Companion.ERR_NO_SUCH_ITEM

class RouterShares(private val router: RouterStandIn) {
    val files = ItemList(FILE_SHARES)
    private val random = SecureRandom()

    fun register() {
        files.register(router) { obj, _ ->
            val path = obj.get(NovaBth.FILE_SHARE_PATH, "").trim('/')
            val file = File(router.settings.files, path)
            obj.addField(NovaBth.FILE_SHARE_TYPE, when {
                file.isDirectory -> FileShareType.FILE_SHARE_TYPE_DIR
                file.isFile -> FileShareType.FILE_SHARE_TYPE_FILE
                else -> FileShareType.FILE_SHARE_TYPE_UNKNOWN
            })
            val key = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            val host = router.setup.cloud.get(NovaCloud.DDNS_DNS_NAME, router.settings.identity)
            obj.addField(NovaBth.FILE_SHARE_KEY, key)
            obj.addField(NovaBth.FILE_SHARE_URL, "https://$host/share/$key")
            expire(obj)
        }
        // A change of expiry: EXPIRES_IN from now, or EXPIRES (-1 for never) as given.
        router.on(FILE_SHARES, CMD_SET) { _, q, _ ->
            synchronized(files) {
                val obj = one(q.stdId)
                obj.merge(q, false)
                if (q.has(NovaBth.FILE_SHARE_EXPIRES_IN)) {
                    expire(obj)
                } else if (q.get(NovaBth.FILE_SHARE_EXPIRES, 0) == -1) {
                    obj.removeField(NovaBth.FILE_SHARE_EXPIRES_UTC)
                }
            }
        }
        // One share by its id.
        router.on(FILE_SHARES, CMD_GET_ONE) { _, q, r -> r.merge(one(q.stdId), false) }
    }

    private fun one(id: Int) = files.all().firstOrNull { it.stdId == id }
        ?: throw RouterStandIn.RequestError(ERR_NO_SUCH_ITEM, "no such item")

    /** The router's clock is UTC, so its local expiry and the UTC one are the same. */
    private fun expire(obj: Message) {
        val expiresIn = obj.get(NovaBth.FILE_SHARE_EXPIRES_IN, 0)
        obj.removeField(NovaBth.FILE_SHARE_EXPIRES_IN)
        if (expiresIn > 0) {
            val at = (System.currentTimeMillis() / 1000).toInt() + expiresIn
            obj.addField(NovaBth.FILE_SHARE_EXPIRES, at)
            obj.addField(NovaBth.FILE_SHARE_EXPIRES_UTC, at)
        } else {
            obj.addField(NovaBth.FILE_SHARE_EXPIRES, -1)
            obj.removeField(NovaBth.FILE_SHARE_EXPIRES_UTC)
        }
    }

    companion object {
        val FILE_SHARES = intArrayOf(156, NovaBth.ID_FILE_SHARES)
        const val CMD_GET_ONE = 0xfe0002
    }
}
