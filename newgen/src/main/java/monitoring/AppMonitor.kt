/*
 * Tags crash reports with the app's package name and the device's root status; calls before init,
 * or without Firebase, do nothing.
 */
package monitoring

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import device.RootStatus

/** Adds the app's state to crash reports (when Firebase is set up). */
object AppMonitor {
    private var crashlytics: FirebaseCrashlytics? = null

    fun init(context: Context) {
        // getInstance throws when Firebase is not initialized, and runCatching turns that into
        // null so the app runs without reporting.
        crashlytics = runCatching { FirebaseCrashlytics.getInstance() }.getOrNull()
        crashlytics?.setCustomKey("package", context.packageName)
    }

    fun setRootStatus(status: RootStatus) {
        crashlytics?.setCustomKey("root_status", status.name)
    }
}
