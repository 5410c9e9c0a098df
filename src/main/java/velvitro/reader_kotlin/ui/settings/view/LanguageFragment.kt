/*
 * Shows the language codes from a string array resource as a list and lets the user switch the app
 * language. Picking an entry opens a confirmation dialog; on confirm, the choice goes to
 * LanguageViewModel and to the hosting BaseAppCompatActivity, and the app restarts at
 * MainActivity. LanguageViewModel's UI state, collected while the view is started, marks the
 * current language in the adapter. The back button reports to the activity-scoped
 * SettingsViewModel.
 */
package velvitro.reader_kotlin.ui.settings.view

import adapters.LanguageAdapter
import analytics.Analytics
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DefaultItemAnimator
import es.velvitro.odiloapp.databinding.LanguageBinding
import dialogs.showDialogActions
import es.velvitro.odiloapp.R
import kotlinx.coroutines.launch
import velvitro.reader_kotlin.ui.commons.views.BaseAppCompatActivity
import velvitro.reader_kotlin.ui.commons.views.BaseFragment
import velvitro.reader_kotlin.ui.main.MainActivity
import velvitro.reader_kotlin.ui.settings.viewmodels.LanguageViewModel
import velvitro.reader_kotlin.ui.settings.viewmodels.SettingsViewModel
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import utils.isTablet
import widgets.AppLinearLayoutManager

/**
 * A simple [Fragment] subclass.
 */
class LanguageFragment : BaseFragment() {

    private lateinit var languageAdapter: LanguageAdapter
    private var languageChanged = false
    private var _binding: LanguageBinding? = null
    private val languageViewModel: LanguageViewModel by viewModel()
    private val settingsViewModel: SettingsViewModel by activityViewModel()
    /**
     * Throws if read before onCreateView assigns _binding.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LanguageBinding.inflate(inflater, container, false)

        // The toolbar is only present in some layout variants
        binding.toolbarInclude?.run {
            (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        }

        // The rows follow the order of this resource array.
        val languagesList = resources.getStringArray(R.array.settings_language_array_code).toList()
        // The selected value goes to the view model before the activity applies it. NEW_TASK
        // together with CLEAR_TASK removes the existing task's activities, so MainActivity starts
        // alone in the new language, and finish() also closes the current activity.
        languageAdapter = LanguageAdapter(languagesList, onItemLanguageSelected = {
            requireContext().showDialogActions(
                true,
                title = R.string.ALERT_TITLE_ATTENTION,
                description = R.string.SETTINGS_CHANGE_LANGUAGE_ALERT,
                negativeButton = R.string.REUSABLE_KEY_CANCEL,
                onPositiveClick = {
                    languageViewModel.onLanguageSelected(it)
                    (requireActivity() as BaseAppCompatActivity).setAppLanguage(it)
                    languageChanged = true

                    val intent = Intent(requireContext(), MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    requireActivity().finish()
                }
            )
        })

        binding.recyclerView.adapter = languageAdapter
        binding.recyclerView.layoutManager = AppLinearLayoutManager(requireContext())
        binding.recyclerView.itemAnimator = DefaultItemAnimator()

        // The back button exists only in some layout variants, so a missing one is skipped.
        binding.backButton?.setOnClickListener {
            settingsViewModel.onLanguageSettingsBackButtonPressed()
        }
        // On tablets this fragment leaves the toolbar title unchanged.
        if (!isTablet()) {
            val title = getString(R.string.SETTINGS_LANGUAGE)
            setToolbarTitle(title)
        }
        // Tracked every time the view is created, so recreating the view logs the event again.
        val eventTracker = get<Analytics>()
        eventTracker.trackEvent("EVENT_LANGUAGE_SECTION")
        observeViewModel()
        return binding.root
    }

    private fun observeViewModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts on the next start,
            // so the latest state is applied again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // An empty language means no value yet, so the adapter's selection is left
                // unchanged.
                languageViewModel.uiState.collect { state ->
                    if (state.language != "")
                        this@LanguageFragment.languageAdapter.selectLanguage(state.language)
                }
            }
        }
    }

    companion object
}
