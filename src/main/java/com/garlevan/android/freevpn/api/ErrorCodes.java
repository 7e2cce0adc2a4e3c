/*
 * Turns native error codes into short messages, reporting any code not listed as "action failed".
 */
package com.garlevan.android.freevpn.api;

public class ErrorCodes
{

  /**
   * Public and not final, so any code can reassign it.
   */
  public static int CONNECTION_HANDSHAKE_FAILED = 1;

  public static String decode(int errCode){
    switch (errCode){
      case 16646146 : return "feature is not implemented";
      case 16646147 : return "feature is not implemented";
      case 16646148 : return "object doesn't exist";
      case 16646151 : return "object already exists";
      case 16646153 : return "not permitted";
      case 16646155 : return "object doesn't exist";
      case 16646156 : return "busy";
      case 16646157 : return "timeout";
      default: return "action failed";
    }
  }

}
