/*
 * Gives every object the application-wide coroutine scope held by VPNApplication.
 */
@file:JvmName("ExtensionsKt")

package com.garlevan.android.freevpn.utils

import com.garlevan.android.freevpn.VPNApplication

import kotlinx.coroutines.CoroutineScope

val Any.applicationScope: CoroutineScope
    get() = VPNApplication.coroutineScope
