/*
 * Lets the user pick a learning profile during onboarding. onCreateView inflates the layout and
 * sets up the toolbar, onViewCreated wires the list and watches the view model's state, and
 * onStart asks the view model to initialise. Each state update refreshes the list when it has
 * items and, once a profile is selected, navigates home and reports onboarding as done.
 */
package velvitro.reader_kotlin.ui.onboarding.view

import adapters.LearningProfileAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import es.velvitro.odiloapp.databinding.LearningProfileBinding
import es.velvitro.odiloapp.R
import kotlinx.coroutines.launch
import velvitro.reader_kotlin.ui.onboarding.viewmodel.LearningProfileViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import utils.AppUtils

class LearningProfileFragment : BaseFragment() {
    private val viewModel: LearningProfileViewModel by viewModel()

    private val adapter = LearningProfileAdapter()

    /**
     * Assigned in onCreateView; reading it before then throws.
     */
    private lateinit var binding: LearningProfileBinding

    override fun onStart() {
        // Runs on every start, not once, and before the superclass's onStart.
        viewModel.init()
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.adapter = adapter
        lifecycleScope.launch {
            // Collection is tied to the view lifecycle, so it stops when the view stops and
            // restarts, receiving the state again, when it starts.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { uiState ->
                    if (uiState.items.isNotEmpty()) {
                        // An empty item list is skipped, so the adapter keeps its previous items.
                        adapter.setItems(uiState.items)
                    }
                    // Once a profile has been chosen, leave onboarding
                    if (uiState.selectedProfile != null) {
                        // The alternative route passes the profile plus false; the other passes
                        // only the profile.
                        if (AppUtils.useAlternativeNavigation()) {
                            findNavController().navigate(
                                LearningProfileFragmentDirections.actionToAlternativeHome(uiState.selectedProfile, false)
                            )
                        } else {
                            findNavController().navigate(
                                LearningProfileFragmentDirections.actionToHome(uiState.selectedProfile)
                            )
                        }
                        // Called only after navigation has been requested.
                        viewModel.onboardingDone()
                    }
                }
            }
        }
        // Clicked items go straight to the view model's itemClick.
        adapter.setOnItemClickListener(viewModel::itemClick)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = LearningProfileBinding.inflate(inflater, container, false)
        val activity = requireActivity() as AppCompatActivity
        activity.setSupportActionBar(binding.appBar.toolbar)
        val title = getString(R.string.LEARNING_PROFILE_TITLE)
        // The toolbar is made the support action bar first; the flag passed is the inverse of
        // useAlternativeNavigation.
        setupToolbar(title, !AppUtils.useAlternativeNavigation())
        return binding.root
    }

    companion object
}
