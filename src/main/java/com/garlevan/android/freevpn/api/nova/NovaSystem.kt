/*
 * Holds numeric constants for system requests: plain integers for request ids and commands, plus
 * typed keys made through Nova's factories, grouped under the nested syst object.
 */
package com.garlevan.android.freevpn.api.nova

object NovaSystem {
    object syst {
        val ID_TIME = 0
        val ID_IDENT = 1
        val ID_SYSINFO = 2
        val ID_DEFCONF = 8
        val ID_BOOTER_CFG = 17
        val ID_PACKAGES = 23
        val ID_UPGRADE = 24

        val CMD_REBOOT = 5
        val CMD_RESET = 7

        val DEFCONF_CNFRM = Nova.bool_id(1)

        /* general system settings */
        val TIME = Nova.u32_id(7)
        val VERSION = Nova.string_id(13)

        /* time, ident, sysinfo ids */
        val TIME_TIME = Nova.u32_id(30)
        val TIME_DATE = Nova.u32_id(31)

        val IDENT = Nova.string_id(12)

        /**
         * Shares the number 1 with DEFCONF_CNFRM, but it is made by a different factory.
         */
        val UPTIME = Nova.u32_id(1)
        val MEM_TOTAL = Nova.u32_id(2)
        val MEM_FREE = Nova.u32_id(3)
        val CPU_LOAD = Nova.u32_id(9)
        val OS_VERSION = Nova.string_id(22)
        val DISPLAY_NAME = Nova.string_id(44)
    }
}
