/*
 * Loads gallery images with Glide into two ListAdapters over url strings: a full-size pager and a
 * thumbnail carousel. Both send the same header through loadImage. The carousel keeps one selected
 * position, set by the screen through setSelectedPosition, and reports taps as positions for the
 * screen to select.
 */
package adapters

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import es.velvitro.odiloapp.R

/** Loads an image url, sending the library's Authorization header when there is one. */
internal fun ImageView.loadImage(url: String, authorizationHeader: String) {
    // An empty header loads the bare url; otherwise GlideUrl carries the header with every request
    // for it.
    val model: Any = if (authorizationHeader.isEmpty()) url
    else GlideUrl(url, LazyHeaders.Builder().addHeader("Authorization", authorizationHeader).build())
    // Glide.with(this) ties the load to the view's lifecycle, and into() replaces any earlier load
    // on a recycled view.
    Glide.with(this).load(model).into(this)
}

/**
 * The url is both identity and content, so a changed url is a new item, never an update.
 */
internal object UrlDiff : DiffUtil.ItemCallback<String>() {
    override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
    override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
}

class ImageHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

/** The gallery's full-size pages; a tap on a page calls [onImageClick]. */
class ImagePagerAdapter(
    private val authorizationHeader: String,
    private val onImageClick: () -> Unit,
) : ListAdapter<String, ImageHolder>(UrlDiff) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ImageHolder(ImageView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        scaleType = ImageView.ScaleType.FIT_CENTER
    })

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        holder.image.loadImage(getItem(position), authorizationHeader)
        holder.image.setOnClickListener { onImageClick() }
    }
}

/** The gallery's thumbnail strip; the selected thumbnail is drawn opaque, the others faded. */
class CarouselAdapter(
    private val authorizationHeader: String,
    private val onImageSelected: (Int) -> Unit,
) : ListAdapter<String, ImageHolder>(UrlDiff) {

    /**
     * NO_POSITION (-1) at first, so every thumbnail starts faded.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    /**
     * Rebinds only the old and new rows, e.g. moving from 2 to 4 redraws rows 2 and 4; an index
     * outside the list, like the first -1, is skipped.
     */
    fun setSelectedPosition(position: Int) {
        val previous = selectedPosition
        selectedPosition = position
        if (previous in 0 until itemCount) notifyItemChanged(previous)
        if (position in 0 until itemCount) notifyItemChanged(position)
    }

    fun isSelected(position: Int) = position == selectedPosition

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val size = parent.resources.getDimensionPixelSize(R.dimen.carousel_item_width)
        return ImageHolder(ImageView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size)
            scaleType = ImageView.ScaleType.CENTER_CROP
        })
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        holder.image.loadImage(getItem(position), authorizationHeader)
        holder.image.alpha = if (isSelected(position)) 1f else 0.5f
        // Reads the position at tap time, so a thumbnail that moved reports where it is now.
        holder.image.setOnClickListener { onImageSelected(holder.bindingAdapterPosition) }
    }
}
