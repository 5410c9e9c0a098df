/*
 * Opens the main screen by launching MainIntent with the held activity.
 */
package navigation

import android.app.Activity
import main.MainIntent

/** Leaves the login flow for the main screen. */
class Navigator(private val activity: Activity) {
    fun navigate() = MainIntent(activity).launch()
}
