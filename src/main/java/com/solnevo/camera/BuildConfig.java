package com.solnevo.camera;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.solnevo.camera";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "2.0";

    // The system property xvis.base.url points the app at another server, such as the stand-in
    // in stubs/ on this machine.
    public static final String XVIS_BASE_URL =
        System.getProperty("xvis.base.url", "https://upload.example");
}
