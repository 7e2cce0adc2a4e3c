package com.garlevan.android.freevpn.tunnels.model

/**
 * WinboxFileAdapter.onRightButton takes this as nullable and never reads it.
 */
data class FileShare(
    val id: Int,
    val path: String,
    val url: String,
    val owner: Boolean
)
