/*
 * Describes one listed file by name, path, size, time and type string, where "dir" marks a
 * directory. mimeType gives directories the document directory type and other files a type based
 * on the extension.
 */
package com.garlevan.android.freevpn.providers

import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import java.io.File

data class ProviderFile(val name: String, val path: String, val size: Long, val time: Long, val type: String) {
	var file: File? = null

	fun isDir(): Boolean {
		return (type == "dir")
	}

	val mimeType: String
		get() {
			val ext = name.split(".").last()
			return when {
				(type == "dir") -> DocumentsContract.Document.MIME_TYPE_DIR
				else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
					?: "application/x-binary"
			}
		}

	fun dump(): String {
		return "name: $name\npath: $path\nsize: $size\ntime: $time\ntype: $type\n"
	}

	fun getFile(path: String): File {
		// Caches the first File built, and later calls return it whatever path they pass.
		if (this.file == null) {
			this.file = File(path)
		}
		return this.file!!
	}
}
