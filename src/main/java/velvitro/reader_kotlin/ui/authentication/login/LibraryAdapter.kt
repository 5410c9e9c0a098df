/*
 * Recycler adapter that shows a filtered subset of a fixed list of names while keeping their
 * original indices. The Filter computes the matching indices in performFiltering and swaps them in
 * through publishResults, followed by a full refresh.
 */
package velvitro.reader_kotlin.ui.authentication.login

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The names to choose from, filtered by the typed text (case ignored); a tap reports the name's
 * position in the full list.
 */
class LibraryAdapter(
    private val items: List<String>,
    private val onItemClick: (Int) -> Unit,
) : RecyclerView.Adapter<LibraryAdapter.Holder>(), Filterable {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * Holds indices into items, not strings, and starts as all of them, e.g. [0, 1, 2] for three
     * names.
     */
    private var shown: List<Int> = items.indices.toList()

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Maps the row position through shown, so both the text and the reported index come from
        // the full list.
        val index = shown[position]
        holder.text.text = items[index]
        holder.text.setOnClickListener { onItemClick(index) }
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply {
            val text = constraint?.toString().orEmpty()
            // Example: items ["Alpha", "Beta"] with "a" keep [0, 1], and with "ALP" keep [0]. A
            // null constraint becomes empty, which every name contains, so cleared text shows all
            // items again.
            values = items.indices.filter { items[it].contains(text, ignoreCase = true) }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            shown = results.values as List<Int>
            notifyDataSetChanged()
        }
    }
}
