package com.belrenia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belrenia.elmasnou";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "elmasnou";
  public static final int VERSION_CODE = 1203;
  public static final String VERSION_NAME = "1.4.0-1203";
}
