package com.hg.cloudsandsheep2free;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hg.cloudsandsheep2free";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.7";
  public static final int VERSION_CODE = 34;
}
