/*
 * Carries out each RecordDetailViewModel.NavigationState emission for the record detail fragment.
 * handleNavigation logs the request, then maps the navigation subtype to a nav-graph destination,
 * a fragment shown through RecordDetailFragment.showFragment, a helper call or a
 * NavigationViewModel request. Several branches read recordDetailState and cast it to
 * RecordDetailState, so that state must already be of that type when they run or the cast throws.
 * Every path, including the empty else, ends with onNavigationDone on the view model.
 */
package velvitro.reader_kotlin.ui.record

import android.os.Bundle
import androidx.navigation.fragment.findNavController
import es.velvitro.odiloapp.R
import kotlinx.coroutines.flow.FlowCollector
import velvitro.reader.main.view.intents.OpenExternalBrowserIntent
import velvitro.reader_kotlin.ui.commons.viewmodel.NavigationViewModel
import timber.log.Timber

internal class NavigationCollector(
    private val fragment: RecordDetailFragment
) : FlowCollector<RecordDetailViewModel.NavigationState> {
    override suspend fun emit(value: RecordDetailViewModel.NavigationState) {
        handleNavigation(value)
    }

    private suspend fun handleNavigation(state: RecordDetailViewModel.NavigationState) {
        Timber.d("RecordDetailFragment navigation ${state.navigation}")
        when (val type = state.navigation) {
            is RecordDetailViewModel.NavigationType.Bookshelf -> {
                // When a record to download is attached, its free download is started with the
                // rhid before Back is requested; with none, only Back is requested.
                type.recordToDownload?.let { record ->
                    fragment.downloadViewModel.downloadFree(record, type.rhid)
                }
                fragment.navigationViewModel.navigationRequest(NavigationViewModel.Request.Back)
            }
            is RecordDetailViewModel.NavigationType.Holds -> fragment.navigationViewModel.navigationRequest(NavigationViewModel.Request.Close)
            is RecordDetailViewModel.NavigationType.AddReview -> RecordDetailFragment.showFragment(
                fragment, ReviewFormFragment(), "AddReview", fragment.getString(R.string.COMMENTS_ADD_COMMENT_TITLE)
            )
            is RecordDetailViewModel.NavigationType.ReviewList -> {
                // The index from the request is passed on as the reviews destination's argument.
                fragment.findNavController().navigate(RecordDetailFragmentDirections.toReviews(type.index))
            }
            is RecordDetailViewModel.NavigationType.LearningExperience -> fragment.findNavController().navigate(
                RecordDetailFragmentDirections.toWebView(type.id, type.title, type.url, true, false)
            )
            is RecordDetailViewModel.NavigationType.ReportIssue -> RecordDetailFragment.reportIssue(fragment, type.id)
            is RecordDetailViewModel.NavigationType.Share -> {
                type.run {
                    // Title and author come from the current record detail state, the URL from the
                    // Share payload; the cast throws if that state is any other type.
                    val recordDetailState = fragment.viewModel.recordDetailState.value as RecordDetailViewModel.RecordDetailState
                    RecordDetailFragment.shareRecord(
                        fragment, url, recordDetailState.title, recordDetailState.author, fragment.getString(R.string.app_name_branding)
                    )
                }
            }
            RecordDetailViewModel.NavigationType.ShowUserLists -> RecordDetailFragment.showUserLists(fragment)
            // Calendar2 and DatesList use the same tag and record title and differ only in the
            // DatesView type passed.
            RecordDetailViewModel.NavigationType.Calendar2 -> {
                val title = (fragment.viewModel.recordDetailState.value as RecordDetailViewModel.RecordDetailState).title
                RecordDetailFragment.showFragment(
                    fragment, DatesView.fromType(DatesView.Type.CALENDAR), "DatesList", title
                )
            }
            RecordDetailViewModel.NavigationType.DatesList -> {
                val title = (fragment.viewModel.recordDetailState.value as RecordDetailViewModel.RecordDetailState).title
                RecordDetailFragment.showFragment(
                    fragment, DatesView.fromType(DatesView.Type.LIST), "DatesList", title
                )
            }
            is RecordDetailViewModel.NavigationType.ExternalUrl -> {
                OpenExternalBrowserIntent(type.url).openInBrowser()
            }
            is RecordDetailViewModel.NavigationType.InternalUrl -> {
                type.run {
                    // The fourth argument is true only when isCheckRefererHeader and the bouncer
                    // boolean resource are both true; for example, true with a false resource
                    // gives false.
                    fragment.findNavController().navigate(
                        RecordDetailFragmentDirections.toWebView(
                            recordId, title, url, isCheckRefererHeader && fragment.resources.getBoolean(R.bool.bouncer), isExperience
                        )
                    )
                }
            }
            is RecordDetailViewModel.NavigationType.Record2 -> fragment.findNavController()
                .navigate(RecordDetailFragmentDirections.toRecord(type.recordId, type.rhid))
            RecordDetailViewModel.NavigationType.FascicleList -> RecordDetailFragment.showFragment(
                fragment, FasciclesFragment(), "Fascicles", fragment.getString(R.string.PHYSICAL_FASCICLES_TABLE_TITLE)
            )
            RecordDetailViewModel.NavigationType.PhysicalItemList -> RecordDetailFragment.showFragment(
                fragment, PhysicalItemsFragment(), "AllPhysical", fragment.getString(R.string.PHYSICAL_TABLE_TITLE)
            )
            RecordDetailViewModel.NavigationType.DescendantsList -> RecordDetailFragment.showFragment(
                fragment, DescendantsFragment(), "Descendants", fragment.getString(R.string.PHYSICAL_LOWER_LEVEL_TITLE)
            )
            is RecordDetailViewModel.NavigationType.Search -> {
                // The search is encoded with SearchUtils.encode before it becomes the search
                // destination's argument.
                fragment.findNavController().navigate(
                    RecordDetailFragmentDirections.toSearch(SearchUtils.encode(type.search))
                )
            }
            is RecordDetailViewModel.NavigationType.RssList -> {
                // Tablets navigate to the RSS list destination; other devices call show on a new
                // RSSListFragment with the parent fragment manager and the tag rssList.
                if (DeviceUtils.isTablet()) {
                    fragment.findNavController().navigate(RecordDetailFragmentDirections.toRssList())
                } else {
                    RSSListFragment().show(fragment.parentFragmentManager, "rssList")
                }
            }
            is RecordDetailViewModel.NavigationType.ImageGallery -> {
                // The URL list becomes an array for the nav argument, alongside the index to open
                // at.
                fragment.findNavController().navigate(
                    RecordDetailFragmentDirections.toGallery(type.urls.toTypedArray(), type.index)
                )
            }
            is RecordDetailViewModel.NavigationType.OpenLoan -> {
                OpenLoanHelper.open(fragment.requireRecordContext(), type.loanRecord, type.isForceNubeplayer)
            }
            RecordDetailViewModel.NavigationType.OpenExperiences -> {
                // The global action gets a bundle whose navigateToBookClub flag is set to true.
                val args = Bundle().apply { putBoolean("navigateToBookClub", true) }
                fragment.findNavController().navigate(R.id.action_global_to_moreFragment, args)
            }
            else -> {}
        }
        // Runs after every branch, so each emission is acknowledged once its navigation has been
        // started.
        fragment.viewModel.onNavigationDone()
    }
}
