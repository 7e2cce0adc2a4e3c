/*
 * Ignores every String passed to it, serving as an empty callback.
 */
package com.garlevan.android.freevpn.tunnels

internal object NoOpStringHandler : (String) -> Unit {
    override fun invoke(value: String) {}

}
