/*
 * Hosts a remove button above a RecyclerView whose rows are checkable text views, and keeps the
 * selection itself: the ids of marked records plus a flag for selection mode. The adapter reads
 * both when binding rows. Entering or leaving the mode and replacing the records refresh every
 * row, while a tap refreshes only its own row. The view never removes records itself: it passes
 * the marked ids out through the remove listener, and new records arrive only through
 * setRecordItems.
 */
package velvitro.reader_kotlin.ui.lists.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.velvitro.odiloapp.R
import mr.setVisible
import velvitro.reader_kotlin.ui.lists.models.UserListItemUi

/**
 * The records of a list. A tap opens a record; in selection mode (started by the screen, or by a
 * long press when the list is [selectable]) a tap marks or unmarks a record, and the remove button
 * hands the marked records' ids to the screen.
 */
class UserListRecordsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    var selectable: Boolean = false
        set(value) {
            field = value
            // Turning selection off also leaves selection mode and drops the marks; turning it on
            // changes nothing until a long press.
            if (!value) disableSelectionMode()
        }

    private var items: List<UserListItemUi> = emptyList()
    /**
     * Ids in the order they were marked, with no repeats, so the remove listener receives them in
     * that order.
     */
    private val selected = linkedSetOf<Int>()
    private var selectionMode = false
    private var onItemClick: ((UserListItemUi) -> Unit)? = null
    private var onRemove: ((List<Int>) -> Unit)? = null

    private val removeButton = Button(context).apply {
        setText(R.string.LISTS_REMOVE_SELECTED)
        setVisible(false)
        // With nothing marked, a tap does nothing.
        setOnClickListener { if (selected.isNotEmpty()) onRemove?.invoke(selected.toList()) }
    }
    private val list = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = RecordsAdapter()
    }

    init {
        orientation = VERTICAL
        addView(removeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnItemClickResource(listener: (UserListItemUi) -> Unit) {
        onItemClick = listener
    }

    fun setOnClickRemoveResources(listener: (List<Int>) -> Unit) {
        onRemove = listener
    }

    fun setRecordItems(records: List<UserListItemUi>) {
        items = records
        // Marks of records that are gone are dropped, so a later remove never hands over their
        // ids; selection mode itself stays on.
        selected.retainAll(records.map { it.id }.toSet())
        list.adapter?.notifyDataSetChanged()
    }

    fun isSelectionModeEnabled(): Boolean = selectionMode

    fun enableSelectionMode() {
        selectionMode = true
        removeButton.setVisible(true)
        list.adapter?.notifyDataSetChanged()
    }

    fun disableSelectionMode() {
        selectionMode = false
        selected.clear()
        removeButton.setVisible(false)
        list.adapter?.notifyDataSetChanged()
    }

    private inner class RecordsAdapter : RecyclerView.Adapter<RecordsAdapter.Row>() {

        inner class Row(val view: CheckedTextView) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Row(CheckedTextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            minHeight = resources.getDimensionPixelSize(R.dimen.lists_record_row_height)
        })

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Row, position: Int) {
            val item = items[position]
            holder.view.text = item.title
            holder.view.isChecked = item.id in selected
            holder.view.setCheckMarkDrawable(
                when {
                    // Outside selection mode the check mark drawable is removed (0), so rows show
                    // only their text.
                    !selectionMode -> 0
                    holder.view.isChecked -> android.R.drawable.checkbox_on_background
                    else -> android.R.drawable.checkbox_off_background
                }
            )
            holder.view.setOnClickListener {
                if (selectionMode) {
                    // remove returns false when the id was not marked, and the id is then added,
                    // so one call toggles the mark.
                    if (!selected.remove(item.id)) selected.add(item.id)
                    // Uses bindingAdapterPosition rather than the position captured at bind time,
                    // which may be stale after the list changes.
                    notifyItemChanged(holder.bindingAdapterPosition)
                } else {
                    onItemClick?.invoke(item)
                }
            }
            holder.view.setOnLongClickListener {
                if (selectable && !selectionMode) {
                    enableSelectionMode()
                    selected.add(item.id)
                    notifyDataSetChanged()
                }
                // The press is consumed only when the list is selectable; during selection mode it
                // is consumed but has no effect.
                selectable
            }
        }
    }
}
