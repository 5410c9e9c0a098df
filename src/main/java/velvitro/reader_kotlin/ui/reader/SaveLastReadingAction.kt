/*
 * Saves the reading position by passing the locations, loan, current position, the publication's
 * reading-order hrefs and the view model's progression to the save use case, collecting its flow
 * only to run it.
 */
package velvitro.reader_kotlin.ui.reader

import loan.LoanRecord
import timber.log.Timber
import reading.Locations

suspend fun saveLastReadingAction(
    locations: Locations,
    loanRecord: LoanRecord,
    viewModel: ReaderViewModel,
    nextHref: String?
) {
    Timber.d("LocatorUpdate saveLastReading: $locations")
    val currentEpub = viewModel.getCurrentPosition()
    val pub = (viewModel.publicationState.value as ReaderViewModel.HighlightSelection).publication
    val baseUrls = if (pub != null) pub.readingOrder.map { it.href } else emptyList()

    viewModel.saveLastReadingUseCase.execute(
        locations,
        loanRecord,
        currentEpub,
        baseUrls,
        nextHref,
        viewModel.progression
    ).collect(NoOpCollector)
}
