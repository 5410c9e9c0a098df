package com.quanerel.audioengine;

public final class BuildConfig
{
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quanerel.audioengine";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "6.0.4";
    public static final String AUDIO_ENGINE_ROOT = "https://api.audio.example/";
    public static final String AUDIO_ENGINE_API_VERSION = "v3";
    public static final int DATABASE_VERSION = 3;
    public static final String DAILY_PLANET_VERSION = "v1";
    public static final String DAILY_PLANET_ROOT = "https://events.audio.example/";
}
