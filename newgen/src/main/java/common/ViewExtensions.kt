/*
 * A View extension, visibleIf, that forwards its flag unchanged to mr.setVisible, imported here as
 * showWhen.
 */
package common

import android.view.View
import mr.setVisible as showWhen

fun View.visibleIf(visible: Boolean) = showWhen(visible)
