package com.bralatro.megafon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bralatro.megafon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 9309234;
  public static final String VERSION_NAME = "1.1.0";
}
