/*
 * Address field ids, each made by Nova.be32_id from an index.
 */
package com.garlevan.android.freevpn.api.nova

object NovaAddr {
    val LOCAL = Nova.be32_id(1)
    val PREFIX = Nova.be32_id(2)
    val MASK = Nova.be32_id(3)
    val OLD_BROAD = Nova.be32_id(4)
    val DEVICE = Nova.be32_id(5)
}
