/*
 * Maps file-type values from two sources, text and integer constants, onto FILE, DIRECTORY or
 * UNKNOWN, and the adapter uses the result to choose a row's icon.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import com.garlevan.android.freevpn.api.nova.NovaFileman

enum class BaseFileType {
    FILE, DIRECTORY, UNKNOWN;

    companion object {
        /**
         * The match ignores case, so "DIR" and "Dir" map to DIRECTORY, and any other text,
         * including empty, gives UNKNOWN.
         */
        fun fromString(type: String): BaseFileType {
            val lower = type.lowercase()
            return when {
                (lower == "file") -> FILE
                (lower == "dir") -> DIRECTORY
                else -> UNKNOWN
            }
        }

        /**
         * TYPE_DIR and TYPE_STORE map to DIRECTORY, the other listed constants map to FILE, and
         * any unlisted number maps to UNKNOWN.
         */
        fun fromFilemanType(type: Int): BaseFileType {
            return when {
                (type == NovaFileman.TYPE_PACKAGE) -> FILE
                (type == NovaFileman.TYPE_BACKUP) -> FILE
                (type == NovaFileman.TYPE_SCRIPT) -> FILE
                (type == NovaFileman.TYPE_RIF) -> FILE
                (type == NovaFileman.TYPE_DIR) -> DIRECTORY
                (type == NovaFileman.TYPE_SSH) -> FILE
                (type == NovaFileman.TYPE_FWF) -> FILE
                (type == NovaFileman.TYPE_UMB) -> FILE
                (type == NovaFileman.TYPE_STORE) -> DIRECTORY
                else -> UNKNOWN
            }
        }
    }
}
