/*
 * STAND-IN for Interface.Builder.allowBypass(Boolean) of the com.wireguard.android:tunnel library,
 * a member that no served version has. The served Interface.Builder stays on the class path; this
 * extension only adds the one call the app makes on it.
 *
 * Allowing bypass is a setting of Android's VpnService.Builder, which only a real backend builds;
 * the stand-in GoBackend makes no VpnService, so there is nothing to carry it to and the builder
 * is returned unchanged for chaining.
 */
package com.wireguard.config

@Suppress("UNUSED_PARAMETER")
fun Interface.Builder.allowBypass(allow: Boolean): Interface.Builder = this
