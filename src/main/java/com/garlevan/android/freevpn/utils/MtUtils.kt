package com.garlevan.android.freevpn.utils

import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaPacker
import java.util.TimeZone

object MtUtils {

    private val MAC_REGEX = Regex("^([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}$")

    /**
     * A bare serial number, the first label of "<sn>.sn.<domain>": letters and digits only, with
     * at least one of each, so IP addresses, MACs, plain host names and full DNS names do not match.
     */
    private val SN_REGEX = Regex("^(?=.*[0-9])(?=.*[A-Za-z])[A-Za-z0-9]+$")

    /*----------------------------- byte arrays -----------------------------*/

    @JvmStatic
    fun merge(a: ByteArray, b: ByteArray): ByteArray {
        return a + b
    }

    /**
     * Returns a copy of array without its first count bytes.
     */
    @JvmStatic
    fun eraseFirst(array: ByteArray, count: Int): ByteArray {
        return array.copyOfRange(count, array.size)
    }

    @JvmStatic
    fun reverseArray(array: ByteArray): ByteArray {
        return array.reversedArray()
    }

    /**
     * Each byte becomes one char with the same value (0..255), e.g. {0x00, 0x41} gives "\u0000A".
     */
    @JvmStatic
    fun byteArrayToString(bytes: ByteArray): String {
        return String(bytes, Charsets.ISO_8859_1)
    }

    /**
     * Two hex digits per byte, e.g. "00ff10" gives {0x00, 0xFF, 0x10}.
     */
    @JvmStatic
    fun hexStringToByteArray(hex: String): ByteArray {
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /*----------------------------- MAC addresses ---------------------------*/

    /**
     * Six two-digit hex groups separated by ':' or '-', e.g. "AA:BB:CC:DD:EE:FF".
     */
    @JvmStatic
    fun isMac(str: String): Boolean {
        return MAC_REGEX.matches(str)
    }

    /**
     * MAC text as accepted by isMac to its six bytes.
     */
    @JvmStatic
    fun addressToBytes(mac: String): ByteArray {
        return mac.split(':', '-').map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * Upper-case hex groups joined by ':', e.g. "AA:BB:CC:DD:EE:FF".
     */
    @JvmStatic
    fun macBytesToHex(bytes: ByteArray): String {
        return bytes.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
    }

    /*----------------------------- IPv4 ------------------------------------*/

    @JvmStatic
    fun isIPv4(str: String): Boolean {
        return parseIPv4(str) != null
    }

    /**
     * "a.b.c.d:port", e.g. "10.0.0.1:51820".
     */
    @JvmStatic
    fun isIPv4Port(str: String): Boolean {
        val idx = str.lastIndexOf(':')
        return idx > 0 && isIPv4(str.substring(0, idx)) && isNumeric(str.substring(idx + 1))
    }

    // be32: the address bytes in network order as they go on the wire, so a.b.c.d is held as
    // (d << 24) | (c << 16) | (b << 8) | a once read little-endian, and be32toIp(ipToBe32(s)) == s.
    @JvmStatic
    fun ipToBe32(ip: String): Int {
        val b = parseIPv4(ip) ?: return 0
        return (b[0].toInt() and 0xFF) or
                ((b[1].toInt() and 0xFF) shl 8) or
                ((b[2].toInt() and 0xFF) shl 16) or
                ((b[3].toInt() and 0xFF) shl 24)
    }

    @JvmStatic
    fun be32toIp(value: Int): String {
        return "${value and 0xFF}.${(value shr 8) and 0xFF}.${(value shr 16) and 0xFF}.${(value ushr 24) and 0xFF}"
    }

    /*----------------------------- IPv6 ------------------------------------*/

    @JvmStatic
    fun isIPv6(str: String): Boolean {
        return parseIPv6(str) != null
    }

    /**
     * "[addr]:port", e.g. "[2001:db8::1]:51820".
     */
    @JvmStatic
    fun isIPv6Port(str: String): Boolean {
        val idx = str.lastIndexOf("]:")
        return str.startsWith("[") && idx > 0 &&
                isIPv6(str.substring(1, idx)) && isNumeric(str.substring(idx + 2))
    }

    /**
     * IPv6 text to its 16 bytes in network order, or reversed when reverse is true. Text that is
     * not an IPv6 address gives 16 zero bytes.
     */
    @JvmStatic
    fun stringToIPv6(str: String, reverse: Boolean): ByteArray {
        val bytes = parseIPv6(str) ?: ByteArray(16)
        return if (reverse) bytes.reversedArray() else bytes
    }

    /**
     * Address bytes in network order to text, lower case with the longest run of two or more
     * zero groups shortened to "::", e.g. "fc00:0:0:216::7".
     */
    @JvmStatic
    fun ipv6BytesToHex(bytes: ByteArray): String {
        val words = IntArray(bytes.size / 2) {
            ((bytes[it * 2].toInt() and 0xFF) shl 8) or (bytes[it * 2 + 1].toInt() and 0xFF)
        }
        var bestStart = -1
        var bestLen = 0
        var i = 0
        while (i < words.size) {
            if (words[i] == 0) {
                var j = i
                while (j < words.size && words[j] == 0) j++
                if (j - i > bestLen) {
                    bestStart = i
                    bestLen = j - i
                }
                i = j
            } else {
                i++
            }
        }
        if (bestLen < 2) {
            return words.joinToString(":") { Integer.toHexString(it) }
        }
        val head = words.copyOfRange(0, bestStart).joinToString(":") { Integer.toHexString(it) }
        val tail = words.copyOfRange(bestStart + bestLen, words.size)
            .joinToString(":") { Integer.toHexString(it) }
        return "$head::$tail"
    }

    /*----------------------------- other checks ----------------------------*/

    /**
     * Non-empty and ASCII digits only.
     */
    @JvmStatic
    fun isNumeric(str: String): Boolean {
        return str.isNotEmpty() && str.all { it in '0'..'9' }
    }

    @JvmStatic
    fun isSn(str: String): Boolean {
        return SN_REGEX.matches(str)
    }

    /*----------------------------- messages --------------------------------*/

    /**
     * Builds an address message from "addr" or "addr/len": STD_ADDR_4 for IPv4, STD_ADDR_6 for
     * IPv6, and with domainName any other non-blank text as STD_ADDR_DNAME. With len,
     * STD_ADDR_PLEN is added for IP addresses (32 or 128 when no length is given). Anything else
     * gives a message whose isEmpty() is true.
     */
    @JvmStatic
    fun toAddressMessage(str: String, domainName: Boolean, len: Boolean = false): Message {
        val parts = str.trim().split("/")
        val addr = parts[0]
        val plen = if (parts.size > 1 && isNumeric(parts[1])) parts[1].toInt() else null
        return when {
            isIPv4(addr) -> Message().apply {
                addField(NovaPacker.STD_ADDR_4, ipToBe32(addr))
                if (len) addField(NovaPacker.STD_ADDR_PLEN, plen ?: 32)
            }
            isIPv6(addr) -> Message().apply {
                addField(NovaPacker.STD_ADDR_6, stringToIPv6(addr, false))
                if (len) addField(NovaPacker.STD_ADDR_PLEN, plen ?: 128)
            }
            domainName && addr.isNotBlank() -> Message().apply {
                addField(NovaPacker.STD_ADDR_DNAME, addr)
            }
            else -> Message(null as ByteArray?)
        }
    }

    /*----------------------------- time and sizes -------------------------*/

    /**
     * Epoch seconds; with local the default time zone's offset is added.
     */
    @JvmStatic
    fun getCurrentSeconds(local: Boolean): Long {
        val ms = System.currentTimeMillis()
        val offset = if (local) TimeZone.getDefault().getOffset(ms) else 0
        return (ms + offset) / 1000
    }

    /**
     * Seconds as "hh:mm:ss", with a day count in front when a day or more, e.g. "1d 01:01:01".
     */
    @JvmStatic
    fun clockToString(seconds: Int): String {
        val sec = seconds % 60
        val min = (seconds / 60) % 60
        val hrs = (seconds / 3600) % 24
        val days = seconds / 86400
        return if (days > 0) "%dd %02d:%02d:%02d".format(days, hrs, min, sec)
        else "%02d:%02d:%02d".format(hrs, min, sec)
    }

    /**
     * With si, steps of 1000 ("1.5 MB"); otherwise steps of 1024 ("1.5 MiB").
     */
    @JvmStatic
    fun humanReadableByteCount(bytes: Long, si: Boolean): String {
        val unit = if (si) 1000 else 1024
        if (bytes < unit) return "$bytes B"
        val prefixes = if (si) "kMGTPE" else "KMGTPE"
        var value = bytes.toDouble()
        var idx = -1
        while (value >= unit && idx < prefixes.length - 1) {
            value /= unit
            idx++
        }
        return "%.1f %s%sB".format(value, prefixes[idx], if (si) "" else "i")
    }

    @JvmStatic
    fun humanReadableByteCount(bytes: Int, si: Boolean): String {
        return humanReadableByteCount(bytes.toLong(), si)
    }

    @JvmStatic
    fun humanReadableByteRate(bytesPerSecond: Long, si: Boolean): String {
        return humanReadableByteCount(bytesPerSecond, si) + "/s"
    }

    /*----------------------------- parsing ---------------------------------*/

    private fun parseIPv4(str: String): ByteArray? {
        val parts = str.split(".")
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        for ((i, p) in parts.withIndex()) {
            if (p.isEmpty() || p.length > 3 || !isNumeric(p)) return null
            val v = p.toInt()
            if (v > 255) return null
            bytes[i] = v.toByte()
        }
        return bytes
    }

    private fun parseIPv6(str: String): ByteArray? {
        val halves = str.split("::")
        if (halves.size > 2) return null
        val compressed = halves.size == 2
        val head = parseWords(halves[0], !compressed) ?: return null
        val tail = if (compressed) parseWords(halves[1], true) ?: return null else emptyList()
        val words = if (compressed) {
            if (head.size + tail.size > 7) return null
            head + List(8 - head.size - tail.size) { 0 } + tail
        } else {
            if (head.size != 8) return null
            head
        }
        val bytes = ByteArray(16)
        for ((i, w) in words.withIndex()) {
            bytes[i * 2] = (w shr 8).toByte()
            bytes[i * 2 + 1] = w.toByte()
        }
        return bytes
    }

    /**
     * Colon-separated hex groups to 16-bit words; an empty string gives no words. When
     * ipv4Last is set, the last group may be a dotted IPv4 address (two words).
     */
    private fun parseWords(str: String, ipv4Last: Boolean): List<Int>? {
        if (str.isEmpty()) return emptyList()
        val groups = str.split(":")
        val words = ArrayList<Int>()
        for ((i, g) in groups.withIndex()) {
            if (ipv4Last && i == groups.lastIndex && g.contains('.')) {
                val v4 = parseIPv4(g) ?: return null
                words += ((v4[0].toInt() and 0xFF) shl 8) or (v4[1].toInt() and 0xFF)
                words += ((v4[2].toInt() and 0xFF) shl 8) or (v4[3].toInt() and 0xFF)
            } else {
                if (g.isEmpty() || g.length > 4 ||
                    !g.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
                words += g.toInt(16)
            }
        }
        return words
    }
}
