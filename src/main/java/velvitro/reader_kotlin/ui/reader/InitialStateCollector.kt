/*
 * Seeds the reader view model from a loaded publication result by working out a starting location,
 * publishing it with the publication, storing the loan, picking the reader type and filling title,
 * chapters and the loading flag. When the loan has no saved locations, an EPUB loan searches the
 * publication for the resource href and takes the first hit, while a PDF loan scans the
 * publication positions for a page. The order matters, because loanRecord is assigned before the
 * title is read from it.
 */
package velvitro.reader_kotlin.ui.reader

import annotations.AnnotationMapper
import extensions.positions
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import loans.LoanKind
import timber.log.Timber
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.publication.services.search.search

/**
 * Collector for initial state from publication stream
 */
internal class InitialStateCollector(
    private val viewModel: ReaderViewModel
) : FlowCollector<GetPublicationUseCase.Result> {

    override suspend fun emit(value: GetPublicationUseCase.Result) {
        viewModel.apply {
            currentStreamInfo = value.streamInfo

            // Saved locations on the loan resource win, and both fallbacks below run only when
            // they are null.
            var initialLocator = value.loanRecord?.resource?.locations

            // If we dont have locations then we take from search
            if (initialLocator == null && value.loanRecord?.resource?.href != null && value.loanRecord.isEpub) {
                value.publication?.let {
                    // The resource href itself is the search query, and a null search, failed
                    // result or empty first page leaves initialLocator null.
                    val search = it.search(
                        value.loanRecord.resource?.href ?: "",
                        SearchService.Options(true, true, true, true)
                    )
                    search?.getOrNull()?.next()?.getOrNull()?.locators?.firstOrNull()?.let {
                        initialLocator = AnnotationMapper.toLocations(it)
                    }
                }
            } else if (initialLocator == null && value.loanRecord?.isPdf == true && value.loanRecord.resource != null) {
                value.publication?.let {
                    val positions = it.positions()
                    if (positions != null) {
                        var pos: org.readium.r2.shared.publication.Locator? = null
                        // All positions are counted only for LoanKind.PDF loans, and any other
                        // loan passing isPdf stores zero.
                        totalSizeLocator = if (value.loanRecord.kind == LoanKind.PDF) positions.size else 0
                        for (locatorPos in positions) {
                            val position = locatorPos.locations.position ?: 0
                            val streamInfoOffset = value.streamInfo?.pageOffset ?: 0
                            val resourceMaxNumberOfPages = value.loanRecord.resource?.pageCount?.toInt() ?: 0
                            // Takes the first position whose number plus the stream page offset
                            // reaches the page count, with a missing number counted as 0. With
                            // positions 1, 2, 3, offset 10 and 12 pages, 1 gives 11 and 2 gives
                            // 12, so position 2 is picked. If none reach it, initialLocator stays
                            // null.
                            if (position + streamInfoOffset >= resourceMaxNumberOfPages) {
                                pos = locatorPos
                                break
                            }
                        }
                        pos?.let { initialLocator = AnnotationMapper.toLocations(it) }
                    }
                }
            }

            // An empty href is stored when no locator was found.
            currentHref = initialLocator?.href ?: ""
            Timber.d("Set publication oncreate locator: ${initialLocator?.progressionInfo?.progression} ${initialLocator?.progressionInfo?.totalProgression}")
            _publicationState.value =
                ReaderViewModel.HighlightSelection(
                    publication = value.publication,
                    initialLocator = initialLocator?.let { AnnotationMapper.toLocator(it) }
                )
            loanRecord = value.loanRecord
            _readerTypeState.update {
                it.copy(
                    type = when {
                        // PDF is checked first, so a loan reporting both PDF and EPUB opens as
                        // PDF.
                        value.loanRecord?.isPdf == true -> ReaderType.PDF
                        value.loanRecord?.isEpub == true || value.loanRecord?.isReflowable == true -> ReaderType.EPUB
                        else -> ReaderType.NONE
                    }
                )
            }
            _readerState.update {
                // The title falls back from a non-empty loan title to the publication metadata
                // title, then to an empty string.
                it.copy(
                    title = loanRecord?.title.takeIf { !it.isNullOrEmpty() }
                        ?: value.publication?.metadata?.title
                        ?: "",
                    chapters = generateChapters(value.publication?.tableOfContents),
                    loading = false
                )
            }
        }
    }
}
