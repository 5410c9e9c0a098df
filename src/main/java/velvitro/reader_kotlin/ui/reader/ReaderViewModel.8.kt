package velvitro.reader_kotlin.ui.reader

import analytics.Analytics
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import annotations.fromLocator
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import loan.LoanRecord
import loan.LoanStatus
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import progression.GetProgressionUseCase
import stats.StatsHelper
import timber.log.Timber

class ReaderViewModel(
    private val getPublicationUseCase: GetPublicationUseCase,
    val statsHelper: StatsHelper,
    private val getProgressionUseCase: GetProgressionUseCase,
    private val analytics: Analytics
) : ViewModel() {

    var currentLocator: Locator? = null
        private set

    var progression: Double = 0.0
        private set

    enum class LocatorSource {
        READER, TTS
    }

    var nextHref: String? = null
        private set

    private var loading = false

    private var loadingHref: String? = null

    private var lastFlingPage: Int = 0

    private var onChangeOrientationProcess: Job? = null
    private var avoidCalculateProgression = false

    private var currentPageIndex = 0

    var loanRecord: LoanRecord? = null
        private set

    var currentHref: String? = null
        private set

    private lateinit var publicationState: StateFlow<PublicationState>
    lateinit var _readerState: MutableStateFlow<ReaderState>
    private lateinit var readerState: StateFlow<ReaderState>

    private lateinit var _readerNavigateState: MutableStateFlow<Locator?>

    private lateinit var _currentLocatorState: MutableStateFlow<CurrentLocator?>
    private lateinit var currentLocatorState: StateFlow<CurrentLocator?>
    private lateinit var progressionAverageDiff: LinkedHashMap<String, Double>

    enum class PageDirection {
        LEFT, RIGHT, NONE
    }

    fun onEpubPageChanged(locator: Locator?, href: String) {
        statsHelper.recordProgression(currentLocator?.locations?.totalProgression ?: 0.0)
        // Takes up to the first five space-separated words of the highlight text as the reading
        // snippet, or null when no locator or text is given.
        val fitstElement = locator?.text?.highlight?.split(" ")?.take(5)?.joinToString(" ")
        saveLastReading(fitstElement)

        locator?.let {
            setCurrentLocator(currentLocator?.copy(text = locator.text))
        }

        Timber.d("ReaderViewModel pageChanged: $currentLocator")
        Timber.d("ReaderViewModel fitstElement: ${locator?.text?.highlight?.split(" ")?.take(5)?.joinToString(" ")}")
        // A returned loan never fetches chapters; only the loading indicator is cleared.
        if (loanRecord?.status == LoanStatus.RETURNED) {
            _readerState.update {
                it.copy(shouldShowLoading = false)
            }
            return
        }
        // Skips hrefs already shown or already being fetched, so repeated page events for one
        // chapter start only one download.
        if (currentHref != href && loadingHref != href) {
            Timber.d("ReaderViewModel changing chapter to $href")
            // While a fetch runs, only the latest requested href is kept; earlier pending requests
            // are dropped.
            if (loading) {
                Timber.d("ReaderViewModel loading, saving for next download $href")
                nextHref = href
            } else {
                loading = true
                loadingHref = href
                loanRecord?.let {
                    viewModelScope.launch {
                        // When the fetch finishes, a pending href is fetched next through this
                        // same method with a null locator, and the pending slot is cleared
                        // afterwards.
                        getPublicationUseCase.getPublication(loanRecord!!.recordId, href, onFinish = {
                            loading = false
                            if (nextHref != null) {
                                onEpubPageChanged(null, nextHref!!)
                            }
                            nextHref = null
                            _readerState.update { state -> state.copy(shouldShowLoading = false) }
                        })
                            .catch { throwable -> _readerState.update { state -> state.copy(errorText = throwable.message) } }
                            .onCompletion { if (loadingHref == href) loadingHref = null }
                            .collect { currentHref = href }
                    }
                }

            }

        }
    }

    fun onFling(velX: Float, velY: Float, posX: Boolean, posY: Boolean) {
        if (loanRecord?.isPdf == true &&
            loanRecord?.status != LoanStatus.RETURNED &&
            !loading
        ) {
            Timber.d("ReaderViewModel href: $currentHref ${currentLocator?.locations?.progression} ${currentLocator?.locations?.totalProgression} ${currentLocator?.locations?.position}")
            Timber.d("ReaderViewModel ${publicationState.value.publication?.l()?.size}")
            Timber.d("ReaderViewModel onFling currentPage: $currentPageIndex $lastFlingPage")

            // A backward-direction fling of more than 3000 on either axis at the last page of the
            // current stream loads the next stream instead of turning a page; lastFlingPage is set
            // to -1 to mark the stream switch.
            if (isLastPageInStream() && (velX < -3000 || velY < -3000)) {
                Timber.d("ReaderViewModel CAMBIO A SIGUIENTE ARCHIVO!!!!!!!!!!!!!!!!!!!!!!!")
                lastFlingPage = -1

                loadNextStream()
            } else if (velX < -3000 || velY < -3000) {
                if (posX)
                    onNextPageClicked()
                lastFlingPage = currentPageIndex
            }

            // This check runs even when the first branch already acted, so one fling whose two
            // axes point in opposite directions can trigger both branches.
            if (isFirstPageInStream() && (velY > 3000 || velX > 3000)) {
                Timber.d("ReaderViewModel CAMBIO A ANTERIOR ARCHIVO!!!!!!!!!!!!!!!!!!!!!!!")
                lastFlingPage = -1

                loadPreviousStream()
            } else if (velY > 3000 || velX > 3000) {

                if (posY)
                    onPrevPageClicked()
                lastFlingPage = currentPageIndex
            }
        }
    }

    fun onHighlightDeselect() {
        // Only the first selected annotation is cleared; the list is copied so the previous state
        // value is not mutated.
        val mutableAnnotations = _readerState.value.annotations.toMutableList()
        val anSelected = mutableAnnotations.indexOfFirst { it.isSelected }
        if (anSelected == -1) {
            return
        }

        mutableAnnotations[anSelected] = mutableAnnotations[anSelected].copy(isSelected = false)
        _readerState.update { it.copy(annotations = mutableAnnotations) }
    }

    fun onHighlightSelected(highlightId: String, x: Float, y: Float, width: Float, height: Float) {
        val mutableAnnotations = _readerState.value.annotations.toMutableList()
        val anSelected = mutableAnnotations.indexOfFirst { it.id == highlightId }
        if (anSelected == -1) {
            return
        }
        mutableAnnotations[anSelected] = mutableAnnotations[anSelected].copy(isSelected = true)
        Timber.d("ReaderViewModel OnTextSelected ${mutableAnnotations[anSelected]}")
        _readerState.update {
            it.copy(
                annotations = mutableAnnotations,
                annotationToEdit = HighlightSelection(
                    annotation = mutableAnnotations[anSelected],
                    x = x,
                    y = y,
                    height = height,
                    width = width
                )
            )
        }
    }

    fun onHighlightShown() {
        _readerState.update { it.copy(annotationToEdit = null) }
    }

    fun onLinkSelected(link: Link) {
        analytics.track("EVENT_GO_TO_CHAPTER")

        // The loading indicator is shown only when the target differs from the current href and
        // the loan is not returned.
        if (link.href != currentLocator?.href) {
            _readerState.update {
                it.copy(shouldShowLoading = loanRecord?.status != LoanStatus.RETURNED)
            }
        }
        if (loanRecord?.isPdf == true) {
            viewModelScope.launch {
                updatePositionForPDF(
                    loanRecord!!,
                    loanRecord!!.bookInfo!!.streamItems.indexOfFirst { it.href == link.href }
                )
            }
        } else {
            _readerNavigateState.value = publicationState.value.publication?.locatorFromLink(link)
        }
    }

    fun onLoadingChapterShown() {
        _readerState.update { it.copy(loadingChapter = null) }
    }

    fun onLocatorUpdate(currentLocator: Locator, shouldTrackLocator: Locator?, source: LocatorSource) {
        Timber.d("LocatorUpdate: current locator updated $currentLocator")
        // Updates are ignored while an orientation change job is active.
        if(onChangeOrientationProcess?.isActive == true){
            return
        }
        // Fixed-layout and PDF content have no separate page-change callback, so chapter loading
        // is driven from here.
        if (_readerState.value.isFixedOrPDF) {
            onEpubPageChanged(shouldTrackLocator, currentLocator.href)
        }
        setCurrentLocator(currentLocator)
        loanRecord?.let {
            if (it.isEpub) {
                val newProgression =  getProgressionUseCase.calculateProgression(
                    publicationState.value.publication?.readingOrder?.map { it.href }
                        ?: listOf(),
                    fromLocator(currentLocator),
                    it
                )
                // A sudden jump in progression is recorded per chapter and suspends the check until the chapter changes
                if(!avoidCalculateProgression){
                    // A jump counts only when a previous nonzero progression exists and the two
                    // differ by more than 1e-5; the first computed value after 0.0 is never
                    // treated as a jump.
                    if(progression != newProgression && progression!= 0.0 && !nearlyEqual(progression, newProgression, 1e-5)){
                        avoidCalculateProgression = true
                        // Keyed by href, so a later jump in the same chapter overwrites the
                        // earlier difference rather than adding a second entry.
                        progressionAverageDiff[currentLocator.href] = abs(progression - newProgression)
                    }
                    progression = newProgression
                }else{
                    // The check resumes once the tracked locator moves to another href, or when no
                    // jump has been recorded at all, so one jump suspends it for at most the rest
                    // of that chapter.
                    if(currentLocatorState.value?.locator?.href != currentLocator.href || progressionAverageDiff.size==0){
                        avoidCalculateProgression = false
                    }
                    progression = newProgression
                }
            } else if (it.isPdf) {
                // The PDF value from getProgression is divided by 100, so it is a percentage and
                // progression stays in 0..1, e.g. 45 becomes 0.45.
                progression = getProgression(currentLocator) / 100
            }
        }
        Timber.d("Locator update: $currentLocator")
        // The locator to track takes precedence over the displayed one when the caller supplies
        // it.
        if (shouldTrackLocator != null) {
            _currentLocatorState.value = CurrentLocator(shouldTrackLocator, source)
        } else {
            _currentLocatorState.value = CurrentLocator(currentLocator, source)
        }

        // Only PDFs recompute the bookmark flag from the locator; other formats keep the current
        // value.
        val newBookmarksState = if (loanRecord?.isPdf == true) checkHasBookmarkInLocatorForPDF(currentLocator, readerState.value.bookmarks)
        else _readerState.value.hasBookmarkInCurrentLocation
        _readerState.update {
            it.copy(
                hasBookmarkInCurrentLocation = newBookmarksState,
                shouldShowLoading = loanRecord?.isPdf != true && it.loading
            )
        }
    }

    fun onNavigateToAdjacentPageDone() {
        _readerState.update { it.copy(pageDirection = PageDirection.NONE) }
    }

    fun onNavigatorLoaded(isLoaded: Boolean) {
        _readerState.update {
            it.copy(isNavigatorLoaded = isLoaded)
        }
    }

    data class CurrentLocator(val locator: Locator, val source: LocatorSource)
}
