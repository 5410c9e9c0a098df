/*
 * Masks the system-wide uiMode down to its night bits, so an activity-level night override does
 * not change the result.
 */
package display

import android.content.res.Configuration
import android.content.res.Resources

object ThemeUtils {
    /** True while the system itself runs in night mode; the app then follows it whatever the user chose. */
    fun isDarkModeForced(): Boolean =
        Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
