/*
 * Immutable record of a document's path, size and modification time.
 */
package com.garlevan.android.freevpn.providers

data class BthDocumentCache(
	val path: String,
	val size: Long,
	val modified: Long
)
