/*
 * Shows a record's physical copies from the activity-scoped RecordDetailViewModel, either as a
 * table with a built header row or as a plain list. onInflate reads two boolean layout attributes.
 * onCreateView collects physicalInfoState while the view is resumed, toggles the frame and its
 * buttons, and defers drawing to a post on the list. renderPhysicalInfo gathers the distinct
 * column headers, rebuilds the header row and picks an adapter through hasRoomForColumns, which
 * compares the measured width with the width the columns need.
 */
package velvitro.reader_kotlin.ui.record

import adapters.PhysicalInfoListAdapter
import adapters.PhysicalInfoTableAdapter
import adapters.addHeaderColumn
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import es.velvitro.odiloapp.R.styleable as Styleable
import compat.ResourcesHelper
import es.velvitro.odiloapp.databinding.PhysicalInfoFrameBinding
import es.velvitro.odiloapp.R
import extensions.setVisible
import kotlinx.coroutines.launch
import listeners.setSafeOnClickListener
import timber.log.Timber
import models.PhysicalAction
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import utils.viewAllPhysicalArgument

class PhysicalInfoFrameFragment : Fragment() {

    private var _binding: PhysicalInfoFrameBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, so every access here must fall
     * within the view's lifetime.
     */
    private val binding: PhysicalInfoFrameBinding get() = _binding!!
    /**
     * When true, both adapters receive allItems instead of itemsToShow, and the see-more and
     * see-less buttons stay hidden.
     */
    private var secondaryData: Boolean = false
    private var headerEnabled: Boolean = false
    private val viewModel: RecordDetailViewModel by activityViewModel()

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        val styledAttributes = context.obtainStyledAttributes(attrs, Styleable.PhysicalInfoFrameFragment)
        // Reads the styleable array by index, 1 here and 0 below; each value defaults to false
        // when the layout omits the attribute.
        this.secondaryData = styledAttributes.getBoolean(1, false)
        this.headerEnabled = styledAttributes.getBoolean(0, false)
        // Returns the TypedArray to the pool; it must not be read after this.
        styledAttributes.recycle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = PhysicalInfoFrameBinding.inflate(inflater, container, false)
        lifecycleScope.launch {
            // Collection is cancelled when the view leaves RESUMED and starts again when it
            // resumes.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.physicalInfoState.collect { physicalInfoState ->
                    Timber.d("PhysicalState: $physicalInfoState")
                    Timber.d("Physical items ${physicalInfoState.itemsToShow}")
                    if (physicalInfoState.itemsToShow.isEmpty()) {
                        binding.root.setVisible(false)
                    } else {
                        binding.root.setVisible(true)
                        // The post runs after layout, so the measuredWidth used by
                        // hasRoomForColumns is set; the identity check skips rendering if the view
                        // was destroyed or recreated before the runnable ran.
                        val postedBinding = binding
                        binding.physicalInfoList.post {
                            if (_binding === postedBinding) {
                                renderPhysicalInfo(physicalInfoState)
                            }
                        }
                    }
                    binding.physicalButtons.seeMorePhysicalButton.setVisible(physicalInfoState.showMoreItemsButton && !secondaryData)
                    // The button is nullable, so some layout variants lack it and the safe call
                    // skips it.
                    binding.physicalButtons.seeLessPhysicalButton?.setVisible(physicalInfoState.showFewerItemsButton && !secondaryData)
                    binding.physicalButtons.seeFascicles.setVisible(physicalInfoState.showFasciclesButton)
                    binding.physicalButtons.seeDescendants.setVisible(physicalInfoState.showDescendantsButton)
                }
            }
        }

        binding.physicalButtons.seeMorePhysicalButton.setSafeOnClickListener {
            viewModel.onViewAllPhysicalClick(viewAllPhysicalArgument())
        }

        binding.physicalButtons.seeLessPhysicalButton?.setSafeOnClickListener {
            viewModel.onViewLessPhysicalClick()
        }

        binding.physicalButtons.seeFascicles.setSafeOnClickListener {
            viewModel.onSeeFasciclesClick()
        }

        binding.physicalButtons.seeDescendants.setSafeOnClickListener {
            viewModel.onSeeDescendantsClick()
        }

        binding.physicalInfoList.layoutManager = LinearLayoutManager(requireContext())
        binding.physicalInfoList.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL).apply {
            setDrawable(ResourcesHelper.getDrawable(requireContext(), R.drawable.line_divider)!!)
        })
        return binding.root
    }

    private fun renderPhysicalInfo(physicalInfoState: RecordDetailViewModel.PhysicalInfoState) {
        var showCancelButton = false
        // Ends equal to the number of distinct headers: items with keys {A,B} and {B,C} give
        // [A,B,C] and idColIndex 3.
        var idColIndex = 0
        val allHandseaHeader = mutableListOf<String>().apply {
            physicalInfoState.allItems.forEach {
                it.columns.keys.forEach { header ->
                    if (!contains(header)) {
                        idColIndex++
                        add(header)
                    }
                }
                // A single item whose action is HOLD or CANCEL_HOLD adds an action column to the
                // whole table.
                if ((it.action == PhysicalAction.HOLD ||
                    it.action == PhysicalAction.CANCEL_HOLD)) {
                    showCancelButton = true
                }
            }
        }

        binding.physicalInfoListRoot.setVisible(true)

        // Drops the header columns added before, keeping the first two and the last child
        fun LinearLayout.removeAllTagsButSearch() {
            // Removes the second-to-last child until three remain; with 5 children it removes
            // index 3, then index 2.
            while (childCount > 3) {
                removeViewAt(childCount - 2)
            }
        }

        binding.header.removeAllTagsButSearch()

        // The table needs both the header attribute and enough room; 3 headers plus the action
        // column ask room for 4 columns.
        val adapter = if (hasRoomForColumns(allHandseaHeader.size + if (showCancelButton) 1 else 0) && headerEnabled) {

            allHandseaHeader.forEachIndexed { columnIndex, column ->
                Timber.d("physicalInfo add header $column $columnIndex")
                // The offset of 2 places each column after the two fixed leading children.
                binding.header.addHeaderColumn(columnIndex + 2, requireContext(), column)
            }

            if (showCancelButton) {
                // The action column gets an empty title and follows all data columns.
                binding.header.addHeaderColumn(idColIndex + 2, requireContext(), "")
            }

            binding.filling.setVisible(false)
            PhysicalInfoTableAdapter(
                if (secondaryData) physicalInfoState.allItems else physicalInfoState.itemsToShow,
                allHandseaHeader,
                showCancelButton,
                viewModel::onHoldPhysical,
                viewModel::onCancelHoldPhysical
            )
        } else {
            binding.filling.setVisible(true)
            PhysicalInfoListAdapter(
                if (secondaryData) physicalInfoState.allItems else physicalInfoState.itemsToShow,
                viewModel::onPhysicalInfoSelected,
            )
        }

        binding.physicalInfoList.setAdapter(adapter)
    }

    private fun hasRoomForColumns(numColumns: Int): Boolean {
        val phoneWeight = resources.getInteger(R.integer.record_physical_data_weight)
        val phoneSecondaryWeight = resources.getInteger(R.integer.record_physical_secondary_data_weight)
        val minWidthDp = resources.getDimension(R.dimen.physical_table_min_width_secondary_columns) / resources.displayMetrics.density
        // Converts pixels to dp and compares them with two fixed columns scaled by the weight
        // ratio plus one minimum width per column; with weights 2 and 1, 80 dp minimum and 4
        // columns, the root needs 2·2·80 + 4·80 = 640 dp.
        return (binding.root.measuredWidth / binding.physicalInfoList.context.resources.displayMetrics.density) >=
                (2 * (phoneWeight.toFloat() / phoneSecondaryWeight) * minWidthDp + (minWidthDp * numColumns))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding also makes the pending post check in onCreateView fail, so a late
        // render is skipped.
        _binding = null
    }
}
