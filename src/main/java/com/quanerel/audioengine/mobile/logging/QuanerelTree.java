package com.quanerel.audioengine.mobile.logging;

import android.util.Log;

import com.quanerel.audioengine.mobile.QuanerelLog;

import timber.log.Timber;

/**
 * A Tree implementation to log messages to the standard Quanerel AudioEngine Logging system.
 *
 */
public class QuanerelTree extends Timber.Tree {

    /**
     * Performs the logging operation on a log message.
     *
     * @param priority The level of the logging message.
     * @param tag The tag for this particular log.
     * @param message The actual message to log.
     * @param t An exception associated with this log.
     */
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        //Uses the AudioEngine static classes to perform the log.
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            // Verbose and debug both go to the debug level; a priority outside the five checked
            // here, such as ASSERT, is dropped, and the throwable is never passed on.
            QuanerelLog.d(tag, message);
        } else if (priority == Log.INFO) {
            QuanerelLog.i(tag, message);
        } else if (priority == Log.ERROR) {
            QuanerelLog.e(tag, message);
        } else if (priority == Log.WARN) {
            QuanerelLog.w(tag, message);
        }
    }
}
