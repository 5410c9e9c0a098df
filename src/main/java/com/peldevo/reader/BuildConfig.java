package com.peldevo.reader;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "es.velvitro.odiloapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "odiloapp";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "1.9.3";
}
