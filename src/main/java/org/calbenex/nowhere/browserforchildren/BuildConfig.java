package org.calbenex.nowhere.browserforchildren;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.calbenex.nowhere.browserforchildren";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "children";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.1.4";
  // Fields from build type: release
  // Fields from product flavor: children
}
