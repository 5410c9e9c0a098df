/*
 * Reads the system's secure high-contrast text setting; a missing setting counts as off, and only
 * 1 counts as on.
 */
package accessibility

import android.content.Context
import android.provider.Settings

/** Whether the device's high-contrast text (an accessibility setting) is on. */
class HighContrast(private val context: Context) {

    operator fun invoke(): Boolean =
        Settings.Secure.getInt(context.contentResolver, HIGH_TEXT_CONTRAST, 0) == 1

    private companion object {
        const val HIGH_TEXT_CONTRAST = "high_text_contrast_enabled"
    }
}
