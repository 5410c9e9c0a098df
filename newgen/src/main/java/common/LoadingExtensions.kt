/*
 * A TextView extension that sets the text and the visibility from one nullable message.
 */
package common

import android.widget.TextView
import mr.setVisible

/** A loading view with a text: shown with the message while there is one, hidden when there is none. */
fun TextView.updateMessage(message: String?) {
    text = message
    setVisible(message != null)
}
