/*
 * Shows the challenges screen, with a skeleton placeholder while the view model's challenge state
 * is loading, then an active-challenge fragment and, when history exists, a history fragment in
 * their containers. onCreateView must run first, because it creates the binding and skeleton that
 * the collector started in onViewCreated reads. Both the loaded state and the active fragment's
 * panel listener feed updatePanelLayout, which repositions the active panel.
 */
package velvitro.reader_kotlin.ui.challenges.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.faltenreich.skeletonlayout.c
import es.velvitro.odiloapp.R
import gk.FragmentChallengesTabletBinding
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import l7.Skeleton
import mp.DeviceUtils
import mr.setVisible
import velvitro.reader_kotlin.ui.challenges.viewmodels.ChallengesMainViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import rr.BaseFragment
import zu.dp

class ChallengesTabletFragment : BaseFragment() {

    private val mainViewModel: ChallengesMainViewModel by viewModel()
    /**
     * Valid only after onCreateView; read by StateCollector and updatePanelLayout.
     */
    private lateinit var binding: FragmentChallengesTabletBinding

    /**
     * Set in onCreateView; the collector's safe calls skip showing or hiding while it is null.
     */
    private var skeleton: Skeleton? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collection is tied to the view's lifecycle scope, so it stops when the view is
        // destroyed; it relies on the binding already created in onCreateView.
        viewLifecycleOwner.lifecycleScope.launch {
            mainViewModel.challengeState.collect(StateCollector(this@ChallengesTabletFragment))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentChallengesTabletBinding.inflate(inflater, container, false)
        val activity = this.activity as AppCompatActivity
        activity.setSupportActionBar(binding.appBar.toolbar)
        // The second argument is true only on devices that DeviceUtils does not report as tablets.
        setToolbarTitle(getString(R.string.CHALLENGES_SECTION_TITLE), !DeviceUtils.isTablet())

        skeleton = binding.loadingSkeleton.skeletonLayout.c(requireContext().dp(16))

        return binding.root
    }

    /**
     * Holds the fragment to reach its private binding, skeleton and updatePanelLayout; each
     * emission redraws either the loading view or the loaded view.
     */
    private class StateCollector(private val fragment: ChallengesTabletFragment): FlowCollector<ChallengesMainViewModel.State> {
        override suspend fun emit(value: ChallengesMainViewModel.State) {
            if(value.isLoading()) {
                fragment.skeleton?.showSkeleton()
                fragment.binding.loadingSkeleton.skeletonLayout.setVisible(true)
            } else {
                fragment.skeleton?.hideSkeleton()
                fragment.binding.loadingSkeleton.skeletonLayout.setVisible(false)
                // Every non-loading emission places a freshly built ChallengesActiveFragment in
                // fragment_active, so repeated emissions replace it with a new instance each time.
                fragment.l0().beginTransaction()
                    .b(
                        R.id.fragment_active,
                        ChallengesActiveFragment
                            .newInstance(value.id, value.title, value.subtitle, value.imageUrl)
                            .apply { setPanelListener { fragment.updatePanelLayout(it) } }
                    )
                    .k()
                // Applied at once from the state, and again whenever the active fragment reports
                // through its panel listener.
                fragment.updatePanelLayout(value.isActive)
                // A null or empty history leaves the history views as they were, because nothing
                // here hides them.
                value.history?.let { if (it.isNotEmpty()) {
                    fragment.binding.fragmentHistory.setVisible(true)
                    fragment.binding.titleHistory.setVisible(true)
                    fragment.l0().beginTransaction()
                        .b(R.id.fragment_history, ChallengesHistoryFragment.newInstance(it))
                        .j()
                }}
            }
        }
    }

    /**
     * For example, isActive true sets params.l to PARENT_ID and hides titleActive, while false
     * sets it to UNSET and shows the title.
     */
    private fun updatePanelLayout(isActive: Boolean) = with(binding) {
        val params = activePanel.layoutParams as ConstraintLayout.LayoutParams
        params.l = if(!isActive) ConstraintLayout.LayoutParams.UNSET else ConstraintLayout.LayoutParams.PARENT_ID
        // The params are assigned back so the view picks up the changed constraint.
        activePanel.layoutParams = params
        titleActive.setVisible(!isActive)
    }
}
