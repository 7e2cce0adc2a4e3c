package com.garlevan.android.freevpn

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric runner that leaves JNILib to the test's own class loader: an instrumented class gets
 * its native methods stubbed and its System.loadLibrary turned into a no-op, so JNILib would load
 * nothing. Not acquired, JNILib's own static block loads libnative from java.library.path, once
 * per JVM, for every sandbox.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("com.garlevan.android.freevpn.api.connection.JNILib")
            .build()
}
