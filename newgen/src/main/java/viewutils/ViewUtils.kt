package viewutils

import android.view.View
import mr.setVisible as showWhen

fun View.setVisible(visible: Boolean) = showWhen(visible)

fun View.hide() = showWhen(false)

/** The visibility helpers for Java-style callers: visible shows the view, gone and hide take it out of the layout. */
object ViewUtils {
    @JvmStatic
    fun visible(view: View) = view.showWhen(true)

    @JvmStatic
    fun gone(view: View) = view.showWhen(false)

    @JvmStatic
    fun hide(view: View) = view.showWhen(false)

    @JvmStatic
    fun setVisible(view: View, visible: Boolean) = view.showWhen(visible)
}
