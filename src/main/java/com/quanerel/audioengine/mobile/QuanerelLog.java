/*
 * Gates android.util.Log calls on AudioEngine's log level, read on every call, and appends the
 * fixed suffix shown to each tag.
 */
package com.quanerel.audioengine.mobile;

import android.util.Log;

import com.quanerel.audioengine.config.LogLevel;

public class QuanerelLog {
    public static void e(String tag, String msg) {
        // The levels are nested: WARNING passes e and w but drops i and d, VERBOSE passes all
        // four, and a level outside these four passes none.
        if ( AudioEngine.getLogLevel() == LogLevel.ERROR
            || AudioEngine.getLogLevel() == LogLevel.WARNING
            || AudioEngine.getLogLevel() == LogLevel.INFO
            || AudioEngine.getLogLevel() == LogLevel.VERBOSE
            ) {
                Log.e(tag + "/6.0.4", msg);
        }
    }

    public static void w(String tag, String msg) {
        if ( AudioEngine.getLogLevel() == LogLevel.WARNING
                || AudioEngine.getLogLevel() == LogLevel.INFO
                || AudioEngine.getLogLevel() == LogLevel.VERBOSE
                ) {
            Log.w(tag + "/6.0.4", msg);
        }
    }

    public static void i(String tag, String msg) {
        if ( AudioEngine.getLogLevel() == LogLevel.INFO
                || AudioEngine.getLogLevel() == LogLevel.VERBOSE
                ) {
            Log.i(tag + "/6.0.4", msg);
        }
    }

    /**
     * Only VERBOSE lets debug output through.
     */
    public static void d(String tag, String msg) {
        if ( AudioEngine.getLogLevel() == LogLevel.VERBOSE
                ) {
            Log.d(tag + "/6.0.4", msg);
        }
    }

}
