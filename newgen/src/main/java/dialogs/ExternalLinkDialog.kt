/*
 * Shows a confirm dialog titled with the name and carrying a fixed leaving-the-app message.
 * Accepting starts ExternalLinkIntent for the url, and cancel only closes the dialog. show returns
 * silently once the activity is finishing.
 */
package dialogs

import android.content.ActivityNotFoundException
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import es.velvitro.odiloapp.R
import timber.log.Timber
import velvitro.reader.main.view.intents.ExternalLinkIntent

/**
 * Asks before leaving the app for [url], titled [name]; accepting opens it in the app that handles
 * links. [idLoan] (the loan the link belongs to) and [isDeepLink] (opened from a link into the app)
 * are taken from the callers; the book club passes neither.
 */
class ExternalLinkDialog(
    private val activity: AppCompatActivity,
    private val name: String,
    private val url: String,
    private val idLoan: String?,
    private val isDeepLink: Boolean,
) {
    fun show() {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(name)
            .setMessage(R.string.EXTERNAL_LINK_LEAVING_APP)
            .setPositiveButton(R.string.REUSABLE_KEY_ACCEPT) { _, _ -> open() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun open() {
        // When no app takes the intent, startActivity throws ActivityNotFoundException. The
        // exception is logged, and the user stays in the app with nothing opened.
        try {
            activity.startActivity(ExternalLinkIntent(url))
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
        }
    }
}
