/*
 * Shows a record's physical copies as a list of location and call number, or as a table whose
 * cells follow a header list, with an optional hold button. addHeaderColumn builds each table
 * row's cells, so cells and a header row built the same way share equal weights and line up.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import es.velvitro.odiloapp.databinding.ItemPhysicalInfoBinding
import es.velvitro.odiloapp.databinding.ItemPhysicalInfoTableBinding
import holds.ItemAction
import mr.setVisible
import recorditems.PhysicalItem

/** Adds a header column with [text] to a table's header row, at [index], weighted like its cells. */
fun LinearLayout.addHeaderColumn(index: Int, context: Context, text: String) {
    val column = TextView(context).apply {
        this.text = text
        // Width 0 with weight 1 shares the row equally: 4 columns get a quarter each.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    }
    // An index past the end appends: with 3 children, index 5 becomes 3.
    addView(column, index.coerceAtMost(childCount))
}

/** The physical copies as a list (location and call number); a tap selects the copy. */
class PhysicalInfoListAdapter(
    private val items: List<PhysicalItem>,
    private val onItemSelected: (PhysicalItem) -> Unit,
) : RecyclerView.Adapter<PhysicalInfoListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemPhysicalInfoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.physicalLocation.text = item.location
        holder.binding.physicalCallNumber.text = item.callNumber
        holder.binding.root.setOnClickListener { onItemSelected(item) }
    }

    class ViewHolder(val binding: ItemPhysicalInfoBinding) : RecyclerView.ViewHolder(binding.root)
}

/**
 * The physical copies as a table: one cell per header (the copy's value under it, or empty), and
 * when [showActionColumn] a hold or cancel-hold button for the copies that offer it.
 */
class PhysicalInfoTableAdapter(
    private val items: List<PhysicalItem>,
    private val headers: List<String>,
    private val showActionColumn: Boolean,
    private val onHold: (PhysicalItem) -> Unit,
    private val onCancelHold: (PhysicalItem) -> Unit,
) : RecyclerView.Adapter<PhysicalInfoTableAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemPhysicalInfoTableBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val row = holder.binding.physicalCells
        // Rows are recycled, so the previous copy's cells are removed first.
        row.removeAllViews()
        // One cell per header, in header order; a header the copy lacks gets an empty cell,
        // keeping the columns aligned.
        headers.forEach { header -> row.addHeaderColumn(row.childCount, row.context, item.columns[header].orEmpty()) }
        val button = holder.binding.physicalAction
        // Needs both the table's action column and an action on this copy.
        button.setVisible(showActionColumn && item.action != null)
        // The label is the enum's name, e.g. HOLD or CANCEL_HOLD.
        button.text = item.action?.name.orEmpty()
        button.setOnClickListener {
            // Reads the action when tapped; a null action does nothing.
            when (item.action) {
                ItemAction.HOLD -> onHold(item)
                ItemAction.CANCEL_HOLD -> onCancelHold(item)
                null -> {}
            }
        }
    }

    class ViewHolder(val binding: ItemPhysicalInfoTableBinding) : RecyclerView.ViewHolder(binding.root)
}
