/*
 * Returns the language code of the locale chosen in the app or, when none is set, of the device
 * default.
 */
package language

import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/** The code ("es", "en" …) of the language the app is shown in: the one chosen in the app, else the device's. */
class GetCurrentLanguageCode {
    operator fun invoke(): String = AppCompatDelegate.getApplicationLocales()[0]?.language ?: Locale.getDefault().language
}
