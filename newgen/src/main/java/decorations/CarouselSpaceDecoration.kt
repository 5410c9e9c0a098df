/*
 * Sets horizontal item offsets for a carousel from two dimension resources, asking the adapter for
 * each position whether that item is selected.
 */
package decorations

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import adapters.CarouselAdapter
import es.velvitro.odiloapp.R

/** Spaces the carousel's thumbnails; the selected one gets the wider margin. */
class CarouselSpaceDecoration(context: Context, private val adapter: CarouselAdapter) : RecyclerView.ItemDecoration() {
    private val margin = context.resources.getDimensionPixelSize(R.dimen.carousel_item_margin)
    private val selectedMargin = context.resources.getDimensionPixelSize(R.dimen.carousel_selected_margin)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with NO_POSITION, such as one being removed, gets the normal margin without
        // asking the adapter.
        val space = if (position != RecyclerView.NO_POSITION && adapter.isSelected(position)) selectedMargin else margin
        // The same space goes on the left and the right, so two neighbours at margin m sit 2m
        // apart; vertical offsets stay zero.
        outRect.set(space, 0, space, 0)
    }
}
