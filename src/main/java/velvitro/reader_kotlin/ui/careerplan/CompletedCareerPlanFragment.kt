/*
 * Shows the completed plans from the activity-scoped CareerPlanViewModel as a read-only text list,
 * resubmitted whole on each emission with no row selected. Each row is the plan name followed by
 * one bulleted line per skill; e.g. plan "A" with skills "x" and "y" gives "A\n· x\n· y".
 */
package velvitro.reader_kotlin.ui.careerplan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import es.velvitro.odiloapp.databinding.FragmentCompletedCareerPlanBinding
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/** The completed page of the career plan screen: the plans the patron has finished, with their skills. */
class CompletedCareerPlanFragment : Fragment() {

    private val viewModel: CareerPlanViewModel by activityViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentCompletedCareerPlanBinding.inflate(inflater, container, false)
        // Taps on completed plans do nothing.
        val plans = TextRowAdapter {}
        binding.plansList.adapter = plans
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.careerPlanState.collect { state ->
                plans.submit(state.completedCareerPlans.map { plan ->
                    plan.name + plan.skills.joinToString("") { "\n· " + it.name }
                }, -1)
            }
        }
        return binding.root
    }
}
