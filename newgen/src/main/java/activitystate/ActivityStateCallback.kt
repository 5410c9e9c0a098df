/*
 * Receives ActivityLifecycleHandler's reports; the handler always passes non-null values, though
 * the parameters allow null.
 */
package activitystate

import android.app.Activity

/** What ActivityLifecycleHandler reports: whether the app is in the foreground, whether an activity is resumed, and the activity last created or resumed. */
interface ActivityStateCallback {
    fun onForegroundChanged(value: Boolean?)
    fun onActiveChanged(value: Boolean?)
    fun onActivityAttached(activity: Activity?)
}
