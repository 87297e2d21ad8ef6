package com.fenbezo.tap;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenbezo.tap";
  public static final String BUILD_TYPE = "release";
  public static final String APP_PREFIX = "tapchampsapp";
  public static final int VERSION_CODE = 4470082;
  public static final String VERSION_NAME = "4.47.0";
  public static final String API = "https://api.gameapp.example";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
