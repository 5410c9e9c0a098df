/*
 * Draws a suggestion button whose look is driven by its status property, where each assignment
 * swaps the background drawable, label and text color together. ADD_SUGGEST and ADD_MORE_SUGGEST
 * share the colored border and text color and differ only in label, while DELETE_SUGGEST uses the
 * plain border. The init block sends the starting value through the setter.
 */
package velvitro.reader_kotlin.ui.marketplace.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import es.velvitro.odiloapp.R

class AddSuggestPurchaseButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    enum class Status {
        ADD_SUGGEST, DELETE_SUGGEST, ADD_MORE_SUGGEST
    }

    var status: Status = Status.ADD_SUGGEST
        set(value) {
            field = value
            when (value) {
                Status.ADD_SUGGEST -> {
                    background = ContextCompat.getDrawable(context, R.drawable.background_button_border_colored_suggest_view)
                    setText(R.string.SUGGESTIONS_ADD_SUGGESTION)
                    setTextColor(ContextCompat.getColor(context, R.color.color_113))
                }
                Status.DELETE_SUGGEST -> {
                    background = ContextCompat.getDrawable(context, R.drawable.background_button_border_suggest_view)
                    setTextColor(ContextCompat.getColor(context, R.color.color_106))
                    setText(R.string.SUGGESTIONS_OPL_DELETE_SUGGESTION)
                }
                Status.ADD_MORE_SUGGEST -> {
                    background = ContextCompat.getDrawable(context, R.drawable.background_button_border_colored_suggest_view)
                    setText(R.string.SUGGESTIONS_OPL_SUGGEST_MORE_COPIES)
                    setTextColor(ContextCompat.getColor(context, R.color.color_113))
                }
            }
            // Cleared on every status change, which removes the default press elevation animation.
            stateListAnimator = null
        }

    init {
        // A property initializer doesn't run the setter, so this assignment is what applies the
        // starting appearance.
        status = Status.ADD_SUGGEST
        // Measured in sp and set after the superclass has read attrs, so it overrides any size
        // given in XML.
        textSize = 14f
    }
}
