package com.taldarel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.customtrainer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "customappsmaster";
  public static final int VERSION_CODE = 105;
  public static final String VERSION_NAME = "Harbor Strength Studio 7.33.0";
  public static final Boolean CUSTOM = true;
  public static final Integer CUSTTRAINERAPPID = 420722;
  public static final Boolean CHART1BLACK = false;
  public static final Boolean CHART2GREY = false;
  public static final Boolean LOGINBUTTONBLACK = false;
}
