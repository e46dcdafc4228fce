package com.raldalix.app;

/**
 * App-wide build configuration.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.6.2";
    public static final int VERSION_CODE = 22;
    public static final String DEFAULT_SERVER_URL = "https://raldalix-server.example";
    public static final String APPLICATION_ID = "com.raldalix.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
