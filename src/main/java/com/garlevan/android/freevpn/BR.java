/*
 * Gives each bindable property name a fixed integer id, from 0 for _all to 12 for via;
 * DataBinderMapperImpl maps the same numbers back to these names.
 */
package com.garlevan.android.freevpn;

public class BR {
  public static final int _all = 0;

  public static final int btn = 1;

  public static final int count = 2;

  public static final int endpoint = 3;

  public static final int name = 4;

  public static final int rx = 5;

  public static final int state = 6;

  public static final int status = 7;

  public static final int subtitle = 8;

  public static final int tx = 9;

  public static final int uid = 10;

  public static final int uptime = 11;

  public static final int via = 12;
}
