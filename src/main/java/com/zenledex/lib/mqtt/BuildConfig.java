package com.zenledex.lib.mqtt;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.zenledex.lib.mqtt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "2.3";
  public static final Date buildTime = new Date(1578894338917L);
  // Fields from build type: release
  public static final boolean MqttTrace = false;
  // Fields from the variant
  public static final String LIBRARY_PACKAGE_NAME = "com.zenledex.lib.mqtt";
}
