package com.syrotec.android.updater;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.syrotec.android.updater";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playStore";
  public static final int VERSION_CODE = 144878;
  public static final String VERSION_NAME = "10.3.144878";
}
