package com.zenledex.lib.app;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zenledex.lib.app";
  public static final String BUILD_TYPE = "release";
  /**
   * @deprecated Use {@code LIBRARY_PACKAGE_NAME} instead
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.zenledex.lib.app";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "2.4";
  public static final boolean TraceEnable = false;
  public static final boolean TraceVerbose = false;
  public static final Date buildTime = new Date(1579188590077L);
}
