/*
 * Adapter that binds book club carousel entries to inflated rows showing each title; a tap passes
 * the bound entry back to the caller.
 */
package records

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import bookclub.BookClubCarousel
import es.velvitro.odiloapp.databinding.ItemBookClubRecordBinding

/** The patron's book club experiences, one title a row; a tap hands the experience to [onItemClick]. */
class RecordAdapter(
    private val onItemClick: (BookClubCarousel) -> Unit,
) : RecyclerView.Adapter<RecordAdapter.RecordViewHolder>() {

    private var items: List<BookClubCarousel> = emptyList()

    fun setItems(items: List<BookClubCarousel>) {
        this.items = items
        // Redraws every row, since no diff is computed, so callers pass the whole new list each
        // time.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RecordViewHolder(ItemBookClubRecordBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: RecordViewHolder, position: Int) {
        val item = items[position]
        holder.binding.recordTitle.text = item.title
        // The listener captures this position's entry and is set again on each bind, so a recycled
        // row never reports the entry it showed before.
        holder.binding.root.setOnClickListener { onItemClick(item) }
    }

    class RecordViewHolder(val binding: ItemBookClubRecordBinding) : RecyclerView.ViewHolder(binding.root)
}
