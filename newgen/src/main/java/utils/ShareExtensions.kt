/*
 * Opens the system share chooser for a piece of text.
 */
package utils

import android.content.Context
import android.content.Intent

/** Offers the text to the apps that take plain text (the system's share sheet). */
fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // NEW_TASK lets a non-activity context start the chooser; the null title leaves the system's
    // default.
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
