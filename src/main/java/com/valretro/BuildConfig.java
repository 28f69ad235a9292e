package com.valretro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.valretro.velvino";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Play";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.9.11";
}
