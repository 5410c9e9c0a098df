/*
 * A computed grid layout, as ViewUtils.calculateGridSpec returns it.
 */
package viewutils

/** How a grid of cards fills a list's width: the number of columns and the width of each card in pixels. */
class GridSpec(private val columns: Int, val itemWidth: Int) {
    fun spanCount(): Int = columns
}
