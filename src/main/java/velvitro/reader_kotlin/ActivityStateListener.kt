/*
 * Copies the activity-lifecycle callbacks into the shared companion state of VelvitroApp, which
 * the app elsewhere registers through ActivityLifecycleHandler; null values are ignored, so each
 * flag keeps its last known value.
 */
package velvitro.reader_kotlin

import activitystate.ActivityStateCallback
import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

class ActivityStateListener : ActivityStateCallback {

    override fun onForegroundChanged(value: Boolean?) {
        value?.let {
            VelvitroApp.isForeground = it
        }
    }

    override fun onActiveChanged(value: Boolean?) {
        value?.let {
            VelvitroApp.isActive = it
        }
    }

    override fun onActivityAttached(activity: Activity?) {
        // Other activity types leave the previous reference unchanged, and the weak reference lets
        // a finished activity be garbage-collected.
        if (activity is AppCompatActivity) {
            VelvitroApp.currentActivityRef = WeakReference(activity)
        }
    }
}
