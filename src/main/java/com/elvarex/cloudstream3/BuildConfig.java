package com.elvarex.cloudstream3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stable";
  public static final long BUILD_DATE = 1795368464472L;
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "1.0.20";
  public static final String APPLICATION_ID = "com.wavestream.app";
  public static final String SIMKL_CLIENT_ID = "null";
  public static final String SIMKL_CLIENT_SECRET = "null";
}
