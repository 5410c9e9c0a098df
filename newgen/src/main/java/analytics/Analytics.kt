/*
 * Every tracking call ends in record(), which writes one line to Timber under the "Analytics" tag
 * and the same line to the Crashlytics log. Errors go to Timber and to Crashlytics as non-fatal
 * exceptions. The root status is also stored as a custom key. Each Crashlytics call goes through
 * crashlytics(), which yields null before Firebase is set up, so tracking does not depend on
 * startup order.
 */
package analytics

import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import device.RootStatus
import timber.log.Timber

/**
 * The app's event tracking. Each screen and action names its event; the event goes to the log and
 * to the crash report's breadcrumbs (the build carries no analytics backend), errors are recorded
 * as non-fatal and the root status as a key of the crash report. The method names are the ones
 * the app's files call (trackEvent, track, logEvent, sendEvent: one event each).
 */
open class Analytics {

    open fun trackEvent(event: String) = record(event, null)

    open fun track(event: String, params: Bundle? = null) = record(event, params)

    open fun logEvent(event: String) = record(event, null)

    open fun sendEvent(event: String) = record(event, null)

    open fun trackError(error: Throwable) {
        Timber.e(error)
        crashlytics()?.recordException(error)
    }

    open fun trackRootStatus(status: RootStatus) {
        crashlytics()?.setCustomKey("root_status", status.name)
        record("EVENT_ROOT_STATUS_" + status.name, null)
    }

    private fun record(event: String, params: Bundle?) {
        // A null or empty bundle gives the bare event. Otherwise each key and value is appended,
        // e.g. OPEN with id 5 gives "OPEN {id=5}".
        val line = if (params == null || params.isEmpty) event
        else event + params.keySet().joinToString(prefix = " {", postfix = "}") { "$it=${params.get(it)}" }
        Timber.tag("Analytics").i(line)
        crashlytics()?.log(line)
    }

    /** Null until Firebase is set up (VelvitroApp does it first), so tracking never fails. */
    private fun crashlytics(): FirebaseCrashlytics? = try {
        FirebaseCrashlytics.getInstance()
    } catch (e: IllegalStateException) {
        null
    }
}

typealias AnalyticsTracker = Analytics
