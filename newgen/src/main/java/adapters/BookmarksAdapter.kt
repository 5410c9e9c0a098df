/*
 * Lists bookmarks over a MutableList the caller passes in; submitItems clears and refills that
 * same list, so the caller's list changes with it. Each row binds its name, its 1-based chapter
 * with an h:mm:ss time, and two taps.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import entities.Bookmark
import es.velvitro.odiloapp.R
import es.velvitro.odiloapp.databinding.ItemBookmarkBinding

/**
 * A medium's bookmarks: name, chapter and time of each; a tap on one hands it to [onSelected], its
 * delete button hands its position to [onDeleted].
 */
class BookmarksAdapter(
    private val items: MutableList<Bookmark>,
    private val onDeleted: (Int) -> Unit,
    private val onSelected: (Bookmark) -> Unit
) : RecyclerView.Adapter<BookmarksAdapter.BookmarkHolder>() {

    class BookmarkHolder(val binding: ItemBookmarkBinding) : RecyclerView.ViewHolder(binding.root)

    fun submitItems(bookmarks: List<Bookmark>) {
        items.clear()
        items.addAll(bookmarks)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BookmarkHolder(ItemBookmarkBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: BookmarkHolder, position: Int) {
        val bookmark = items[position]
        // bookmark.time is in seconds: 3725 shows as 1:02:05, and chapter index 0 as chapter 1.
        val seconds = bookmark.time
        holder.binding.bookmarkName.text = bookmark.name
        holder.binding.bookmarkTime.text = holder.itemView.context.getString(
            R.string.MEDIA_PLAYER_BOOKMARK_POSITION, bookmark.chapterIndex + 1,
            String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
        )
        holder.itemView.setOnClickListener { onSelected(bookmark) }
        holder.binding.bookmarkDelete.setOnClickListener {
            // Takes the position at tap time, so a row that moved after binding deletes the right
            // item; NO_POSITION, for a row being removed, is ignored.
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(onDeleted)
        }
    }

    override fun getItemCount() = items.size
}
