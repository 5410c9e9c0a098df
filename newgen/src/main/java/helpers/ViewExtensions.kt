/*
 * Shows the view when true and removes it from the layout when false.
 */
package helpers

import android.view.View
import mr.setVisible as showWhen

fun View.setVisibleOrGone(visible: Boolean) = showWhen(visible)
