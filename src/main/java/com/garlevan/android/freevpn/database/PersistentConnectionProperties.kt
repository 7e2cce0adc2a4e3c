/*
 * Process-wide holder for the current WgTunnel and GoBackend, reached through a lazily created
 * singleton.
 */
package com.garlevan.android.freevpn.database

import com.garlevan.android.freevpn.model.WgTunnel
import com.wireguard.android.backend.GoBackend

class PersistentConnectionProperties {

    private var tunnel: WgTunnel? = null

    var backend: GoBackend? = null

    fun getTunnel(): WgTunnel {
        // Reading name throws when tunnel is null; the catch then creates an empty WgTunnel, so
        // the return below always has a value.
        try {
            tunnel!!.name
        } catch (e: NullPointerException) {
            tunnel = WgTunnel()
        }
        return tunnel!!
    }

    companion object {
        private var mInstance: PersistentConnectionProperties? = null

        val instance: PersistentConnectionProperties
        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        @Synchronized get() {
            if (null == mInstance) {
                mInstance = PersistentConnectionProperties()
            }
            return mInstance!!
        }
    }
}
