/*
 * Pages RSSItem rows into a RecyclerView, binding title, date and a tap that passes the bound
 * item; rows are matched by rhid and rebound when equals reports a change.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import es.velvitro.odiloapp.databinding.ItemRssBinding
import model.RSSItem

/** The items of a record's RSS feed (title and date); a tap hands the item to [onItemClick]. */
class RSSListAdapter(
    private val onItemClick: (RSSItem) -> Unit,
) : PagingDataAdapter<RSSItem, RSSListAdapter.RSSViewHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RSSViewHolder(ItemRssBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: RSSViewHolder, position: Int) {
        // Null for a Paging placeholder; the row stays unbound until the item loads.
        val item = getItem(position) ?: return
        holder.binding.rssTitle.text = item.title
        holder.binding.rssDate.text = item.date
        holder.binding.root.setOnClickListener { onItemClick(item) }
    }

    class RSSViewHolder(val binding: ItemRssBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<RSSItem>() {
            // Same rhid means the same item, so an edited title updates its row in place.
            override fun areItemsTheSame(oldItem: RSSItem, newItem: RSSItem) = oldItem.rhid == newItem.rhid
            override fun areContentsTheSame(oldItem: RSSItem, newItem: RSSItem) = oldItem == newItem
        }
    }
}
