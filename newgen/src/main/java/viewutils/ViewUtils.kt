/*
 * Visibility helpers and grid sizing for lists; the visibility calls forward to mr's setVisible.
 */
package viewutils

import android.view.View
import device.DeviceUtils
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

    /** The grid for the list's measured width: as many columns of at least 160 dp as fit, at least one. */
    @JvmStatic
    fun calculateGridSpec(list: View): GridSpec {
        // The list must be laid out first. Before that its width is 0, which gives one column of
        // width 0.
        val width = list.width - list.paddingLeft - list.paddingRight
        val columns = maxOf(1, width / DeviceUtils.dpToPx(GRID_MIN_ITEM_WIDTH_DP))
        // Example: a list 1000 px wide with 20 px padding on each side leaves 960 px. At 2 px per
        // dp, 160 dp is 320 px, so this gives 3 columns of 320 px.
        return GridSpec(columns, maxOf(0, width) / columns)
    }

    private const val GRID_MIN_ITEM_WIDTH_DP = 160
}
