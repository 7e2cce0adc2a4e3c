/*
 * Describes a file-system entry by path, size, type and a timestamp in seconds, and derives
 * display text from them: the name, the parent directory, a size label, a date label and a
 * percent-encoded path. sortKey puts a prefix before the name, so string sorting puts directories
 * first, then files, then other types.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import com.garlevan.android.freevpn.utils.MtUtils
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

open class BaseFile(
    val id:Int,
    val path: String,
    val size: Long,
    val type: BaseFileType,
    val date: Long
) {
    var extras = hashMapOf<String, String>()
    /**
     * For example, directory "a" gives "0_a" and file "b" gives "1_b".
     */
    val sortKey: String get() {
        return when (type) {
            BaseFileType.DIRECTORY -> "0_${name}"
            BaseFileType.FILE -> "1_${name}"
            else -> "2_${name}"
        }
    }

    fun isDir():Boolean{
        return type == BaseFileType.DIRECTORY
    }

    /**
     * Returns the text after the last slash. A path with no slash is returned whole, and a
     * trailing slash gives an empty name.
     */
    val name: String get() {
        return path.substringAfterLast("/")
    }

    /**
     * With no slash, substringBeforeLast returns the whole path.
     */
    fun getDir(): String {
        return path.substringBeforeLast("/")
    }

    fun isFile(): Boolean {
        return type == BaseFileType.FILE
    }


    /**
     * For a directory, size is shown as a count, so 3 gives "3 files". Types other than file and
     * directory get an empty string.
     */
    fun getSizeStr():String{
        return if(isFile()){
            return MtUtils.humanReadableByteCount(size, true)
        }else{
            if(isDir()){
                return "${size} files"
            }
            return ""
        }
    }

    // Percent-encodes each non-blank path segment
    val fullEncodedPath: String get() {
        // Blank segments are dropped and the result has no leading slash, so "/a b//c" becomes
        // "a%20b/c".
        return path.split("/").filter { it.isNotBlank() }
            .joinToString(separator = "/") {
                val uri = URI(null,null,it,null)
                uri.toASCIIString()
            }
    }

    fun getDateStr(): String {
        val calendar = Calendar.getInstance()
        val now = Calendar.getInstance()
        // date holds seconds, so it is multiplied by 1000 to get milliseconds.
        calendar.timeInMillis = date * 1000L
        val isCurrentYear = calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
        val isToday = isCurrentYear && calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
        // A date on the current day shows only the time. An earlier day this year shows day and
        // month, and other years add the year.
        val pattern = when {
            isToday -> "HH:mm"
            isCurrentYear -> "d MMM"
            else -> "d MMM, yyyy"
        }
        // With no locale argument, SimpleDateFormat uses the default locale and time zone.
        val sdf = SimpleDateFormat(pattern)
        return sdf.format(Date(date * 1000L))
    }

}
