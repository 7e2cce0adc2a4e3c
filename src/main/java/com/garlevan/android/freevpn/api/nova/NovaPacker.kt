/*
 * Shared address field codes, all in the 0xfeff20 to 0xfeff27 block and typed through Nova
 * helpers.
 */
package com.garlevan.android.freevpn.api.nova

object NovaPacker {

    /*----------------------------- common fields ---------------------------*/

    val STD_ADDR_4 = Nova.be32_id(0xfeff20)

    val STD_ADDR_6 = Nova.addr6_id(0xfeff21)

    val STD_ADDR_IFACE = Nova.u32_id(0xfeff22)

    val STD_ADDR_VRF = Nova.u32_id(0xfeff23)

    val STD_ADDR_TABLE = Nova.string_id(0xfeff24)

    val STD_ADDR_PLEN = Nova.u32_id(0xfeff25)

    /**
     * Code 0xfeff27 is listed before 0xfeff26; order here carries no meaning.
     */
    val STD_ADDR_RD = Nova.string_id(0xfeff27)

    val STD_ADDR_DNAME = Nova.string_id(0xfeff26)

}
