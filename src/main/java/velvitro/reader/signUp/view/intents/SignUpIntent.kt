/*
 * A view intent for the sign-up URL that carries the library's name as an extra; launch starts it
 * from the Context given at construction.
 */
package velvitro.reader.signUp.view.intents

import android.content.Context
import android.content.Intent
import android.net.Uri
import velvitro.reader.domain.configuration.Configuration

/** Opens the library's sign-up page; the library's name travels along for the page's title. */
class SignUpIntent(private val context: Context, url: String, configuration: Configuration) :
    Intent(ACTION_VIEW, Uri.parse(url)) {
    init {
        putExtra(EXTRA_LIBRARY_NAME, configuration.libraryName)
    }

    fun launch() = context.startActivity(this)

    companion object {
        const val EXTRA_LIBRARY_NAME = "library_name"
    }
}
