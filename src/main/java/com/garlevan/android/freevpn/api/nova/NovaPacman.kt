/*
 * Package field codes, state values and command codes.
 */
package com.garlevan.android.freevpn.api.nova

object NovaPacman {
  val NAME = Nova.string_id(1)
  val VERSION = Nova.string_id(2)
  val BUILD = Nova.u32_id(3)
  val STATE_UPDATE = 0
  val STATE_READYTOUPGRADE = 1
  val STATE_DOWNLOADING = 2

  val CMD_DOWNLOAD = 1

  val CMD_CANCELDOWNLOAD = 2

  val CMD_DOWNLOADANDUPGRADE = 3

  val CMD_CHECK = 4


  /**
   * Codes 1 to 3 repeat those of NAME, VERSION and BUILD under other names.
   */
  val CUR_VERSION = Nova.string_id(1)
  val LATEST_VERSION = Nova.string_id(2)
  val UPGRADE_STATUS = Nova.string_id(3)
  val UPGRADE_MSG = Nova.string_id(4)
  val STATE = Nova.u32_id(5)
}
