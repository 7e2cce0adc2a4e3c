/*
 * File manager field codes typed through Nova helpers, plus plain Int ids, a command code and file
 * type codes.
 */
package com.garlevan.android.freevpn.api.nova

object NovaFileman {
  val NAME = Nova.string_id(1)
  val SIZE = Nova.u32_id(2)
  val TYPE = Nova.u32_id(3)
  val TIME = Nova.u32_id(4)
  val CONTAINER = Nova.u32_id(5)
  val BASENAME = Nova.string_id(6)
  val EXTENSION = Nova.string_id(7)
  val DATA = Nova.string_id(13)
  val LSIZE = Nova.u64_id(14)
  val FAMILY = Nova.u32_id(15)
  /**
   * Unlike the fields around it, PARENT_ID is built through message_id.
   */
  val PARENT_ID = Nova.message_id(51)
  val PARENT_NAME = Nova.string_id(53)

  val ID_TRANSFER = 1
  val ID_FILES = 0x5

  val CMD_CREATE_DIR = 6

  /**
   * File type codes run without gaps from 0 to 9.
   */
  val TYPE_UNKNOWN = 0
  val TYPE_PACKAGE = 1
  val TYPE_BACKUP = 2
  val TYPE_SCRIPT = 3
  val TYPE_RIF = 4
  val TYPE_DIR = 5
  val TYPE_SSH = 6
  val TYPE_FWF = 7
  val TYPE_UMB = 8
  val TYPE_STORE = 9
}
