/*
 * Builds and shows a non-cancellable AlertDialog in one call; it returns nothing, so the caller
 * cannot dismiss it.
 */
package alerts

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import es.velvitro.odiloapp.R

/**
 * A notice with a title and a message (read as HTML when [isHtml]) and an accept button that runs
 * [onAcceptClick]; with [cancelText] it also has a button that only closes it. Not cancellable: the
 * user closes it with a button.
 */
fun showAlertDialog(
    context: Context,
    isHtml: Boolean,
    title: String?,
    message: String?,
    onAcceptClick: () -> Unit = {},
    acceptText: String? = null,
    cancelText: String? = null
) {
    // A null message shows as empty text.
    val text: CharSequence = if (isHtml) HtmlCompat.fromHtml(message.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY) else message.orEmpty()
    val builder = AlertDialog.Builder(context)
        .setCancelable(false)
        .setMessage(text)
        .setPositiveButton(acceptText ?: context.getString(R.string.REUSABLE_KEY_ACCEPT)) { _, _ -> onAcceptClick() }
    // A null or empty title leaves the dialog without one.
    if (!title.isNullOrEmpty()) builder.setTitle(title)
    // A null listener makes the button only close the dialog.
    if (cancelText != null) builder.setNegativeButton(cancelText, null)
    builder.show()
}
