package com.ralnerex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnerex";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 314;
  public static final String VERSION_NAME = "3.14";
}
