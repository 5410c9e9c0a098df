/*
 * Formats playback times and posts work to the main thread.
 */
package utils

import android.content.Context
import android.os.Handler
import android.os.Looper

/** [millis] as m:ss, or h:mm:ss when it reaches an hour or [showHours] is set; in the app's locale. */
fun formatTime(context: Context, millis: Long, showHours: Boolean): String {
    // Negative times clamp to zero, and sub-second remainders are dropped.
    val seconds = millis.coerceAtLeast(0L) / 1000
    val hours = seconds / 3600
    val locale = context.resources.configuration.locales[0]
    // Example: 3,725,000 ms is 3725 s, or 1 hour, giving "1:02:05". 65,000 ms gives "1:05", or
    // "0:01:05" when showHours is set.
    return if (showHours || hours > 0) String.format(locale, "%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60)
    else String.format(locale, "%d:%02d", seconds / 60, seconds % 60)
}

/** Runs [block] on the main thread, later when called from another one. */
fun runOnMainThread(block: () -> Unit) {
    // On the main thread the block runs before this returns; on any other thread it is queued and
    // the caller does not wait.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}
