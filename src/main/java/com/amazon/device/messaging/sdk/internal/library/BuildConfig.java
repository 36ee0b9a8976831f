package com.amazon.device.messaging.sdk.internal.library;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.amazon.device.messaging.sdk.internal.library";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2054310;
  public static final String VERSION_NAME = "5.0.34.59_2054310";
  @Deprecated public static final String PACKAGE_NAME = "com.amazon.device.messaging.sdk.internal.library";
}
