/*
 * Turns activity lifecycle events into two counters and reports only their moves to and from 0,
 * plus each created or resumed activity. Going from A to B: A pauses (active false), B starts and
 * resumes (active true), then A stops with started still at 1, so foreground never changes.
 */
package activitystate

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts started and resumed activities and reports the changes: foreground while at least one
 * activity is started, active while one is resumed.
 */
class ActivityLifecycleHandler(private val callback: ActivityStateCallback) : Application.ActivityLifecycleCallbacks {

    private var started = 0
    private var resumed = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        callback.onActivityAttached(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) callback.onForegroundChanged(true)
    }

    override fun onActivityResumed(activity: Activity) {
        callback.onActivityAttached(activity)
        if (resumed++ == 0) callback.onActiveChanged(true)
    }

    override fun onActivityPaused(activity: Activity) {
        // Clamped at 0 so an unmatched pause or stop never drives a counter negative.
        resumed = maxOf(0, resumed - 1)
        if (resumed == 0) callback.onActiveChanged(false)
    }

    override fun onActivityStopped(activity: Activity) {
        started = maxOf(0, started - 1)
        if (started == 0) callback.onForegroundChanged(false)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
