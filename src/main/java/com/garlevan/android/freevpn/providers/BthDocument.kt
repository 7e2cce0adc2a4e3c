/*
 * Splits a document ID of the form tag-tunId:path/fileName into parts and rebuilds it; for
 * "t-5:/a/b/c.txt", tag is "t", tunId 5, path "a/b" and fileName "c.txt".
 */
package com.garlevan.android.freevpn.providers

import java.net.URI

class BthDocument(documentId: String) {

	val tag: String
	val tunId: Long
	val path: String
	val fileName: String
	//tag
	//tunnelId
	//path/fileName

	init {
		val parts = documentId.split(":", limit = 2)
		val tagAndId = parts.first().split("-", limit = 2)
		tag = tagAndId.first()
		// Throws when the ID has no hyphen or a non-numeric tunnel ID.
		tunId = tagAndId[1].toLong()
		if (parts.size >= 2) {
			val last = parts[1].lastIndexOf("/")
			if (last >= 0) {
				path = parts[1].substring(0, last).removePrefix("/")
				fileName = parts[1].substring(last + 1).removePrefix("/")
			} else {
				path = ""
				fileName = parts[1].removePrefix("/")
			}
		} else {
			path = ""
			fileName = ""
		}
	}

	val documentId: String
		get() {
			return "${tag}-${tunId}:${fullPath}"
		}

	val fullPath: String
		get() {
			return if (path.isNullOrBlank()) fileName else "$path/$fileName"
		}

	val fullEncodedPath: String
		get() {
			return fullPath
				.split("/")
				.filter { !it.isBlank() }
				.joinToString("/") {
					// Percent-encodes each segment, so "my file" becomes "my%20file", and blank
					// segments are dropped.
					URI(null, null, it, null).toASCIIString()
				}
		}
}
