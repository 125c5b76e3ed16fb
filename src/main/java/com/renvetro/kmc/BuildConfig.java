package com.renvetro.kmc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.renvetro.kmc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "OFFICIAL";
  public static final int VERSION_CODE = 1394;
  public static final String VERSION_NAME = "1.3.94";
}
