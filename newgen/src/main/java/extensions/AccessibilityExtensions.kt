/*
 * Sets a view's content description through a named extension.
 */
package extensions

import android.view.View

/** The text a screen reader reads for the view. */
fun View.setAccessibilityText(text: String) {
    contentDescription = text
}
