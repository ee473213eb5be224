package com.calrito.crossworx;

/**
 * Automatic configuration.
 *
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calrito.crossworx";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.76";
  public static final int VERSION_CODE = 66;
}
