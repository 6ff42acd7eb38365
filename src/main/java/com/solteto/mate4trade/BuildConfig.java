package com.solteto.mate4trade;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.solteto.mate4trade";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.6";
}
