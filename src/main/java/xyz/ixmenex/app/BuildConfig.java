package xyz.ixmenex.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "example.lakeview.app";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String API_BASE_URL = "https://api.lakeview.example";
    public static final String VERSION_NAME = "0.4.0";
    public static final int VERSION_CODE = 4;
}
