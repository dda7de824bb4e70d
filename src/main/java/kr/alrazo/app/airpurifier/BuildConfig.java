package kr.alrazo.app.airpurifier;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.alrazo.app.airpurifier";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final Date buildTime = new Date(1579188590077L);
}
