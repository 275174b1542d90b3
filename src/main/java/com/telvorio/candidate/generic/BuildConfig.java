package com.telvorio.candidate.generic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvorio.candidate.generic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "telvorio";
  public static final int VERSION_CODE = 32803;
  public static final String VERSION_NAME = "3.2.8 v03";
}
