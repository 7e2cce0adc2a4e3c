package com.garlevan.android.freevpn.views

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * Bth popup menu item
 */
data class BthPopupMenuItem(
    val id: Long,
    @DrawableRes val iconRes: Int,
    val title: String,
    @ColorRes val iconTintRes: Int? = null
)
