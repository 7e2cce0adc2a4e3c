/*
 * pathEncode drops empty or blank segments and percent-encodes each one through URI, e.g. "/my
 * dir//a" gives "my%20dir/a".
 */
package com.garlevan.android.freevpn.utils

import java.net.URI

object StringUtil {
    fun pathEncode(path: String): String {
        return path
            .split("/")
            .filter { it.isNotBlank() }
            .map { URI(null, null, it, null).toASCIIString() }
            .joinToString("/")
    }
    fun pathJoin(path: String, name: String): String {
        return path
            .split("/")
            .toMutableSet()
            .apply { add(name) }
            .joinToString("/")
    }
}
