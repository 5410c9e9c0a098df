package es.velvitro.odiloapp;

/** The build's constants (the Android build generates this class; the newgen build has none). */
public final class BuildConfig {
    public static final String APPLICATION_ID = "es.velvitro.odiloapp";

    private BuildConfig() {
    }
}
