package com.example.danmaku;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.example.danmaku";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 5;

  public static final String VERSION_NAME = "3.8.5";

  public static final String BASE_URL = "https://danmaku.example/api/";

  public static final String APP_VERSION = VERSION_NAME;
}
