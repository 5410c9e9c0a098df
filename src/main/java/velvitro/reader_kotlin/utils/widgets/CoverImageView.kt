/*
 * Shows a book cover in a card with a format icon and a selection mark, all inflated from
 * ViewCoverImageBinding. The constructor reads styled attributes to size the cover and toggle the
 * format icon, then sets a 4dp elevation and square corners. Later calls load images through
 * GlideHelper or change the icon and the selection mark.
 */
package velvitro.reader_kotlin.utils.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LiveData
import es.velvitro.odiloapp.R
import es.velvitro.odiloapp.databinding.ViewCoverImageBinding
import mr.bindVisibility
import mr.setBookFormatIcon
import mr.setVisible
import velvitro.reader.library.model.dao.enums.BookInfoFormat
import velvitro.reader.utils.glide.GlideHelper

class CoverImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    val imageView: AppCompatImageView
        get() = binding.ivCover

    /**
     * Cover width divided by height; resizeToWidth derives the height from it.
     */
    private val aspectRatio = 0.7070707f
    /**
     * Declared before init so the binding exists when the attribute block resizes the cover and
     * sets the icon's visibility.
     */
    private val binding: ViewCoverImageBinding =
        ViewCoverImageBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.CoverImageView, 0, 0)
            // Attribute index 1 is read as a pixel size, and only a positive value resizes, so a
            // missing attribute keeps the layout size. Index 0 defaults to showing the icon.
            val width = a.getDimensionPixelSize(1, 0)
            if (width > 0) resizeToWidth(width)

            val showFormatIcon = a.getBoolean(0, true)
            binding.ivFormat.setVisible(showFormatIcon)
            a.recycle()
        }

        val elevation = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            resources.displayMetrics
        )
        cardElevation = elevation
        radius = 0f
    }

    /**
     * Height is width over aspectRatio, truncated: a width of 140 gives 198. The cover's existing
     * layout params are changed in place, and a new layout is requested.
     */
    fun resizeToWidth(newWidth: Int) {
        val newHeight = (newWidth / aspectRatio).toInt()
        binding.ivCover.apply {
            layoutParams.width = newWidth
            layoutParams.height = newHeight
            requestLayout()
        }
    }

    fun loadCover(url: String?) {
        GlideHelper.getInstance().loadImage(url, binding.ivCover, R.drawable.acsm_thumbnail, false)
    }

    fun loadCoverThumbnail(url: String?) {
        GlideHelper.getInstance().loadThumbnail(url, binding.ivCover, R.drawable.acsm_thumbnail)
    }

    fun resetSelection() {
        binding.ivSelected.reset()
    }

    fun setCoverDescription(description: String) {
        binding.ivCover.contentDescription = description
    }

    /**
     * Takes a color resource id, not a color value, and resolves it without a theme.
     */
    fun setFormatBackgroundTintColor(color: Int) {
        binding.ivFormat.backgroundTintList =
            ColorStateList.valueOf(ResourcesCompat.getColor(resources, color, null))
    }

    fun setFormatContentDescription(contentDescription: String) {
        binding.ivFormat.contentDescription = contentDescription
    }

    /**
     * Also a color resource id; SRC_IN tints the icon's drawn pixels with it.
     */
    fun setFormatIconTint(color: Int) {
        binding.ivFormat.setColorFilter(
            ResourcesCompat.getColor(resources, color, null),
            PorterDuff.Mode.SRC_IN
        )
    }

    fun setFormatVisibility(mutableVisibility: LiveData<Int>) {
        binding.ivFormat.bindVisibility(mutableVisibility)
    }

    fun setIconFormat(format: BookInfoFormat) {
        binding.ivFormat.setBookFormatIcon(format)
    }

    /**
     * True shows the selected mark with a click-to-unselect description; false shows the
     * unselected mark with a click-to-select one.
     */
    fun setSelectableMode(isSelectable: Boolean) {
        if (isSelectable) {
            binding.ivSelected.showSelected()
            binding.ivSelected.contentDescription =
                resources.getString(R.string.STRING_ITEM_ROW_CLICK_TO_UNSELECT)
        } else {
            binding.ivSelected.showUnselected()
            binding.ivSelected.contentDescription =
                resources.getString(R.string.STRING_ITEM_ROW_CLICK_TO_SELECT)
        }
    }

    fun setSelectableVisibility(visible: Boolean) {
        binding.ivSelected.setVisible(visible)
    }
}
