/*
 * Converts a Boolean to View.VISIBLE when true or View.GONE when false.
 */
package com.garlevan.android.freevpn.tunnels

import android.view.View

internal object BoolToVisibility : (Boolean) -> Int? {
    override fun invoke(isVisible: Boolean): Int? {
        return if (isVisible) View.VISIBLE else View.GONE
    }
}
