package velvitro.reader_kotlin.ui.reader

import android.content.res.Configuration
import androidx.lifecycle.ViewModel
import annotation.Annotation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import loan.LoanRecord
import loan.LoanType
import loan.StreamItem
import org.readium.r2.shared.publication.Locator
import java.io.IOException
import uimodel.toLocator
import usecase.GetLocalAnnotationsUseCase
import usecase.GetProgressionUseCase
import timber.log.Timber

class ReaderViewModel(
    private val getPublicationUseCase: GetPublicationUseCase,
    private val getLocalAnnotationsUseCase: GetLocalAnnotationsUseCase,
    private val getProgressionUseCase: GetProgressionUseCase
) : ViewModel() {

    private val publicationState: StateFlow<PublicationState> = MutableStateFlow(PublicationState())

    private val _readerState = MutableStateFlow(ReaderState())
    private var loanRecord: LoanRecord? = null
    private var orientation: Int? = null
    private var currentLocator: Locator? = null
    private var isLoadingStreaming = false
    private var loading = false
    private var progression: Double = 0.0
    private var progressionAverageDiff: LinkedHashMap<String, Double> = linkedMapOf()
    private var totalSizeLocator: Int = 0
    private var currentPageIndex: Int = 0
    private var currentStreamInfo: GetPublicationUseCase.StreamInfo? = null

    data class CurrentLocator(var locator: Locator, var source: LocatorSource)

    enum class LocatorSource {
        READER,
        TTS
    }

    enum class Direction {
        LEFT,
        RIGHT,
        NONE
    }

    private suspend fun getAnnotations(publicationId: String) {
        getLocalAnnotationsUseCase.execute(publicationId).collect { allAnnotations ->
            val listBookmarks = mutableListOf<Annotation>()
            val listAnnotations = mutableListOf<Annotation>()

            allAnnotations.forEach {
                if (it.isBookmark()) listBookmarks.add(it) else listAnnotations.add(it)
            }

            _readerState.update { currentState ->
                val bookmarks = createBookmarks(listBookmarks)

                // For PDFs the bookmark flag is recomputed against the new bookmarks; for other
                // formats the previous flag is kept, and with no current locator it is false.
                val hasBookmarkInCurrentLocation = currentLocator?.let { currentLocator ->
                    if (loanRecord?.isPdf() == true)
                        checkHasBookmarkInLocatorForPDF(currentLocator, bookmarks)
                    else currentState.hasBookmarkInCurrentLocation
                } ?: false

                val annotations = createAnnotations(listAnnotations)

                currentState.copy(
                    bookmarks = bookmarks,
                    annotations = annotations,
                    hasBookmarkInCurrentLocation = hasBookmarkInCurrentLocation
                )
            }
        }
    }

    private fun getAverageDiff() =
        if (progressionAverageDiff.isEmpty()) 0.0 else progressionAverageDiff.values.average()

    private fun getCurrentPosition(): Int {
        val loanRecord = loanRecord
        var position = loanRecord?.let {
            calculateRealPageIndex(loanRecord)
        } ?: 0
        if (loanRecord?.isPdf() == true) {
            if (loanRecord.type == LoanType.STREAMING)
                // Streaming PDFs take the position from the locator as it is; that value is
                // returned without the +1 added to the other paths.
                currentLocator?.locations?.position?.let { return it }
        } else {
            // The average per-page step in progression turns progression into a page index: with
            // progression 0.3 and a step of 0.01, this gives page 30 before the +1 below.
            position = (progression / getAverageDiff()).toInt()
        }
        // Positions are shown 1-based.
        return position + 1
    }

    private fun getCurrentStreamPDF(): String {
        // The href, or "0", is returned only when there is no loan record; otherwise the use case
        // builds the URL from the locator position, or from page 0.
        var streamUrl = currentLocator?.href ?: "0"

        loanRecord?.let {
            val currentPageNumber = currentLocator?.locations?.position ?: 0
            streamUrl = getPublicationUseCase.getStreamUrl(it, currentPageNumber.toString())
        }
        return streamUrl
    }

    private fun getLocatorFromPage(streamItems: List<StreamItem>, positions: List<Locator>, index: Int): Locator {
        var currentIndex = 0
        var itemCoveredPages = 0
        for (streamItem in streamItems) {
            // Pages are counted 1-based across stream items: with items of 10 and 20 pages, index
            // 15 falls in the second item and maps to positions[4].
            if (index <= (streamItem.pageCount ?: 0) + itemCoveredPages) {
                currentIndex = (index - itemCoveredPages) - 1
                break
            }
            itemCoveredPages += streamItem.pageCount ?: 0
        }
        // If index is past every item, currentIndex stays 0 and the first position is returned;
        // index 0 gives -1 and throws.
        return positions[currentIndex]
    }

    private fun getPageProgression(locatorCurrent: Locator): ReaderProgress.PageProgress {
        if (loanRecord?.isPdf() == true) {
            val currentPosition = getCurrentPosition()
            // The locator count is used when known; otherwise the page counts of the book's stream
            // items are summed, and missing counts count as 0.
            val totalPage = if (totalSizeLocator > 0) totalSizeLocator
            else {
                val totalPageFromBooks = loanRecord?.bookInfo?.streamItems?.sumOf { it.pageCount ?: 0 } ?: 0
                totalPageFromBooks
            }
            return ReaderProgress.PageProgress(
                currentPosition = currentPosition,
                totalPage = totalPage,
                percentage = ((currentPosition.toFloat() / totalPage.toFloat()) * 100).toInt()
            )
        }

        Timber.d("Progression $progression ProgressionIncrement $progressionAverageDiff")
        if (progressionAverageDiff.isNotEmpty()) {
            val currentPosition = getCurrentPosition()
            // One divided by the average step estimates the page count: a step of 0.02 gives 50
            // pages.
            val totalPage = (1 / getAverageDiff()).toInt()
            return ReaderProgress.PageProgress(
                currentPosition = currentPosition,
                totalPage = totalPage,
                percentage = ((currentPosition.toFloat() / totalPage.toFloat()) * 100).toInt()
            )
        } else {

            // With no recorded steps, only a percentage from the reading-order position is
            // reported, and the page fields stay 0.
            val percentage = this.loanRecord?.let {
                val listHref =
                    publicationState.value.publication?.readingOrder?.map { item -> item.href }
                        ?: emptyList()
                (getProgressionUseCase.calculateProgression(
                    listHref,
                    locatorCurrent.toLocator(),
                    it,
                ) * 100).toInt()
            }

            return ReaderProgress.PageProgress(
                currentPosition = 0,
                totalPage = 0,
                percentage = percentage ?: 0
            )
        }
    }

    private fun getPercentageProgression(locator: Locator) : ReaderProgress.PercentageProgress {
        Timber.d("calculate percentage from: ${locator.locations.progression} ${locator.locations.totalProgression}")
        this.loanRecord?.let {
            // A stored, nonzero progression is used instead of the locator, so a zero value always
            // falls back to computing from the locator.
            if (it.hasStoredProgression() && this.progression != 0.0) {
                return ReaderProgress.PercentageProgress(
                    currentPercentage = (this.progression * 100).toInt()
                )
            }
            return ReaderProgress.PercentageProgress(
                currentPercentage = getProgression( locator).toInt()
            )
        }

        return ReaderProgress.PercentageProgress(
            currentPercentage = 0
        )
    }



    private fun getProgression(locatorCurrent: Locator): Double {
        return this.loanRecord?.let {
            val totalProgression = if(it.isPdf()) {
                // Streaming PDFs use the locator's own totalProgression when it has one; other
                // PDFs compute it from the real page index.
                if (it.type == LoanType.STREAMING && locatorCurrent.locations.totalProgression != null)
                    locatorCurrent.locations.totalProgression!!
                else getProgressionUseCase.calculateProgressionForPage(calculateRealPageIndex(it), it)
            }else { val listHref =
                    publicationState.value.publication?.readingOrder?.map { item -> item.href }
                        ?: emptyList()
                 getProgressionUseCase.calculateProgression(
                    listHref,
                    locatorCurrent.toLocator(),
                    it,
                )
            }

            // Progression is a fraction from 0 to 1, so the result is a percentage.
            totalProgression * 100
        } ?: 0.0
    }

    private suspend fun getPublication(
        loanRecord: LoanRecord,
        chapter: Int,
        progressionToLoad: Float = 0f,
        openable: Boolean = false,
        position: Int? = null
    ) {
        // The streaming flag is set only for non-streaming loans, as the code stands.
        if (loanRecord.type != LoanType.STREAMING)
            isLoadingStreaming = true
        loading = true
        Timber.d("getting publication loading:${_readerState.value.loading}")
        getPublicationUseCase.publicationFlow(
            loanRecord.publicationId,
            chapter
        ).catch {
            // All errors reset the streaming flag, but only an IOException sets streamingError;
            // other errors end the flow without a state change.
            isLoadingStreaming = false
            when (it) {
                is IOException -> {
                    _readerState.update { state ->
                        state.copy(streamingError = true)
                    }
                }
            }
        }.collect { (publication, streamInfo) ->
            onPublicationLoaded(
                publication,
                streamInfo,
                loanRecord,
                chapter,
                progressionToLoad,
                openable,
                position
            )
        }

    }


    private fun getVisiblePageCount(): Int {
        return when (orientation) {
            // In landscape two pages are visible at once, which widens the first-page and
            // last-page ranges.
            Configuration.ORIENTATION_LANDSCAPE -> 2
            else -> 1
        }
    }

    private fun isFirstPageInStream(): Boolean {
        // 1. Verificar que tengamos la información necesaria
        val streamInfo = currentStreamInfo ?: return false

        // 2. Obtener total de páginas en el stream
        val streamTotalPages = streamInfo.pageCount

        // 3. Determinar si actualmente estamos en el rango de PRIMERAS PÁGINAS
        val currentProgression = currentLocator?.locations?.totalProgression ?: 1.0
        val isFirstPage = currentPageIndex < getVisiblePageCount()
        // A missing totalProgression defaults to 1.0, which fails this test unless the stream has
        // no more pages than are visible.
        val progressionCondition = currentProgression <= (getVisiblePageCount().toDouble() / streamTotalPages)
        // True only while the loaded stream is not the book's first stream item; on the first item
        // there is no earlier stream to move back to.
        val validStates =  currentStreamInfo?.chapterId != loanRecord?.bookInfo?.streamItems?.firstOrNull()?.streamId

        return isFirstPage && progressionCondition && validStates
    }

    private fun isLastPageInStream(): Boolean {
        // Verificar que tengamos la información necesaria
        val streamInfo = currentStreamInfo ?: return false
        val streamTotalPages = streamInfo.pageCount

        // Determinar si actualmente estamos en las ÚLTIMAS PÁGINAS
        val currentProgression = currentLocator?.locations?.totalProgression ?: 0.0
        val visiblePages = getVisiblePageCount()
        // The last visible pages start at pageCount minus the visible count: with 40 pages in
        // landscape, index 38 or higher counts.
        val isLastPage = currentPageIndex >= streamTotalPages - visiblePages
        // With 40 pages in portrait, this needs totalProgression >= 1 - 1/40 = 0.975; in landscape
        // it needs >= 0.95, since two pages show at once.
        val progressionCondition = currentProgression >= (1.0 - (1.0 / streamTotalPages) * visiblePages)
        // True when the loaded stream is the book's last stream item; the negation below keeps the
        // end-of-stream check from firing there.
        val isNotOnLastChapter = currentStreamInfo?.chapterId == loanRecord?.bookInfo?.streamItems?.lastOrNull()?.streamId

        // Verificar estados
        return isLastPage && progressionCondition && !isNotOnLastChapter
    }

}
