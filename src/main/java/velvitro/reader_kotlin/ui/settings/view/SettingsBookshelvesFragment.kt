/*
 * Shows the automatic-download settings screen: an always/never pair of checks and a Wi-Fi-only
 * switch. Taps update the checks at once, log an analytics event and pass the choice to the view
 * model. The view model's status and onlyWifi streams feed state back into the same widgets. The
 * binding is created in onCreateView before listeners, observers and descriptions are set up,
 * because all of them read it.
 */
package velvitro.reader_kotlin.ui.settings.view

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.appcompat.app.AppCompatActivity
import ep.DownloadMode
import es.velvitro.odiloapp.R
import hu.BaseFragment
import velvitro.reader_kotlin.ui.settings.viewmodels.SettingsBookshelvesViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import es.velvitro.odiloapp.databinding.FragmentSettingsBookshelvesBinding
import vw.NetworkStatus
import ww.AnalyticsTracker
import yr.isTablet

class SettingsBookshelvesFragment : BaseFragment(), View.OnClickListener {

    /**
     * Assigned in onCreateView, so reading it earlier throws.
     */
    private lateinit var binding: FragmentSettingsBookshelvesBinding
    private val bookshelvesViewModel: SettingsBookshelvesViewModel by viewModel()
    /**
     * Same view as binding.root, kept so provideView can return it.
     */
    private var rootView: View? = null
    private val analyticsTracker : AnalyticsTracker by inject()

    /**
     * Each check's description joins its title and label with a newline, so a screen reader
     * announces both for one element.
     */
    private fun updateContentDescriptions() {
        binding.checkAlwaysDownload.contentDescription =
            getString(R.string.STRING_SETTINGS_AUTOMATIC_DOWNLOAD_ALWAYS_TITLE) + "\n" +
                    getString(R.string.STRING_SETTINGS_AUTOMATIC_DOWNLOAD_ALWAYS_LABEL)

        binding.checkNeverDownload.contentDescription =
            getString(R.string.STRING_SETTINGS_AUTOMATIC_DOWNLOAD_NEVER_TITLE) + "\n" +
                    getString(R.string.SETTINGS_AUTOMATIC_DOWNLOADS_NEVER)
    }

    companion object {
        fun newInstance() = SettingsBookshelvesFragment()
    }

    /**
     * Throws if called before onCreateView has assigned rootView.
     */
    fun provideView(): View = rootView!!
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentSettingsBookshelvesBinding.inflate(inflater, container, false)
        rootView = binding.root
        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.includeToolbar.toolbar)

        setupListeners()
        observeViewModel()
        updateContentDescriptions()
        return provideView()
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on each resume because the network state feeding the header can change while
        // the fragment is paused.
        updateSectionHeader()
        bookshelvesViewModel.notifyOnResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Also runs in onResume, so on first display the header is set twice.
        updateSectionHeader()
        requestInitialFocus()
        analyticsTracker.logEvent("EVENT_DOWNLOADS_SECTION")
    }

    private fun requestInitialFocus() {
        if (requireContext().isTablet()) {
            // The runnable captures this binding, so after the delay it focuses the title of the
            // view that scheduled it.
            val currentBinding = binding
            // Move accessibility focus to the section title shortly after the layout is shown
            Handler(Looper.getMainLooper()).postDelayed({
                currentBinding.sectionTitle.requestFocus()
                currentBinding.sectionTitle.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
            }, 100)
        }
    }

    private fun setupListeners() {
        binding.wifiSwitch.setOnCheckedChangeListener { _, isChecked ->
            bookshelvesViewModel.notifyWifiSwitchChanged(isChecked)
        }
        binding.apply {
            arrayOf(
                checkNeverDownload,
                containerNeverDownload,
                checkAlwaysDownload,
                containerAlwaysDownload
            ).forEach {
                // The fragment is the single click listener for all four views, and onClick tells
                // them apart by id.
                it.setOnClickListener(this@SettingsBookshelvesFragment)
            }
        }
    }

    override fun onClick(v: View) {
        // A check and its container share a branch, so tapping the row or the box does the same
        // thing. Any other id is ignored.
        when (v.id) {
            R.id.check_always_download, R.id.container_always_download -> {
                analyticsTracker.logEvent("EVENT_DOWNLOAD_ALWAYS")
                // The checks change right away instead of waiting for the status observer, which
                // later sets the same values.
                setAutomaticDownloadChecked(true)
                bookshelvesViewModel.setAlwaysDownload() }
            R.id.check_never_download, R.id.container_never_download -> {
                analyticsTracker.logEvent("EVENT_DOWNLOAD_NEVER")
                setAutomaticDownloadChecked(false)
                bookshelvesViewModel.notifyNeverDownload() }
        }
    }

    private fun setAutomaticDownloadChecked(isAlwaysChecked: Boolean) {
        binding.apply {
            // Keeps the two checks mutually exclusive: true checks "always" and clears "never",
            // false does the reverse.
            checkAlwaysDownload.isChecked = isAlwaysChecked
            checkNeverDownload.isChecked = !isAlwaysChecked
        }
    }

    private fun observeViewModel() {
        bookshelvesViewModel.status.observe(viewLifecycleOwner) { status ->
            when (status) {
                // Any other DownloadMode leaves both checks as they are.
                DownloadMode.ALWAYS -> setAutomaticDownloadChecked(true)
                DownloadMode.NEVER -> setAutomaticDownloadChecked(false)
                else -> {}
            }
        }

        // Null results from contentIfNotHandled are skipped, so no event is logged and the switch
        // is left unchanged.
        bookshelvesViewModel.onlyWifi.observe(viewLifecycleOwner) { onlyWifiEvent ->
            onlyWifiEvent.contentIfNotHandled()?.let { onlyWifi ->
                analyticsTracker.logEvent(
                    if(onlyWifi) "EVENT_DOWNLOAD_WITH_WIFI"
                    else "EVENT_DOWNLOAD_WITHOUT_WIFI"
                )
                binding.wifiSwitch.apply {
                    isChecked = onlyWifi
                    contentDescription = getString(
                        if (onlyWifi) R.string.ACCESSIBILITY_SETTING_SELECTED
                        else R.string.ACCESSIBILITY_SETTING_NOT_SELECTED
                    )
                }
            }
        }
    }

    private fun updateSectionHeader() {
        // The flag is false only when the device is on Wi-Fi but not connected. For example, off
        // Wi-Fi gives true, and on Wi-Fi while connected also gives true.
        showToolbarTitle(
            getString(R.string.SETTINGS_AUTOMATIC_DOWNLOADS_TITLE),
            !NetworkStatus.isWifi(requireContext()) || NetworkStatus.isConnected(requireContext())
        )
    }

}
