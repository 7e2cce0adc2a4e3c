package com.garlevan.android.freevpn.tunnels.adapters

import android.graphics.drawable.Drawable

/**
 * Holds one app's label, package name, icon and a mutable selection flag.
 */
data class AppInfo(
    val name: String,
    val pckg: String,
    val icon: Drawable,
    var sel: Boolean
)
