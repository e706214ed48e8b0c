package com.galnenia.mgds;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galnenia.mgds";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 18477;
  public static final String VERSION_NAME = "1.5.0";
}
