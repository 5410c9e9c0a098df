package com.quanerel.audioengine.listening;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanerel.audioengine.listening";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.2";
  // Fields from build type: release
  public static final String DAILY_PLANET_ROOT = "https://listening-api.example/";
  public static final String DAILY_PLANET_VERSION = "v1";
  public static final int DATABASE_VERSION = 1;
}
