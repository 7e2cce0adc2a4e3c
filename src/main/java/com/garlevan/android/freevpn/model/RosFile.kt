/*
 * Wraps a file-manager Message as a directory-listing entry and reads each property from the
 * message on every access, so values merged in by update show at once. Missing fields fall back to
 * defaults: name "???", path "", size and time 0, type UNKNOWN. The back() factory builds a
 * synthetic parent-directory entry marked with Action.BACK.
 */
package com.garlevan.android.freevpn.model

import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaFileman

class RosFile(val msg: Message) {

	var action: Action = Action.NONE

	val name: String
		get() = msg.get(NovaFileman.BASENAME, "???")

	val path: String
		get() = msg.get(NovaFileman.NAME, "")

	/**
	 * Drops the last path segment, so "disk/a/b.txt" gives "disk/a" and a path with no slash gives
	 * "".
	 */
	val baseDir: String
		get() = path.split("/").toMutableList().also { it.removeLastOrNull() }.joinToString("/")

	val size: Long
		get() = msg.get(NovaFileman.SIZE, 0).toLong()

	val type: Type
		get() = when (msg.get(NovaFileman.TYPE, 0)) {
			NovaFileman.TYPE_PACKAGE -> Type.PACKAGE
			NovaFileman.TYPE_BACKUP -> Type.BACKUP
			NovaFileman.TYPE_SCRIPT -> Type.SCRIPT
			NovaFileman.TYPE_RIF -> Type.RIF
			NovaFileman.TYPE_DIR -> Type.DIR
			NovaFileman.TYPE_SSH -> Type.SSH
			NovaFileman.TYPE_FWF -> Type.FWF
			NovaFileman.TYPE_UMB -> Type.UMB
			NovaFileman.TYPE_STORE -> Type.STORE
			else -> Type.UNKNOWN
		}

	val time: Long
		get() = msg.get(NovaFileman.TIME, 0).toLong()

	val ID: Int
		get() = msg.stdId

	val isDir: Boolean
		get() = (type == Type.DIR)

	val isSpecial: Boolean
		get() = action != Action.NONE

	val mimeType: String
		get() {
			val t = type
			// With no dot in the name, the whole name is used as the extension.
			val ext = name.split(".").last()
			return when (t) {
				Type.SCRIPT -> "text/plain"
				Type.DIR -> DocumentsContract.Document.MIME_TYPE_DIR
				else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
					?: "application/x-binary"
			}
		}

	val isBack: Boolean
		get() = (isSpecial && (action == Action.BACK))

	fun update(obj: Message) {
		msg.merge(obj)
	}

	enum class Type {
		UNKNOWN, PACKAGE, BACKUP, SCRIPT, RIF, DIR, SSH, FWF, UMB, STORE
	}

	enum class Action {
		NONE, BACK
	}

	companion object {
		fun back(): RosFile {
			val msg = Message().apply {
				// Only the type is set, so this entry reports isDir true and the name "???".
				addField(NovaFileman.TYPE, NovaFileman.TYPE_DIR)
			}
			return RosFile(msg).apply {
				action = Action.BACK
			}
		}
	}
}
