/*
 * Receives the loaded publication and its stream info, clears the loading flags, picks the locator
 * to resume at and publishes both as the publication state, then asks the view model to load the
 * loan's annotations. For fixed layout or PDF the last position is used; otherwise a page lookup
 * runs when both a requested page and the book's pdfPage exist, else the saved progression
 * decides.
 */
package velvitro.reader_kotlin.ui.reader

import androidx.lifecycle.viewModelScope
import extensions.positionLocators
import loan.LoanRecord
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Publication
import timber.log.Timber

class PublicationCollector(
    private val viewModel: ReaderViewModel,
    private val isFixedOrPDF: Boolean,
    private val page: Int?,
    private val loanRecord: LoanRecord,
    private val pdfIndex: Int,
    private val progression: Float

) : FlowCollector<Pair<Publication?, GetPublicationUseCase.StreamInfo>> {

    override suspend fun emit(pair: Pair<Publication?, GetPublicationUseCase.StreamInfo>) {
        val (publication, streamInfo) = pair
        viewModel.loading = false
        viewModel.viewModelScope.launch {
            // This runs in a separate coroutine, so emit does not wait the 1.5 seconds before
            // continuing.
            delay(1500)
            viewModel.isLoadingStreaming = false
        }
        viewModel._readerState.update { it.copy(loading = false) }
        viewModel.currentStreamInfo = streamInfo

        val locatorList = publication?.positionLocators() ?: emptyList()

        val newLocator = if (isFixedOrPDF) {
            locatorList.lastOrNull()
        } else {
            val pdfPage = loanRecord.bookInfo?.pdfPage
            if (page != null && pdfPage != null) {
                viewModel.getLocatorFromPage(pdfPage, locatorList, page)
            } else {
                // Example: with progression 0.4 and positions at 0.0, 0.35 and 0.42, the 0.42
                // position is chosen; if none reach 0.4, the last is used.
                locatorList
                    .firstOrNull { (it.locations.progression ?: 0.0) >= progression }
                    ?: locatorList.lastOrNull()
            }
        }

        Timber.d("getPublication new locator pdf index: $pdfIndex")
        Timber.d("getPublication new locator pdf value: $newLocator")

        viewModel._publicationState.value = ReaderViewModel.HighlightSelection(
            publication = publication,
            locator = newLocator
        )
        viewModel.getAnnotations(loanRecord.id)
    }

}
