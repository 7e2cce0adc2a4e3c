package com.garlevan.android.freevpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garlevan.android.freevpn";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.43";
  public static final int VERSION_CODE = 46;
}
