/*
 * Feature gates that compare rosVersion against fixed minimum versions.
 */
package com.garlevan.android.freevpn.api.connection

val Connection.isNewBth: Boolean
    get() = rosVersion >= RosVersion("7.14")

fun Connection.supportsFileShares(): Boolean =
    rosVersion >= RosVersion("7.18")
