package com.garlevan.android.freevpn.providers

/**
 * The file listings of one tunnel, kept per directory path. Paths are compared without leading
 * or trailing "/", so "/dir/" and "dir" name the same directory and "" is the root.
 */
class ProviderFileRoot {

	private val dirs = HashMap<String, MutableList<ProviderFile>>() // directory path => its files

	private fun key(path: String): String {
		return path.trim('/')
	}

	/**
	 * Replaces the whole listing of path.
	 */
	@Synchronized
	fun setFiles(path: String, files: List<ProviderFile>) {
		dirs[key(path)] = files.toMutableList()
	}

	/**
	 * A file with the same name in path is replaced, otherwise the file is appended.
	 */
	@Synchronized
	fun addFile(path: String, file: ProviderFile) {
		val files = dirs.getOrPut(key(path)) { mutableListOf() }
		val index = files.indexOfFirst { it.name == file.name }
		if (index >= 0) {
			files[index] = file
		} else {
			files.add(file)
		}
	}

	/**
	 * Forgets the listing of path only; listings of its subdirectories stay.
	 */
	@Synchronized
	fun clear(path: String) {
		dirs.remove(key(path))
	}

	/**
	 * Looks doc's file name up in the listing of its directory; null when that directory has not
	 * been listed or holds no such name.
	 */
	@Synchronized
	fun find(doc: BthDocument): ProviderFile? {
		return dirs[key(doc.path)]?.find { it.name == doc.fileName }
	}

	/**
	 * The listing of doc taken as a directory, or an empty list when it has not been listed.
	 */
	@Synchronized
	fun findAll(doc: BthDocument): List<ProviderFile> {
		return dirs[key(doc.fullPath)]?.toList() ?: emptyList()
	}
}
