package de.belsara.cargo.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.belsara.cargo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.6.0-217";
  // Field from default config.
  public static final long VERSION_CODE = 60217L;
}
