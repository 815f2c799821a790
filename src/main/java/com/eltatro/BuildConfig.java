package com.eltatro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eltatro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2188;
  public static final String VERSION_NAME = "2.1.88";
  public static final String OAK = "YOUR_OAK";
}
