package com.ixvirio.curator;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixvirio.cspire.wifion";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "cspire";
    public static final int VERSION_CODE = 51000682;
    public static final String VERSION_NAME = "5.1";
}
