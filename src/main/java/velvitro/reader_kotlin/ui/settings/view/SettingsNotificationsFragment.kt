/*
 * Shows a switch that mirrors whether the app's notifications are enabled, as reported by an
 * activity-scoped view model, and sends taps to the system notification settings instead of
 * changing anything here. The switch is updated from notificationsState while the view is started,
 * and the check is run again on each resume, for example after returning from system settings.
 * Back presses are intercepted to pick the navigation target.
 */
package velvitro.reader_kotlin.ui.settings.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import es.velvitro.odiloapp.databinding.SettingsNotificationsBinding
import es.velvitro.odiloapp.R
import velvitro.reader_kotlin.ui.settings.viewmodels.SettingsNotificationsViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import utils.DeviceUtils

class SettingsNotificationsFragment : BaseFragment() {

    private var rootView: View? = null
    private lateinit var binding: SettingsNotificationsBinding
    /**
     * Scoped to the activity, so the state is shared with other fragments of the same activity and
     * outlives this fragment.
     */
    private val viewModel: SettingsNotificationsViewModel by activityViewModel()
    private val backPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Return straight to the events screen when this screen was opened from there
                val backToEvents = arguments?.getBoolean("back_to_events", false) == true
                if (backToEvents) {
                    // With inclusive false, pops every destination above eventsFragment and keeps
                    // it on top.
                    findNavController().popBackStack(R.id.eventsFragment, false)
                } else {
                    findNavController().popBackStack()
                }
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered with this fragment as lifecycle owner, so the callback is removed when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SettingsNotificationsBinding.inflate(inflater, container, false)
        rootView = binding.root
        (requireActivity() as AppCompatActivity).apply {
            setSupportActionBar(binding.toolbarLayout.toolbar)
        }
        // Collection pauses when the view is stopped and ends with the view's lifecycle.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.notificationsState.collect { state -> updateSwitch(state) }
        }
        bindClickListener()
        return binding.root
    }

    private fun bindClickListener() {
        binding.switchNotifications.setOnClickListener { toggle -> onToggleClicked(toggle) }
    }

    private fun onToggleClicked(view: View) {
      openSystemNotificationSettings()
        // The click has already flipped the switch, so toggling again restores it and leaves the
        // view model as the only source of its checked state.
        binding.switchNotifications.toggle()
    }

    private fun openSystemNotificationSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
        startActivity(intent)
    }

    private fun updateSwitch(state: SettingsNotificationsViewModel.NotificationsState) {
        binding.switchNotifications.isChecked = state.areNotificationsEnabled
    }

    override fun onResume() {
        super.onResume()
        // On tablets the second argument follows portrait orientation; on other devices it is
        // always true.
        setToolbar(getString(R.string.SETTINGS_NOTIFICATIONS_SECTION_TITLE), if (DeviceUtils.isTablet(requireContext())) DeviceUtils.isPortrait(requireContext()) else true)
        viewModel.areNotificationsEnabled()
    }

    companion object {
        fun newInstance() = SettingsNotificationsFragment()
    }
}
