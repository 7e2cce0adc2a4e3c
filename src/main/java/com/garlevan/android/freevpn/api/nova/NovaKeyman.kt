/*
 * Holds one field code, SOFTWARE_ID, a string id built from code 1.
 */
package com.garlevan.android.freevpn.api.nova

object NovaKeyman {
  val SOFTWARE_ID = Nova.string_id(1)
}
