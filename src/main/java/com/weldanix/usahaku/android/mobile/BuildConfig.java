package com.weldanix.usahaku.android.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldanix.usahaku.android.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50100;
  public static final String VERSION_NAME = "5.1.0";
}
