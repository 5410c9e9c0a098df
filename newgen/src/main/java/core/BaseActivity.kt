/*
 * An open base class that adds window-colour setters, an app-wide language switch through
 * AppCompatDelegate, and an error dialog that falls back to a generic string.
 */
package core

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import es.velvitro.odiloapp.R

/**
 * The base of the app's activities: the colour of the system bars, the app's language and a plain
 * error message.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Colours are ARGB ints written straight to the activity's window.
     */
    fun setStatusBarColor(color: Int) {
        window.statusBarColor = color
    }

    fun setNavigationBarColor(color: Int) {
        window.navigationBarColor = color
    }

    /** Switches the app to the language with the given code ("es", "en" …); AppCompat recreates the open activities in it. */
    fun setAppLanguage(languageCode: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageCode))
    }

    /**
     * Open so that subclasses can show errors their own way; a null message uses the generic error
     * text.
     */
    open fun showErrorMessage(message: String?) {
        // No dialog is built once the activity is finishing, because a dialog shown then would
        // outlive its window.
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setMessage(message ?: getString(R.string.REUSABLE_KEY_GENERIC_ERROR))
            .setPositiveButton(R.string.REUSABLE_KEY_ACCEPT, null)
            .show()
    }
}
