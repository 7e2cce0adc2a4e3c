/*
 * Lists, deletes and creates files on the device over a Connection by building Message requests.
 * Listing reuses one ItemListPoller bound to filemanPath. Each getFileList call stops that poller,
 * replaces its filter with an equality query on the parent directory's name, installs a new load
 * listener and starts it again, so a later call replaces the earlier directory and callback.
 * Delete and create each send a single message and pass back the reply's error, or an empty string
 * when the reply has none.
 */
package com.garlevan.android.freevpn.tunnels.model

import com.garlevan.android.freevpn.api.connection.Connection
import com.garlevan.android.freevpn.api.helpers.ItemListPoller
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaFileman
import com.garlevan.android.freevpn.tunnels.adapters.BaseFile
import com.garlevan.android.freevpn.tunnels.adapters.BaseFileType
import java.util.LinkedList

class WinboxFileManager(private val connection: Connection) {
	private val filePoller = ItemListPoller(connection,
		filemanPath, 0, 0L, false, false)

	companion object {
		private const val TAG = "WinboxFileManager"
		private val filemanPath = intArrayOf(72, NovaFileman.ID_FILES)
	}

	fun getFileList(dirpath: String, onFiles: ((list: List<BaseFile>, err: String?) -> Unit)) {
		val filterDir = Message().apply {
			addField(Nova.STD_NAME, dirpath)
		}
		val query = Message().apply {
			addField(Nova.STD_QUERY_OP, Nova.FilterOpBits.OP_EQ.ordinal)
			addField(NovaFileman.PARENT_ID, filterDir)
		}

		// The poller is shared by every call, so it is stopped before its filter and listener are
		// swapped, and restarted only after both are set.
		filePoller.stop()
		filePoller.setFilters(listOf(query))
		filePoller.setOnLoadListener(object : ItemListPoller.OnLoadListener {
			override fun onAllLoaded(stdObjs: LinkedList<Message>) {
				val files = arrayListOf<BaseFile>()
				for (file in stdObjs) {
					files.add(BaseFile(
						file.stdId,
						file.get(NovaFileman.NAME, ""),
						file.get(NovaFileman.LSIZE, 0L),
						BaseFileType.fromFilemanType(file.get(NovaFileman.TYPE, NovaFileman.TYPE_UNKNOWN)),
						file.get(NovaFileman.TIME, 0).toLong()))
				}
				// An empty string means success, and this listener never reports a non-empty
				// error.
				onFiles(files, "")
			}
		})
		filePoller.start()
	}

	fun deleteFile(baseFile: BaseFile, onDelete: ((err: String) -> Unit)) {
		val message = Message(true, 16646150, filemanPath)
		message.stdId = baseFile.id
		connection.sendMessage(message) { rep ->
			if (rep.hasErrors()) {
				onDelete(rep.error)
			} else {
				onDelete("")
			}
		}
	}

	fun createDir(base: String, newdir: String, onCreate: ((err: String) -> Unit)) {
		// For example, base "/disk" and newdir "logs" give "disk/logs". A blank base gives just
		// "logs". Leading slashes are always stripped.
		val dirpath = (if (base.isNotBlank()) "$base/$newdir" else "$newdir").trimStart('/')
		val message = Message(true, NovaFileman.CMD_CREATE_DIR,
			intArrayOf(72, NovaFileman.ID_TRANSFER)).apply {
			addField(NovaFileman.NAME, dirpath)
			addField(NovaFileman.TYPE, NovaFileman.TYPE_DIR)
		}
		connection.sendMessage(message) { rep ->
			if (rep.hasErrors()) {
				onCreate(rep.error)
			} else {
				onCreate("")
			}
		}
	}


}
