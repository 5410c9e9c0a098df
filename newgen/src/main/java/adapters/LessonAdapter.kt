/*
 * Shows LevelItem titles as padded TextViews built in code, marking completed ones with a check;
 * submitItems swaps the whole list and redraws it.
 */
package adapters

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import careerplan.LevelItem

/** The lessons of a career plan level; a done lesson is marked, a tap hands the lesson to the listener. */
class LessonAdapter : RecyclerView.Adapter<LessonAdapter.LessonHolder>() {

    class LessonHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var items: List<LevelItem> = emptyList()
    /**
     * Read at tap time, so a listener set after binding still applies; while null, taps do
     * nothing.
     */
    private var onItemClick: ((LevelItem) -> Unit)? = null

    fun setOnItemClick(listener: (LevelItem) -> Unit) {
        onItemClick = listener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun submitItems(items: List<LevelItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonHolder {
        // 16 dp in pixels: 32 px a side on a density-2 screen, with toInt truncating fractions.
        val padding = (parent.resources.displayMetrics.density * 16).toInt()
        return LessonHolder(TextView(parent.context).apply { setPadding(padding, padding, padding, padding) })
    }

    override fun onBindViewHolder(holder: LessonHolder, position: Int) {
        val item = items[position]
        holder.text.text = if (item.completed) "${item.title} ✓" else item.title
        holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
    }

    override fun getItemCount() = items.size
}
