package com.jallazo.inblue.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.jallazo.inblue.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "storeProtection";
    public static final String FLAVOR_environment = "store";
    public static final String FLAVOR_protection = "protection";
    public static final String VERSION_NAME = "8.0.15-sid20210101-n0";

    public static final boolean CONNECT_TO_CLOUD = true;
    public static final String APP_NAME_PUSH_SERVER = "InblueFirebase";
}
