/*
 * Sends each log line and non-fatal exception to Timber and to Crashlytics. If
 * FirebaseCrashlytics.getInstance throws IllegalStateException, as when Firebase is not set up,
 * Crashlytics is skipped and only Timber gets the entry.
 */
package reporting

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/** Lines and non-fatal errors for the crash reports (Crashlytics once Firebase is set up). */
object CrashReporter {

    fun log(tag: String, message: String) {
        Timber.tag(tag).w(message)
        crashlytics()?.log("$tag: $message")
    }

    fun recordException(exception: Throwable) {
        Timber.e(exception)
        crashlytics()?.recordException(exception)
    }

    private fun crashlytics(): FirebaseCrashlytics? = try {
        FirebaseCrashlytics.getInstance()
    } catch (e: IllegalStateException) {
        null
    }
}
