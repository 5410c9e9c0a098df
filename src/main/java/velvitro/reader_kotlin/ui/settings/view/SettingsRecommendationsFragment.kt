/*
 * Shows one switch that turns recommendations on or off and keeps it in step with the view model.
 * When the view is created, the fragment asks the view model for the current value. Once
 * recommendationsChecked delivers that value, the switch is set. Only later toggles are treated as
 * user changes: they are tracked in analytics and passed back through notifyShowRecommendations. A
 * separate UI state flow drives a loading view, and the switch's accessibility description follows
 * both live data values.
 */
package velvitro.reader_kotlin.ui.settings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import es.velvitro.odiloapp.R
import hu.BaseFragment
import velvitro.reader_kotlin.ui.settings.viewmodels.SettingsRecommendationsViewModel
import velvitro.reader_kotlin.ui.settings.viewmodels.SettingsRecommendationsViewModel.UiState
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import es.velvitro.odiloapp.databinding.FragmentSettingsRecommendationsBinding
import vw.isPortrait
import vw.isTablet
import ww.Analytics

class SettingsRecommendationsFragment : BaseFragment() {

    companion object {
        fun newInstance() = SettingsRecommendationsFragment()
    }

    private val viewModel: SettingsRecommendationsViewModel by viewModel()

    private var rootView: View? = null
    private lateinit var binding: FragmentSettingsRecommendationsBinding

    // Stays true until the stored setting has been shown, so switch changes made while restoring it are ignored.
    private var listenToChecks = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSettingsRecommendationsBinding.inflate(inflater, container, false)
        rootView = binding.root

        observeViewModel()
        bindCheckListener()

        // launchWhenStarted suspends collection of viewState while the view lifecycle is below
        // started, so updateUI only runs while the view is visible.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.viewState.collect {
                updateUI(it)
            }
        }

        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.appBar.toolbar)
        return rootView
    }


    override fun onResume() {
        super.onResume()

        // Tablets show the toolbar only in portrait, and every other device always shows it.
        val toolbarShow = if (requireContext().isTablet())
            requireContext().isPortrait()
        else
            true

        setupToolbar(getString(R.string.RECOMMENDATIONS), toolbarShow)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reset before the request, so the switch update caused by the next value from
        // recommendationsChecked is not taken as a user toggle.
        listenToChecks = true
        viewModel.requestShowRecommendations()
        val analytics: Analytics by inject()
        analytics.trackEvent("EVENT_RECOMMENDATIONS_SECTION")
    }

    private fun bindCheckListener() {
        binding.recommendationsSwitch.setOnCheckedChangeListener { button, checked ->
            onCheckChanged(button, checked)
        }
    }

    private fun onCheckChanged(button: CompoundButton, checked: Boolean) {
        // Acts only once listenToChecks is false, that is, after a value from
        // recommendationsChecked has been applied to the switch.
        if (!listenToChecks) {
            val analytics: Analytics by inject()
            analytics.trackEvent(if (checked) "EVENT_RECOMMENDATIONS_ON" else "EVENT_RECOMMENDATIONS_OFF")
            viewModel.notifyShowRecommendations(checked)
        }
    }

    private fun observeViewModel() {
        viewModel.recommendationsChecked.observe(viewLifecycleOwner) {
            // Setting isChecked fires the check listener at once, and the flag is cleared only
            // afterwards in the same posted block, so that programmatic change is ignored.
            postToMain {
                binding.recommendationsSwitch.isChecked = it
                updateCheckboxDescription(it)
                listenToChecks = false
            }
        }

        // Updates only the description here and leaves the switch state untouched.
        viewModel.showRecommendations.observe(viewLifecycleOwner) { enabled ->
            updateCheckboxDescription(enabled)
        }
    }

    private fun updateUI(uiState: UiState) {
        // Only Loading shows the loading view, while Loaded and Idle both hide it.
        when (uiState) {
            is UiState.Loading -> binding.loadingView.visibility = View.VISIBLE
            is UiState.Loaded -> binding.loadingView.visibility = View.GONE
            UiState.Idle -> binding.loadingView.visibility = View.GONE
        }
    }

    private fun updateCheckboxDescription(checked: Boolean) {
        val state = if (checked) getString(R.string.ACCESSIBILITY_ACTIVE) else getString(R.string.ACCESSIBILITY_INACTIVE)
        // Reads as the checkbox title followed by the active or inactive word, for example the
        // title plus the inactive string when checked is false.
        binding.recommendationsCheckbox.contentDescription = "${getString(R.string.RECOMMENDATIONS_CHECKBOX_TITLE)} $state"
    }
}
