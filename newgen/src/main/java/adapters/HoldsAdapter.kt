/*
 * Pages holds into a RecyclerView through Paging, matching rows by hold id and rebinding them when
 * equals reports a change. Each bind sets the texts, passes hold.available to the checkout
 * button's setVisible, and wires three taps that receive the bound Hold. setGridSpec stores a
 * column spec and rebinds every row so the cards take its width.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import es.velvitro.odiloapp.databinding.ItemHoldBinding
import library.Hold
import mr.setVisible
import viewutils.GridSpec

/**
 * The rows of the holds screen: title, status and queue position; a tap opens the record, the
 * cancel button cancels the hold and, once the hold is available, the checkout button borrows it.
 * In a grid each card takes the width of one column.
 */
class HoldsAdapter(
    private val onItemClickListener: (Hold) -> Unit,
    private val onCancelHoldClickListener: (Hold) -> Unit,
    private val onCheckoutHoldListener: (Hold) -> Unit,
) : PagingDataAdapter<Hold, HoldsAdapter.HoldViewHolder>(DIFF) {

    /**
     * Null until setGridSpec; rows then keep the width the item layout gives them.
     */
    private var gridSpec: GridSpec? = null

    fun setGridSpec(gridSpec: GridSpec) {
        this.gridSpec = gridSpec
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        HoldViewHolder(ItemHoldBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: HoldViewHolder, position: Int) {
        // Null for a Paging placeholder; the row stays unbound until the hold loads.
        val hold = getItem(position) ?: return
        val binding = holder.binding
        gridSpec?.let { spec ->
            binding.root.layoutParams = binding.root.layoutParams.apply { width = spec.itemWidth }
        }
        binding.holdTitle.text = hold.title
        binding.holdStatus.text = hold.status
        binding.holdPosition.text = hold.position.toString()
        binding.checkoutButton.setVisible(hold.available)
        binding.root.setOnClickListener { onItemClickListener(hold) }
        binding.cancelButton.setOnClickListener { onCancelHoldClickListener(hold) }
        binding.checkoutButton.setOnClickListener { onCheckoutHoldListener(hold) }
    }

    class HoldViewHolder(val binding: ItemHoldBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<Hold>() {
            // Same id means the same hold even when its status or queue position changed, so the
            // row is updated in place.
            override fun areItemsTheSame(oldItem: Hold, newItem: Hold) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: Hold, newItem: Hold) = oldItem == newItem
        }
    }
}
