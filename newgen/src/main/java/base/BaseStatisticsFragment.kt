/*
 * Subclasses supply the binding and the view model. This class keeps the last loaded statistics
 * for sharing, and turns clicks on the option views into a media-type filter plus a page switch.
 * onStatisticsLoaded must run before shareStatistics for the shared text to cover the data; before
 * that, the list is empty.
 */
package base

import android.content.Intent
import android.os.Bundle
import es.velvitro.odiloapp.R
import es.velvitro.odiloapp.databinding.FragmentStatisticsBinding
import extensions.gone
import mr.setVisible
import statistics.Statistics
import statistics.StatisticsType
import velvitro.reader_kotlin.ui.statistics.viewmodels.StatisticsViewModel
import adapter.StatisticsText

/**
 * The statistics screen's menu and options: the option button opens and closes the options, an
 * option shows all media (the first) or one medium (e-books, audio, video, courses), and sharing
 * sends the lines of the page shown.
 */
abstract class BaseStatisticsFragment : BaseFragment() {

    private var statistics: List<Statistics> = emptyList()

    abstract fun provideBinding(): FragmentStatisticsBinding

    abstract fun provideViewModel(): StatisticsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opts the screen into the options menu so that its items appear in the toolbar.
        setHasOptionsMenu(true)
    }

    fun onStatisticsLoaded(data: List<Statistics>) {
        statistics = data
        provideBinding().emptyLayout.root.gone()
    }

    fun onStatisticsOptionSelected(viewId: Int, tab: Int) {
        val binding = provideBinding()
        val options = binding.optionsLayout
        if (viewId == binding.optionButton.id) {
            // The option button only toggles the panel's visibility and changes nothing else.
            options.root.setVisible(options.root.visibility != android.view.View.VISIBLE)
            return
        }
        // Any id other than the four media options gives a null type; the first option (all media)
        // lands here.
        val type = when (viewId) {
            options.secondOption.id -> StatisticsType.EBOOK
            options.thirdOption.id -> StatisticsType.AUDIO
            options.fourthOption.id -> StatisticsType.VIDEO
            options.fifthOption.id -> StatisticsType.SCORM
            else -> null
        }
        options.root.gone()
        provideViewModel().selectType(type)
        // There is no smooth scroll, so the page jumps straight to the chosen tab.
        binding.viewPager.setCurrentItem(tab, false)
    }

    fun shareStatistics(tab: Int) {
        val text = StatisticsText.lines(requireContext(), statistics, tab).joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(intent, getString(R.string.SHARE)))
    }
}
