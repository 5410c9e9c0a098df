/*
 * Gives the Java screens the library's settings through one eagerly created instance.
 * getLibraryConfig builds a new LibraryConfig from AppPreferences on each call, so it always
 * reflects the values stored at that moment.
 */
package velvitro.reader.utils;

import app.prefs.AppPreferences;

/**
 * The settings the library's configuration gives the Java screens.
 */
public final class AppSettings {

    private static final AppSettings INSTANCE = new AppSettings();

    /** What the library lets the app offer. */
    public static class LibraryConfig {
        /** The app may be recommended (shared) to others. */
        public boolean recommendAppEnabled;
    }

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    /** The configuration of the library as last loaded (all off before one was loaded). */
    public LibraryConfig getLibraryConfig() {
        LibraryConfig config = new LibraryConfig();
        config.recommendAppEnabled = AppPreferences.getInstance().isSharingEnabled();
        return config;
    }
}
