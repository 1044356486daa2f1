package com.fenvidex.phone2crm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.fenvidex.phone2crm.freshsales";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CallTrackerForFreshsalesCRM";
  public static final int VERSION_CODE = 1051;
  public static final String VERSION_NAME = "2.3.158";
}
