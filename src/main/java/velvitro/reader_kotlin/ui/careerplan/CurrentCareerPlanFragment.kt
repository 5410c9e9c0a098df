/*
 * Draws the current plan from three flows of the activity-scoped CareerPlanViewModel:
 * careerPlanState for the plan and its skills, skillState for the selected skill's detail, and
 * scrollState, which brings back the scroll offset that the view reports through onScrollChanged.
 * Taps on skills and levels reach the view model as positions. The fragment tells the view model
 * when it is resumed and stopped. TextRowAdapter is the selectable text list both career plan
 * pages use.
 */
package velvitro.reader_kotlin.ui.careerplan

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import es.velvitro.odiloapp.R
import es.velvitro.odiloapp.databinding.FragmentCurrentCareerPlanBinding
import extensions.setVisible
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/**
 * The active page of the career plan screen: the current plan's skills, and for the selected skill
 * its level in progress, its levels (a tap opens the level's lessons) and its optional records.
 */
open class CurrentCareerPlanFragment : Fragment() {

    private val viewModel: CareerPlanViewModel by activityViewModel()
    private lateinit var binding: FragmentCurrentCareerPlanBinding
    /**
     * A field of the fragment, not of its view, so it stays true when the view is created again
     * for the same instance, and the automatic request is not repeated.
     */
    private var detailRequested = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCurrentCareerPlanBinding.inflate(inflater, container, false)
        val skills = TextRowAdapter { viewModel.onSkillSelected(it) }
        // Turns a tapped row into the level at that index of the current detail. With no detail or
        // no level at that index, nothing happens.
        val levels = TextRowAdapter { index ->
            viewModel.skillState.value.skillDetail?.levels?.getOrNull(index)?.let(viewModel::onLevelSelected)
        }
        binding.skillsList.adapter = skills
        binding.levelsList.adapter = levels
        binding.optionalRecords.setOnClickListener { viewModel.onOpenOptionalResources() }
        // Every scroll change is reported, and scrollState is applied back to the view further
        // down.
        binding.scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ -> viewModel.onScrollChanged(scrollY) }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.careerPlanState.collect { state ->
                val plan = state.currentCareerPlan
                binding.planName.text = plan?.name.orEmpty()
                // Example row: skill "Reading" at 40 shows "Reading · 40%". The selected index
                // marks one row.
                skills.submit(plan?.skills.orEmpty().map { "${it.name} · ${it.percentage}%" }, state.selectedSkillIndex)
                // The selected skill's detail is asked for once, when the plan first shows.
                if (plan != null && plan.skills.isNotEmpty() && !detailRequested) {
                    detailRequested = true
                    // coerceIn keeps a stale index inside the list; e.g. index 7 with 3 skills
                    // asks for index 2. Only this automatic request passes true as the second
                    // argument.
                    viewModel.onSkillSelected(state.selectedSkillIndex.coerceIn(0, plan.skills.size - 1), true)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.skillState.collect { state ->
                binding.loading.setVisible(state.loading)
                binding.levelInProgress.text = state.levelInProgress
                binding.levelsList.setVisible(state.showDetail)
                // Example level row "Basics (2/5)"; the list itself is visible only while
                // showDetail is true.
                levels.submit(state.skillDetail?.levels.orEmpty().map { "${it.name} (${it.completedCount}/${it.totalCount})" }, -1)
                // The optional records button shows only when the detail has at least one record.
                binding.optionalRecords.setVisible(!state.skillDetail?.records.isNullOrEmpty())
                if (state.error) {
                    // The error text takes the place of the level-in-progress line, using the
                    // generic string when there is no message. onErrorShown is called at once.
                    binding.levelInProgress.text = state.errorMessage ?: getString(R.string.REUSABLE_KEY_GENERIC_ERROR)
                    viewModel.onErrorShown()
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Each emitted offset scrolls vertically only; x stays 0.
            viewModel.scrollState.collect { binding.scrollView.scrollTo(0, it) }
        }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just the first.
        viewModel.onEnterCurrentCareerPlanScreen()
    }

    override fun onStop() {
        // The view model is told before super.onStop.
        viewModel.onStopCurrentPlanView()
        super.onStop()
    }
}

/** A list of text rows, one of them marked as selected; a tap hands the row's position to the listener. */
internal class TextRowAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<TextRowAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var rows: List<String> = emptyList()
    /**
     * -1 marks no row, since no position equals it.
     */
    private var selected = -1

    @SuppressLint("NotifyDataSetChanged")
    fun submit(rows: List<String>, selected: Int) {
        this.rows = rows
        this.selected = selected
        // Every submit replaces the whole list and rebinds all rows.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // 12dp in pixels; e.g. 36 px at density 3.0.
        val padding = (parent.resources.displayMetrics.density * 12).toInt()
        return Holder(TextView(parent.context).apply { setPadding(padding, padding, padding, padding) })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = rows[position]
        holder.text.isSelected = position == selected
        // The position is read when the row is tapped, not when it is bound.
        holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = rows.size
}
