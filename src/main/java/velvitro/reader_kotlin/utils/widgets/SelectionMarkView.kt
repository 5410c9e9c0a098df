/*
 * An image view whose picture and isMarked flag change together through three methods;
 * JvmOverloads provides the constructors that layout inflation uses.
 */
package velvitro.reader_kotlin.utils.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import es.velvitro.odiloapp.R

/** The mark over a cover in selection mode: checked, unchecked, or none (reset). */
class SelectionMarkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Set only by the methods below, so it always matches the picture shown.
     */
    var isMarked: Boolean = false
        private set

    fun showSelected() {
        isMarked = true
        setImageResource(R.drawable.ic_mark_selected)
    }

    fun showUnselected() {
        isMarked = false
        setImageResource(R.drawable.ic_mark_unselected)
    }

    fun reset() {
        isMarked = false
        setImageDrawable(null)
    }
}
