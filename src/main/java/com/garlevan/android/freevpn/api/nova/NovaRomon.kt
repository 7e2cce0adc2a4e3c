/*
 * Defines one boolean field id; its type bits are 0, so its key is 1.
 */
package com.garlevan.android.freevpn.api.nova

object NovaRomon {
    val CFG_ENABLED = Nova.bool_id(1)
}
