/*
 * Accepts any Message and ignores it, for callers needing a handler.
 */
package com.garlevan.android.freevpn.tunnels

import com.garlevan.android.freevpn.api.message.Message

internal object NoOpMessageHandler: (Message) -> Unit {
    override fun invoke(msg: Message) {}

}
