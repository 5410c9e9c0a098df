/*
 * Draws a copy of the current section's header over the list after the children are drawn. It
 * takes the first visible child's position, walks back to the nearest header, gets that view from
 * the provider, lays it out off-screen and draws it at the top.
 */
package decoration

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the header of the section at the top of a list drawn over it (a sticky header); the next
 * section's header pushes it up as it arrives.
 */
class HeaderItemDecoration(private val provider: HeaderProvider) : RecyclerView.ItemDecoration() {

    /** The list's sections: which positions are headers, and a header's view bound for a position. */
    interface HeaderProvider {
        fun isHeader(position: Int): Boolean
        fun headerView(parent: RecyclerView, headerPosition: Int): View
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val top = parent.getChildAt(0) ?: return
        val position = parent.getChildAdapterPosition(top)
        if (position == RecyclerView.NO_POSITION) return
        // Searching from the position down to 0 finds the header this item belongs to; when there
        // is no header above it, nothing is drawn.
        val headerPosition = (position downTo 0).firstOrNull { provider.isHeader(it) } ?: return
        val header = provider.headerView(parent, headerPosition)
        measure(parent, header)
        // The header of the next section, when it meets this one, pushes it up.
        var offset = 0f
        // Only the first header among the visible children matters, so the loop stops there
        // whether or not it shifts the sticky one.
        for (i in 1 until parent.childCount) {
            val child = parent.getChildAt(i)
            val childPosition = parent.getChildAdapterPosition(child)
            if (childPosition != RecyclerView.NO_POSITION && provider.isHeader(childPosition)) {
                // Example: with a 48 px header and the next header's top at 30 px, the offset is
                // -18, so the sticky header slides up by 18 px. A top of 0, or of 48 or more,
                // leaves it in place.
                if (child.top in 1 until header.height) offset = (child.top - header.height).toFloat()
                break
            }
        }
        canvas.save()
        canvas.translate(0f, offset)
        header.draw(canvas)
        canvas.restore()
    }

    /**
     * The width is forced to the list's and the height is left free; the view is then laid out at
     * the origin so that draw has bounds.
     */
    private fun measure(parent: ViewGroup, view: View) {
        val width = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val height = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        view.measure(width, height)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
