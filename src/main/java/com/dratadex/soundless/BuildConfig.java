package com.dratadex.soundless;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dratadex.soundless.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "2.0.2-pro";
}
