/*
 * A horizontal RecyclerView that sets up its own layout manager and adapter on construction.
 * setRecordItems replaces the shown titles and rebinds every row. setOnItemClickResource sets the
 * single listener that row taps call, and it may be set before or after the items. Each row is a
 * padded plain TextView showing the record's title.
 */
package velvitro.reader_kotlin.ui.challenges.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import velvitro.reader_kotlin.ui.challenges.models.RecordModelUI

/** A horizontal row of the titles attached to a challenge; a tap hands the title to the listener. */
class ChallengeRecordsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var items: List<RecordModelUI> = emptyList()
    /**
     * Null until setOnItemClickResource is called; taps before that do nothing.
     */
    private var onItemClick: ((RecordModelUI) -> Unit)? = null

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = RecordsAdapter()
    }

    fun setRecordItems(records: List<RecordModelUI>) {
        items = records
        // Redraws every row, since the adapter has no per-item diffing.
        adapter?.notifyDataSetChanged()
    }

    fun setOnItemClickResource(listener: (RecordModelUI) -> Unit) {
        // Replaces any earlier listener; only one is kept.
        onItemClick = listener
    }

    private inner class RecordsAdapter : Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // 8 dp in pixels; at density 2.0 this is 16 px on every side.
            val padding = (resources.displayMetrics.density * 8).toInt()
            return object : ViewHolder(TextView(parent.context).apply { setPadding(padding, padding, padding, padding) }) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).text = item.title
            // The listener is read at tap time, so a listener set after binding still receives the
            // tapped record.
            holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
        }

        override fun getItemCount() = items.size
    }
}
