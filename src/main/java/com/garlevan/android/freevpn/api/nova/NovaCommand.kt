/*
 * Codes for scheduled command fields, typed through Nova helpers, plus the plain Int 3 kept as
 * ID_SCHEDULER.
 */
package com.garlevan.android.freevpn.api.nova

object NovaCommand {
  val NAME = Nova.string_id(102)
  val SCRIPT = Nova.string_id(301)
  val START_TIME = Nova.u32_id(302)
  val START_DATE = Nova.u32_id(303)
  val PERIOD = Nova.u32_id(305)
  val AUTOREMOVE = Nova.bool_id(112)
  val NEXT_RUN = Nova.u32_id(306)

  const val ID_SCHEDULER = 3
}
