/*
 * Keeps one ProviderFileRoot per tunnel ID, created on the first setFiles or addFile for that
 * tunnel, and forwards listing updates and lookups to it by the document's tunId. Lookups for a
 * tunnel with no root return null or an empty list.
 */
package com.garlevan.android.freevpn.providers

import android.util.LongSparseArray

class ProviderFileManager {

	private var providerFiles: LongSparseArray<ProviderFileRoot> = LongSparseArray()

	fun setFiles(tunId: Long, path: String, files: List<ProviderFile>) {
		if (providerFiles.indexOfKey(tunId) < 0) {
			providerFiles.put(tunId, ProviderFileRoot())
		}
		providerFiles.get(tunId).setFiles(path, files)
	}

	fun addFile(tunId: Long, path: String, file: ProviderFile) {
		if (providerFiles.indexOfKey(tunId) < 0) {
			providerFiles.put(tunId, ProviderFileRoot())
		}
		providerFiles.get(tunId).addFile(path, file)
	}

	fun clearFiles(tunId: Long, path: String) {
		// An unknown tunnel gets an empty root instead of a clear, so has() then returns true.
		if (providerFiles.indexOfKey(tunId) < 0) {
			providerFiles.put(tunId, ProviderFileRoot())
		} else {
			providerFiles.get(tunId).clear(path)
		}
	}

	fun find(doc: BthDocument): ProviderFile? {
		val provider = providerFiles.get(doc.tunId)
		return provider?.find(doc)
	}

	fun findAll(doc: BthDocument): List<ProviderFile> {
		val provider = providerFiles.get(doc.tunId)
		return provider?.findAll(doc) ?: emptyList<ProviderFile>()
	}

	fun has(tunId: Long): Boolean {
		return (providerFiles.indexOfKey(tunId) >= 0)
	}
}
