/*
 * Shows a book club screen: a list of records plus section buttons whose labels, visibility and
 * tablet layout follow the book club state held by the view model. onCreateView inflates the
 * layout and wires the clicks, then onViewCreated starts observing the view model, attaches the
 * list and requests both configurations, and each resume requests the book club again. Each
 * uiState emission redraws the loading message, the toolbar title, the buttons and, when records
 * exist, the list. Clicks only forward a section choice or the book club opening to the view
 * model, and external URL events open a link dialog.
 */
package velvitro.reader_kotlin.ui.bookclub.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import common.updateMessage
import es.velvitro.odiloapp.databinding.BookClubBinding
import dialogs.ExternalLinkDialog
import es.velvitro.odiloapp.R
import kotlinx.coroutines.launch
import velvitro.reader_kotlin.ui.bookclub.viewmodels.BookClubViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import records.RecordAdapter
import utils.dp
import utils.isTablet
import viewutils.hide

class BookClubFragment : BaseFragment() {

    /**
     * Set only from onCreateView until onDestroyView; getBinding throws outside that span, so
     * nothing may touch the view after it is destroyed.
     */
    private var binding: BookClubBinding? = null
    /**
     * Kept across view recreation because onDestroyView clears only the binding, so setupRecycler
     * reuses the same adapter; its item click passes the tapped record to viewModel.launchContent.
     */
    private var adapter: RecordAdapter? = null
    private val viewModel: BookClubViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel()
        setupRecycler()
        viewModel.getConfiguration()
        viewModel.getBookClubConfiguration()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        binding = BookClubBinding.inflate(inflater, container, false)

        getBinding().sections.createExperience.setOnClickListener(this::onCreateExperienceClick)
        getBinding().sections.goToGrades.setOnClickListener(this::onGradesClick)
        getBinding().sections.goToCertificates.setOnClickListener(this::onCertificatesClick)
        getBinding().sections.goToBookClub.setOnClickListener(this::onBookClubClick)

        (requireActivity() as AppCompatActivity).setSupportActionBar(getBinding().toolbar.toolbar)

        return getBinding().root
    }

    override fun onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen reloads the book club rather than
        // only loading it on first creation.
        viewModel.getBookClub()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the destroyed view hierarchy; any later getBinding call fails with a
        // NullPointerException until a new view is inflated.
        binding = null
    }

    private fun showError() {
        getBinding().loadingView.hide()
        showErrorMessage(R.string.REUSABLE_KEY_GENERIC_ERROR)
    }

    private fun setupRecycler() {
        getBinding().recordList.recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Builds the adapter only on first use, so a recreated view attaches the existing adapter
        // with its current items.
        adapter ?: run {
            adapter = RecordAdapter { viewModel.launchContent(it) }
        }

        getBinding().recordList.recyclerView.adapter = adapter
    }

    private fun observeViewModel() {
        // The collector runs under the view's lifecycleScope, so it ends with the view and each
        // recreated view starts a single new one.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState.collect { uiState ->

                if (uiState.hasError) {
                    showError()
                    viewModel.onErrorShown()
                }

                getBinding().loadingView.updateMessage(uiState.message)

                renderBookClub(uiState.bookClub)

                // An empty record list leaves the adapter's current items in place rather than
                // clearing them.
                if (uiState.records.isNotEmpty()) {
                    adapter?.setItems(uiState.records)
                }
            }
        }

        viewModel.openExternalUrlEvent.observe(viewLifecycleOwner) { event ->
            event.content?.let { content ->
                val (url, name) = content
                ExternalLinkDialog(requireActivity() as AppCompatActivity,
                    name.ifEmpty { getString(R.string.REUSABLE_KEY_LEARNING_EXPERIENCES) },
                    url, null, false).show()
            }
        }
    }

    private fun renderBookClub(bookClub: BookClubViewModel.BookClub) {
        // The name drives the title and both labels; for a name "Readers" the toolbar shows
        // "Readers" and the labels read the go-to and create strings followed by " Readers".
        val bookClubName = bookClub.name.ifEmpty { getString(R.string.REUSABLE_KEY_LEARNING_EXPERIENCES) }
        setToolbarTitle(bookClubName)
        getBinding().sections.goToBookClubText.text = "${getString(R.string.REUSABLE_KEY_GO_TO)} $bookClubName"
        getBinding().sections.createExperienceText.text = "${getString(R.string.REUSABLE_KEY_CREATE)} $bookClubName"

        // The placeholders are nullable bindings, so they exist only in some layout variants; when
        // inactive they turn INVISIBLE and keep their space, while the two hidden buttons turn
        // GONE.
        if (bookClub.isActive) {
            getBinding().sections.goToBookClub.visibility = View.VISIBLE
            getBinding().sections.createExperience.visibility = View.VISIBLE
            getBinding().sections.placeholderStart?.visibility = View.GONE
            getBinding().sections.placeholderEnd?.visibility = View.GONE
            if (isTablet()) {
                // Stretch the grades button to the height of the create button beside it
                val goToGradesLayoutParams = (getBinding().sections.goToGrades.layoutParams as ConstraintLayout.LayoutParams)
                goToGradesLayoutParams.topToTop = getBinding().sections.createExperience.id
                goToGradesLayoutParams.bottomToBottom = getBinding().sections.createExperience.id
                // A height of 0 is match-constraint in ConstraintLayout, so the button fills the
                // span between the top and bottom constraints set above.
                goToGradesLayoutParams.height = 0
                goToGradesLayoutParams.marginStart = dp(8)
                goToGradesLayoutParams.topMargin = 0
                getBinding().sections.goToGrades.layoutParams = goToGradesLayoutParams
            }
        } else {
            getBinding().sections.goToBookClub.visibility = View.GONE
            getBinding().sections.createExperience.visibility = View.GONE
            getBinding().sections.placeholderStart?.apply {
                visibility = View.INVISIBLE
            }
            getBinding().sections.placeholderEnd?.apply {
                visibility = View.INVISIBLE
            }
            if (isTablet()) {
                // Anchor the grades button to the top of the parent with its own height
                val goToGradesLayoutParams = (getBinding().sections.goToGrades.layoutParams as ConstraintLayout.LayoutParams)
                goToGradesLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                // Removes the bottom constraint set by the active branch, so the button does not
                // stay stretched when the state changes from active to inactive.
                goToGradesLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                goToGradesLayoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                goToGradesLayoutParams.marginStart = dp(16)
                goToGradesLayoutParams.topMargin = dp(16)
                getBinding().sections.goToGrades.layoutParams = goToGradesLayoutParams
            }
        }
    }

    /**
     * Throws a NullPointerException when called before onCreateView or after onDestroyView.
     */
    private fun getBinding(): BookClubBinding {
        return binding!!
    }

    private fun onCreateExperienceClick(view: View?) {
        viewModel.openSection(BookClubViewModel.Section.CREATE_EXPERIENCE)
    }

    private fun onGradesClick(view: View) {
        viewModel.openSection(BookClubViewModel.Section.GRADES)
    }

    private fun onCertificatesClick(view: View) {
        viewModel.openSection(BookClubViewModel.Section.CERTIFICATES)
    }

    private fun onBookClubClick(view: View) {
        viewModel.openBookClub()
    }
}
