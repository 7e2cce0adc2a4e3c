/*
 * Ignores every Message passed to it; usable wherever a handler is required.
 */
package com.garlevan.android.freevpn.tunnels

import com.garlevan.android.freevpn.api.message.Message

internal object NoOpMessageHandlerTwo: (Message) -> Unit {
    override fun invoke(msg: Message) {}

}
