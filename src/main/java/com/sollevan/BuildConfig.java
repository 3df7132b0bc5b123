package com.sollevan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.sollevan";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 85;

  public static final String VERSION_NAME = "0.21.2-beta";
}
