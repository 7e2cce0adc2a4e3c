/*
 * Groups Nova field ids and plain constants for peers, users and file shares, each id built by a
 * typed Nova helper from a small index. Indices are reused across groups: 12 yields FILES_TOKEN
 * and FILE_ACCESS_TOKEN, both from string_id, and FILE_SHARE_TYPE from u32_id.
 */
package com.garlevan.android.freevpn.api.nova

object NovaBth {
    val CLIENT_ADDRESS = Nova.message_array_id(0x6)
    val PEER_ID = Nova.u32_id(0x3e8)
    val ADDR4_ID = Nova.u32_id(0x3e9)
    val ADDR6_ID = Nova.u32_id(0x3ea)
    const val CMD_REPLACE_PEER = 0x2

    val FILES_TOKEN = Nova.string_id(12)

    // id for users
    const val ID_USERS = 1

    /**
     * In this group, indices 1 to 9 are used and 6 is skipped.
     */
    val ADDRESS_SLOT = Nova.u32_id(1)
    val EXPIRES = Nova.u32_id(2)
    val ALLOW_LAN = Nova.bool_id(3)
    val PRIVATE_KEY = Nova.string_id(4)
    val PUBLIC_KEY = Nova.string_id(5)
    val IS_ACTIVE = Nova.bool_id(7)
    val EXPIRES_IN = Nova.u32_id(8)
    val EXPIRES_UTC = Nova.u32_id(9)

    object FileShareType {
        const val FILE_SHARE_TYPE_DIR = 1
        const val FILE_SHARE_TYPE_FILE = 2
        const val FILE_SHARE_TYPE_UNKNOWN = 0
    }

    val FILE_SHARE_TYPE = Nova.u32_id(12)

    object FileAccessMode {
        // Unavailable is -1, outside the 1 to 3 range of real modes.
        const val FILE_ACCESS_MODE_UNAVAILABLE = -1
        const val FILE_ACCESS_MODE_DISABLED = 1
        const val FILE_ACCESS_MODE_READ_ONLY = 2
        const val FILE_ACCESS_MODE_FULL = 3
    }

    val FILE_ACCESS_MODE = Nova.u32_id(10)
    val FILE_ACCESS_PATH = Nova.string_id(11)

    val FILE_ACCESS_TOKEN = Nova.string_id(12)

    // id for file shares
    const val ID_FILE_SHARES = 2

    /**
     * The fields from here to FILE_SHARE_EXPIRES_UTC use indices 1 to 3 and then 6 to 11.
     */
    val FILE_SHARE_PATH = Nova.string_id(1)
    val FILE_SHARE_KEY = Nova.string_id(2)
    val FILE_SHARE_URL = Nova.string_id(3)
    val FILE_SHARE_DIRECT_URL = Nova.string_id(6)
    val FILE_SHARE_EXPIRES = Nova.u32_id(7)
    val FILE_SHARE_DOWNLOADS = Nova.u32_id(8)
    val FILE_SHARE_ALLOW_UPLOADS = Nova.bool_id(9)
    val FILE_SHARE_EXPIRES_IN = Nova.u32_id(10)
    val FILE_SHARE_EXPIRES_UTC = Nova.u32_id(11)
}
