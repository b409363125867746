package com.taldavik.smartpos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.linkdream.smartpos";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2401225;
  public static final String VERSION_NAME = "24.0.1.225";
}
