/*
 * Replaces "hAP ac^2" or "hAP ac^3" in a name with superscript forms; only the first matching
 * check applies.
 */
package com.garlevan.android.freevpn.api.helpers

object RbName {
    fun getDisplayName(name: String): String {
        if (name.contains("hAP ac^2"))
            return name.replace("hAP ac^2", "hAP ac²")

        if (name.contains("hAP ac^3"))
            return name.replace("hAP ac^3", "hAP ac³")

        return name
    }
}
