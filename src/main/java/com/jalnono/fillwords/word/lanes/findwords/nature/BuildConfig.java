package com.jalnono.fillwords.word.lanes.findwords.nature;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalnono.fillwords.word.lanes.findwords.nature";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50801;
  public static final String VERSION_NAME = "5.8.1";
}
