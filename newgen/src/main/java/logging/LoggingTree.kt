/*
 * Planted as a Timber tree, it routes every log call to Android's log and the serious ones to
 * Crashlytics. The order of the checks decides what each priority reaches.
 */
package logging

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/**
 * Timber tree of the app: every message goes to the system log; warnings and errors also go to
 * the crash report's log, and errors with a throwable are recorded as non-fatal.
 */
class LoggingTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, tag ?: "Velvitro", message)
        // VERBOSE, DEBUG and INFO stop here. A WARN with a throwable reaches the Crashlytics log,
        // but the throwable is recorded only at ERROR or above.
        if (priority < Log.WARN) return
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.log(message)
        if (t != null && priority >= Log.ERROR) crashlytics.recordException(t)
    }
}
