/*
 * Runs the reader screen for one loan: it loads the book through GetPublicationUseCase, follows
 * the reader's position as the navigator reports locators, turns that position into page or
 * percentage progress, and keeps highlights, notes and bookmarks in step with the local store.
 * Loading results are handed to collector and continuation objects that receive the model itself
 * and write its internal fields and state flows. The UI observes readerState for everything it
 * draws, readerNavigateState for one-shot jumps it must perform and then acknowledge with
 * onReaderNavigationDone, and currentLocatorState for the latest reported position. onCreate must
 * run first, since it stores recordId and starts the publication load; annotations are read only
 * after that load completes. Streamed books are split into stream items, and moving past the first
 * or last page of one item loads the adjacent item.
 */
package velvitro.reader_kotlin.ui.reader

import analytics.Analytics
import android.content.res.Configuration
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import annotations.AnnotationMapper
import annotations.AnnotationUi
import annotations.Chapter
import annotations.fromLocator
import annotations.toLocator
import annotations.toLocatorModel
import domain.LocationRequest
import event.Event
import java.io.IOException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import loan.GetLoanByRecordId
import loan.LoanFormat
import loan.LoanRecord
import loan.LoanStatus
import loan.LoanType
import loan.StreamItem
import locators.matchesLocator
import mp.ReaderResources
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.publication.services.search.search
import pdfreader.loadPositions
import publications.loadPositions
import reading.Annotation
import reading.AnnotationColor
import reading.Locations
import readerusecases.DeleteAnnotationsUseCase
import readerusecases.GetLocalAnnotationsUseCase
import readerusecases.GetLocatorFromProgressUseCase
import readerusecases.GetProgressionUseCase
import readerusecases.GetStreamIndexAndPartialProgressFromProgressUseCase
import readerusecases.PostAnnotationUseCase
import readerusecases.SaveLastReadingUseCase
import readerusecases.UpdateAnnotationUseCase
import stats.StatsHelper
import timber.log.Timber
import tn.ConfigurationRepository
import uimodel.toLocator
import zu.IdGenerator

/**
 * The reader screen's model: opens the loan's book, follows the patron's place in it (pages,
 * streamed parts, progression), and keeps its highlights, notes and bookmarks.
 */
class ReaderViewModel(
    private val getPublicationUseCase: GetPublicationUseCase,
    private val getConfiguration: ConfigurationRepository,
    private val getLocalAnnotationsUseCase: GetLocalAnnotationsUseCase,
    internal val annotationsToBeDeletedRepository: AnnotationsDeletionRepository,
    private val deleteAnnotationsUseCase: DeleteAnnotationsUseCase,
    private val postAnnotationUseCase: PostAnnotationUseCase,
    private val updateAnnotationUseCase: UpdateAnnotationUseCase,
    internal val saveLastReadingUseCase: SaveLastReadingUseCase,
    private val idGenerator: IdGenerator,
    val statsHelper: StatsHelper,
    private val getLoanByRecordId: GetLoanByRecordId,
    private val getProgressionUseCase: GetProgressionUseCase,
    private val getLocatorFromProgressUseCase: GetLocatorFromProgressUseCase,
    private val getStreamIndexAndPartialProgressFromProgressUseCase: GetStreamIndexAndPartialProgressFromProgressUseCase,
    private val analytics: Analytics,
    private val pdfIndexTitle: String,
) : ViewModel() {

    /*
    Publication
     */
    internal val _publicationState = MutableStateFlow(HighlightSelection(null, null))
    /**
     * The publication held here is the one that annotation searches, chapter lookups and
     * reading-order progression calculations read; it stays null until a loading collector sets
     * it, and those calculations then fall back to empty reading orders or unresolved locators.
     */
    val publicationState = _publicationState.asStateFlow()

    /**
     * Single UI state for the screen; every action replaces it with a copy, and it is internal so
     * the nested continuation classes and the collectors can update it.
     */
    internal val _readerState = MutableStateFlow(ReaderState())
    val readerState = _readerState.asStateFlow()

    internal val _readerTypeState = MutableStateFlow(ReaderTypeState())
    val readerTypeState = _readerTypeState.asStateFlow()

    /**
     * One-shot navigation request: a non-null locator asks the UI to move there, and
     * onReaderNavigationDone resets it to null; because a StateFlow skips a value equal to the
     * current one, the same locator set twice in a row is delivered only once.
     */
    private val _readerNavigateState = MutableStateFlow<Locator?>(null)
    val readerNavigateState = _readerNavigateState.asStateFlow()

    /**
     * Latest locator reported by the reader or TTS; onLocatorUpdate reads the previous value's
     * href before overwriting it to tell whether the chapter changed.
     */
    private val _currentLocatorState = MutableStateFlow<CurrentLocator?>(null)
    val currentLocatorState = _currentLocatorState.asStateFlow()

    internal var loanRecord: LoanRecord? = null
    /**
     * Set by onCreate and read by onResumeView and onUpdateAnnotation; it stays empty until
     * onCreate runs.
     */
    private var recordId: String = ""

    /**
     * Only compared in onProgressTypeChanged, so a repeated call with the same mode is ignored.
     */
    private var isPercentage: Boolean = true
    /**
     * Set by onFling to the page index after an in-stream page turn, and to -1 when a fling
     * switches to another stream.
     */
    private var lastFlingPage = -1
    /**
     * While true, onLocatorUpdate does not record a progression step; it starts true and is set
     * true again by seeking, clicking an annotation, opening a note and resetCalculateProgression.
     */
    private var avoidCalculateProgression = true
    /**
     * Page index within the current stream as reported by onPdfPageChanged; -1 until the first
     * page is reported. getCurrentPosition adds 1 to make it one-based.
     */
    private var currentPageIndex = -1
    /**
     * Blocks onNextPageClicked and onSeek while set; getPublication sets it only for loans whose
     * type is not STREAMING, and its catch block clears it.
     */
    internal var isLoadingStreaming: Boolean = false
    /**
     * Stream item now shown; its pageOffset shifts in-stream page numbers to book page numbers and
     * its pageCount bounds the first/last page checks.
     */
    internal var currentStreamInfo: GetPublicationUseCase.StreamInfo? = null
    internal var currentLocator: Locator? = null
    internal var nextLocator: Locator? = null
    internal var currentHref: String = ""
    /**
     * EPUB chapter loading queue used by onEpubPageChanged: loadingHref is the chapter in flight,
     * nextHref holds the latest chapter asked for while another load runs, and currentHref is the
     * last chapter whose load emitted.
     */
    internal var loadingHref: String? = null
    var nextHref: String? = null
        private set
    internal var onClickPrevPage = false
    /**
     * Total PDF page count used by getPageProgression when positive; when 0 the sum of the stream
     * items' page counts is used instead.
     */
    internal var totalSizeLocator: Int = 0
    /**
     * Guards against overlapping chapter loads in onEpubPageChanged and stops onFling while a load
     * runs.
     */
    internal var loading: Boolean = false
    /**
     * Fraction of the whole book read, from 0.0 to 1.0; getPercentageProgression multiplies it by
     * 100.
     */
    var progression: Double = 0.0
        private set

    /**
     * Maps chapter href to the progression step seen on a page turn in that chapter; the average
     * of the values is taken as the fraction of the book per page. For example, steps 0.01 and
     * 0.02 average 0.015, giving 1 / 0.015 = 66 total pages.
     */
    var progressionAverageDiff = linkedMapOf<String, Double>()
        private set

    private val _onContentsClosed = MutableLiveData<Event<Boolean>>()
    val onContentsClosed: LiveData<Event<Boolean>> = _onContentsClosed

    private val _onNoteClosed = MutableLiveData<Event<Boolean>>()
    val onNoteClosed: LiveData<Event<Boolean>> = _onNoteClosed

    /**
     * Bookmark found on the visible page; onDeleteCurrentBookmark deletes this id and does nothing
     * while it is null.
     */
    internal var currentBookmarkId: String? = null

    /**
     * Null until the first orientationChange call, which only records it; getVisiblePageCount
     * treats null as portrait.
     */
    private var orientation: Int? = null
    /**
     * Delay job started by an orientation change; while it is active, onLocatorUpdate ignores
     * every update so the relayout cannot overwrite the saved position.
     */
    private var onChangeOrientationProcess: Job? = null

    private var talkBackEnabled: Boolean = false

    var hasHighlights: Flow<Boolean?>? = null

    var canHasUpdateNotes = false

    @Volatile
    private var isTtsPlaying = false


    private var isBufferingFromService = false

    // Estado para tracking de dirección del swipe
    private var lastSwipePageDirection: PageDirection = PageDirection.NONE

    private var announcedHighlight = false

    enum class PageDirection { LEFT, RIGHT, NONE }

    /**
     * Stored with each reported locator so observers can tell pages turned in the reader from
     * positions driven by text-to-speech.
     */
    enum class LocatorSource {
        READER, TTS
    }

    /**
     * Screen the UI should open next; the UI resets it to NONE through onDestinationShown. NOTE
     * carries a null annotationId for a new note and the existing text when editing.
     */
    sealed class Destination {
        data object CONTENTS : Destination()
        data object SETTINGS : Destination()
        data object SEARCH : Destination()
        data object NONE : Destination()
        data object TTS : Destination()
        data class NOTE(
            val locator: Locator,
            val annotationId: String?,
            val previousNote: String?
        ) : Destination()
    }

    /**
     * Defaults describe a fixed-layout book that is still closed; onLocatorUpdate routes position
     * changes through onEpubPageChanged while isFixedOrPDF is true.
     */
    data class ReaderState(
        val isFixedOrPDF: Boolean = true,
        val bottomBarIsVisible: Boolean = false,
        val showDestination: Destination = Destination.NONE,
        val isTTSEnabled: Boolean = true,
        val title: String = "",
        val progression: ReaderProgression = ReaderProgress.PercentageProgress(0),
        val chapters: List<Chapter> = emptyList(),
        val bookmarks: List<AnnotationUi> = emptyList(),
        val annotations: List<AnnotationUi> = emptyList(),
        val hasBookmarkInCurrentLocation: Boolean = false,
        val pageDirection: PageDirection = PageDirection.NONE,
        val loading: Boolean = false,
        val streamingError: Boolean = false,
        val noConnectionError: Boolean = false,
        val loadingChapter: String? = null,
        val highlightPopup: HighlightPopup? = null,
        val textExtracted: String? = null,
        val errorText: String? = null,
        val isNavigatorLoaded: Boolean = false,
        val talkBackEnabled: Boolean = false,
    )

    data class ReaderTypeState(
        val type: ReaderType = ReaderType.NONE,
    )

    /** The publication to show and where to open it. */
    data class HighlightSelection(
        val locator: Locator? = null,
        val publication: Publication? = null,
        val resource: String = "",
        val initialLocator: Locator? = null,
    )

    /**
     * Pairs the position with who reported it, as published on currentLocatorState.
     */
    data class CurrentLocator(
        val locator: Locator,
        val source: LocatorSource
    )

    /**
     * Searches only the highlight and note list, not bookmarks; an unknown id does nothing.
     * fromDetails is passed as true, so the note events are logged as coming from the page.
     */
    fun onUpdateNote(annotationId: String) {
        val annotationUi = _readerState.value.annotations.firstOrNull { it.id == annotationId }
        annotationUi?.let {
            onEditNote(it, true)
        }
    }

    /**
     * Repeated calls with the same orientation do nothing, and the first call only records the
     * orientation.
     */
    fun orientationChange(toOrientation: Int) {
        // The first call stores the orientation so the comparison below returns at once and no
        // navigation is scheduled.
        if (orientation == null) orientation = toOrientation
        orientation?.let { lastOrientation ->
            if (lastOrientation == toOrientation) return
            // True when no earlier delay job is held or the held one is still running; a new job
            // replaces and cancels the old one, so several quick rotations lead to one navigation
            // one second after the last.
            val isActiveJob = onChangeOrientationProcess?.isActive ?: true
            orientation = toOrientation
            onChangeOrientationProcess?.cancel()
            // Wait for the layout to settle before navigating back to the current position
            onChangeOrientationProcess = viewModelScope.launch {
                // One second is the wait before the position is restored; during it
                // onLocatorUpdate discards reports.
                delay(1000)
                onChangeOrientationProcess = null
                // Nothing is navigated before the reader has reported a position.
                if (isActiveJob && currentLocator != null) {
                    _readerNavigateState.value = currentLocator ?: nextLocator
                }
            }
        }
    }

    /**
     * Re-arms the per-page step measurement by suspending it, forgetting the recorded steps, and
     * asking the UI to navigate back to the current position so the layout reports fresh locators.
     */
    fun resetCalculateProgression() {
        avoidCalculateProgression = true
        progressionAverageDiff.clear()
        _readerNavigateState.value = currentLocator
    }

    /**
     * Runs in a coroutine and returns its Job; when the locator or its totalProgression is null,
     * progression keeps its previous value.
     */
    private fun calculateCurrentProgression(locator: Locator?): Job {
        return viewModelScope.launch {
            progression = locator?.locations?.totalProgression ?: progression
        }
    }

    /**
     * Turns the in-stream page index into a book-wide one by adding the page counts of every
     * stream item before the current one. For example, items of 10 and 12 pages followed by the
     * current item with currentPageIndex 4 give 26. Items with a null pageCount add nothing, and
     * if no item matches the current href every count is added. bookInfo must be non-null, as the
     * !! throws otherwise.
     */
    private fun calculateRealPageIndex(loanRecord: LoanRecord): Int {
        var totalNumPage = this.currentPageIndex
        // Adds the page counts of the stream items preceding the current one
        for (item in loanRecord.bookInfo?.streamItems!!) {
            // Matching is by href, so two items with the same href would stop at the first.
            if (item.href == currentStreamInfo?.href) {
                break
            } else {
                item.pageCount?.let { pageCount ->
                    totalNumPage += pageCount
                }
            }
        }

        Timber.d("CalculateRealPageIndex $totalNumPage $currentStreamInfo")
        return totalNumPage
    }

    private suspend fun checkAnnotationLocator(
        annotation: Annotation,
        publication: Publication,
        annotationUi: AnnotationUi
    ): AnnotationUi {
        // The text just before the selection is the search anchor; an empty or null before text
        // falls back to the highlighted text itself.
        val anchorContext: String? =
            annotation.before?.takeIf { it.isNotEmpty() } ?: annotation.text
        val location = annotation.location
        // Only annotations stored without a location are resolved; others return the mapped item
        // unchanged.
        if (location == null && anchorContext != null) {
            val anchor = anchorContext
                .replace("\n", " ").trim()
            val searchIterator = publication.search(anchor)
            Timber.d("Annotations search " + searchIterator.isSuccess)
            val iterator = searchIterator.getOrNull()
            if (iterator != null) {
                Timber.d("Annotations search iterator resultCount: " + iterator.resultCount)
                // Search results arrive page by page; each page is checked before the next one is
                // fetched, and the loop stops at the first page holding a hit in the annotation's
                // file or when pages run out.
                var collection = iterator.next().getOrNull()
                while (collection != null) {
                    val locatorCollection = collection
                    // The file name (last path part without extension) must equal the annotation
                    // href exactly, case included.
                    var lctr = locatorCollection.locators.firstOrNull {
                        extractFileName(it.href) == annotation.href
                    }
                    if (lctr != null) {
                        Timber.d("Annotations search locator from context: $lctr")
                        Timber.d("Annotations search near locator for ${annotation.before}")
                        // The first hit is refined by a second exact search that joins the before
                        // text with the first line of the highlight and picks the closest match in
                        // the same file.
                        lctr = searchTextNearLocator(
                            lctr,
                            annotation.text ?: "",
                            annotation.before ?: "",
                            publication
                        )
                        // Null only when that second search cannot start; the annotation then
                        // keeps no locator and gets its title from the table of contents and its
                        // before text instead.
                        if (lctr == null) {
                            annotationUi.title =
                                getAnnotationTitle(publication.tableOfContents, annotation.href ?: "")
                            annotationUi.before = annotation.before ?: ""
                        } else {
                            annotationUi.locator = lctr
                            annotationUi.title = lctr.title
                        }
                        break
                    } else {
                        collection = iterator.next().getOrNull()
                        continue
                    }
                }
            }
        }
        return annotationUi
    }

    private suspend fun checkBookmarkLocator(
        annotation: Annotation,
        publication: Publication,
        annotationUi: AnnotationUi
    ): AnnotationUi {
        // Bookmarks are resolved only when stored without a location and with text; the whole
        // text, trimmed, is the search query.
        if (annotation.location == null && annotation.text != null) {
            Timber.d("Annotations locator null context ${annotation.id}")
            val anchor = annotation.text!!.trim()
            val searchIterator = publication.search(anchor)
            Timber.d("Annotations search success: ${searchIterator.isSuccess}")
            val iterator = searchIterator.getOrNull()
            if (iterator != null) {
                Timber.d("Annotations search resultCount: ${iterator.resultCount}")
                var bookmarkIterator = iterator.next()
                var locatorCollection = bookmarkIterator.getOrNull()
                var locator: Locator? = null
                while (locatorCollection != null) {
                    locator = locatorCollection.locators.firstOrNull { locator ->
                        Timber.d("Checking locator href: ${locator.href} bookmark idref ${annotation.href}")
                        // Unlike highlights, the file name is compared to the bookmark href
                        // ignoring case, and the first hit is used without a nearer search.
                        extractFileName(locator.href).compareTo(annotation.href ?: "", true) == 0
                    }
                    if (locator != null) {
                        break
                    } else {
                        locatorCollection = iterator.next().getOrNull()
                    }
                }
                if (locator != null) {
                    Timber.d("Annotations search locator found: $locator")
                    annotationUi.locator = locator
                    annotationUi.title = locator.title
                }
            }
        }
        return annotationUi
    }

    /**
     * Returns the last path segment without its extension, for example
     * "OEBPS/text/chapter03.xhtml" gives "chapter03". An input with no slash before the name
     * returns an empty string, which matches only an empty href.
     */
    private fun extractFileName(input: String): String {
        // Patrón genérico que funciona con cualquier patrón de ID
        val pattern = """/([^/]+)\.[^.]+$""".toRegex()

        val matchResult = pattern.find(input)
        return matchResult?.groups?.get(1)?.value ?: ""
    }

    // Bookmarks

    internal fun checkHasBookmarkInLocatorForPDF(
        locator: Locator, bookmarks: List<AnnotationUi>
    ): Boolean {
        // True when any bookmark matched; currentBookmarkId is left at the last matching bookmark,
        // or unchanged when none matched. Loans that are not PDFs always get false.
        var hasBookmark = false
        bookmarks.forEach { bookmarkAnnotation ->
            if (loanRecord?.isPdf == true) {
                // For the PDF format a bookmark matches when both its locator position and href
                // equal the reader's.
                if (loanRecord?.format == LoanFormat.PDF) {
                    val positionLocator: Int? = locator.locations.position
                    val positionBookmark = bookmarkAnnotation.locator?.locations?.position
                    if (positionLocator == positionBookmark && locator.href == bookmarkAnnotation.locator?.href) {
                        currentBookmarkId = bookmarkAnnotation.id
                        hasBookmark = true
                    } else if (loanRecord?.format == LoanFormat.PDF && locator.href != bookmarkAnnotation.locator?.href && bookmarkAnnotation.position == locator.locations.position) {
                        // Returns true at once, before later bookmarks are checked, when the
                        // bookmark's own position equals the reader page even though the hrefs
                        // differ. currentBookmarkId is set to this bookmark on this path.
                        currentBookmarkId = bookmarkAnnotation.id
                        return true
                    }
                } else {
                    // Inside the isPdf branch but not LoanFormat.PDF, the page is shifted by the
                    // stream offset. For example, reader position 3 with offset 10 matches a
                    // bookmark stored at position 13. A missing position or offset counts as 0.
                    val readerPosition =
                        (locator.locations.position ?: 0) + (currentStreamInfo?.pageOffset ?: 0)
                    if (readerPosition == bookmarkAnnotation.position) {
                        currentBookmarkId = bookmarkAnnotation.id
                        hasBookmark = true
                    }
                }
            }
        }
        return hasBookmark
    }

    /**
     * Close means same href and both progression values within 0.01. A value missing on both sides
     * defaults to 0.0 and 1.0, which differ by 1, so such locators are never close.
     */
    private fun closeLocators(locator: Locator, locator2: Locator): Boolean {
        return locator.href == locator2.href && nearlyEqual(
            locator.locations.totalProgression ?: 0.0,
            locator2.locations.totalProgression ?: 1.0
        ) && nearlyEqual(
            locator.locations.progression ?: 0.0, locator2.locations.progression ?: 1.0
        )
    }

    /**
     * Absolute gap in whole-book progression with a missing value read as 0.0; for 0.42 and 0.40
     * it gives 0.02. searchTextNearLocator filters and sorts search hits by this value.
     */
    internal fun distanceBetween(annotationLocator: Locator, bookmarkLocator: Locator): Double {
        return abs(
            (annotationLocator.locations.totalProgression
                ?: 0.0) - (bookmarkLocator.locations.totalProgression ?: 0.0)
        )
    }

    /**
     * Maps each stored highlight or note, then resolves its locator by text search when a
     * publication is loaded; without one the mapped items keep whatever locator the mapper
     * produced.
     */
    private suspend fun createAnnotations(data: List<Annotation>): List<AnnotationUi> {



        return data.map { annotation ->

            var annotationUi = AnnotationMapper.map(annotation, idLink = null, loanRecord)
            publicationState.value.publication?.let { publication ->
                annotationUi = checkAnnotationLocator(annotation, publication, annotationUi)
            }
            annotationUi
        }
    }

    /**
     * Maps stored bookmarks: for PDFs a missing locator is rebuilt from the page number, for other
     * books the chapter title is looked up among the publication's resources and the locator is
     * resolved by text search. Nothing beyond the plain mapping happens before a publication is
     * loaded.
     */
    private suspend fun createBookmarks(data: List<Annotation>): List<AnnotationUi> {
        val result = data.map { annotation ->
            var annotationUi = AnnotationMapper.map(annotation, idLink = null, loanRecord)
            publicationState.value.publication?.let { publication ->
                Timber.d("Annotations search cfi: ${annotation.cfi}")
                // A PDF bookmark's page becomes a position and a "page=N" fragment on the first
                // reading-order item; page null reads as "0", a non-numeric page makes toInt
                // throw, and an empty reading order makes first() throw.
                if (loanRecord?.isPdf == true) {
                    // En PDF, sin locator se construye uno a partir de la página
                    if (annotationUi.locator == null) {
                        val page = annotationUi.page ?: "0"
                        val pageInt = page.toInt()
                        val href = publication.readingOrder.first().href
                        val locations = Locator.Locations(
                            fragments = listOf("page=$pageInt"),
                            position = pageInt
                        )

                        // The link's media type is stored as the locator's type, or an empty
                        // string when the link has none.
                        val title = publication.readingOrder.first().type ?: ""

                        val locatorPdf = Locator(
                            href = href, type = title, locations = locations
                        )
                        Timber.d("locator pdf value for bookmark $locatorPdf")
                        annotationUi.locator = locatorPdf


                    }
                } else {
                    // The first resource whose href contains the text (or the reference when the
                    // text is empty) supplies the title; an empty search text is contained in
                    // every href, so the first resource then matches.
                    for (link in publication.resources) {
                        Timber.d("Annotations search link: ${link.href}")
                        // Si el texto viene vacío se usa la referencia como alternativa
                        val searchText = annotation.text?.ifEmpty { annotation.reference?.value } ?: ""
                        // The match is case-sensitive.
                        if (link.href.contains(
                                searchText, ignoreCase = false
                            )
                        ) {
                            Timber.d("Annotations found link: ${link.title}")
                            annotationUi = AnnotationMapper.map(
                                annotation, idLink = link.title, loanRecord
                            )
                            break

                        } else {
                            // Child links are matched on the text followed by a dot, so a text
                            // naming a file matches its href with any extension.
                            for (link2 in link.children) {
                                Timber.d(
                                    "Annotations search link: ${link2.href}"
                                )
                                if (link2.href.contains(
                                        "${annotation.text}.", ignoreCase = false
                                    )
                                ) {
                                    Timber.d("Annotations found link: ${link2.title}")
                                    annotationUi = AnnotationMapper.map(
                                        annotation,
                                        idLink = link2.title,
                                        loanRecord = loanRecord
                                    )
                                    // This break leaves only the children loop; the scan of later
                                    // resources continues, and a later match replaces this
                                    // mapping.
                                    break
                                }
                            }
                        }
                    }

                    // Runs for every non-PDF bookmark after the title lookup and sets a locator
                    // only when the stored location is missing.
                    annotationUi = checkBookmarkLocator(annotation, publication, annotationUi)

                }
            }

            return@map annotationUi
        }
        // Returns each item unchanged; this pass only logs each bookmark's highlight text.
        val final = result.map { it ->
            val locator = it.locator
            val highlight = locator?.text?.highlight
            Timber.d("Bookmark final locator text $highlight")

            it
        }
        return final

    }


    /**
     * The state is changed only when the delete flow emits; each emission removes the item from
     * the list copy taken at launch and publishes that copy. If the flow emits nothing the
     * annotation stays listed.
     */
    private fun deleteAnnotation(data: AnnotationUi, isLocal: Boolean = false) = viewModelScope.launch {
        _readerState.value.let { state ->
            val updateList = state.annotations.toMutableList()
            val ids = setOf(data.id)
            deleteAnnotationsUseCase
                .execute(ids)
                .collect {
                    updateList.remove(data)
                    _readerState.value = _readerState.value.copy(annotations = updateList)
                }
        }
    }

    fun onTooltipDismiss(id: AnnotationUi) {
        val highlightList = _readerState.value.annotations.toMutableList()
        highlightList.removeIf { it == id }
    }

    /**
     * Finds everything needed to open an annotation that lives in another stream: the stored
     * annotation by id, the stream item whose href equals the annotation's href, and that stream's
     * publication. Each failed step shows the streaming error and returns null, so callers only
     * check for null.
     */
    private suspend fun fetchAnnotationAndPublication(annotationUi: AnnotationUi): Pair<Annotation, Publication>? {
        val recordId = loanRecord?.recordId
        if (recordId == null) {
            showStreamingError("Record ID null")
            return null
        }

        val bookInfo = loanRecord?.bookInfo
        if (bookInfo == null) {
            showStreamingError("BookInfo null")
            return null
        }

        // used to find the annotation
        val annotationDomain = try {
            // Only the first emission of the local store is read.
            getLocalAnnotationsUseCase(recordId).first().find {
                it.id == annotationUi.id
            }
        } catch (t: Throwable) {
            showStreamingError("Error getLocalAnnotationsUseCase: ${t.message}")
            return null
        }
        if (annotationDomain == null) {
            showStreamingError("Annotation ID not found: ${annotationUi.id}")
            return null
        }

        // we are searching annotation's streamId here to give the steam index to the getPublicationUseCase
        val streamIndex = bookInfo.streamItems
            .indexOfFirst { it.href == annotationDomain.href }
        if (streamIndex < 0) {
            showStreamingError("StreamId not found. Href: ${annotationDomain.href}")
            return null
        }

        val publication = try {
            // Only the first emission of the stream load is used, and its second element is the
            // publication.
            getPublicationUseCase.getStreamPublication(recordId, streamIndex).first().second
        } catch (t: Throwable) {
            showStreamingError("Error getPublicationUseCase: ${t.message}")
            return null
        }

        if (publication == null) {
            showStreamingError("Publication null in index: $streamIndex")
            return null
        }

        return annotationDomain to publication
    }

    /**
     * Decides whether a bookmark lies on the visible EPUB page by text, since EPUB locators carry
     * no page number. The page text is prefixed with the locator's before text and newlines become
     * spaces. Bookmarks without locator text or a non-empty highlight are skipped, and the first
     * matching bookmark is returned.
     */
    private fun findBookmarkForVisiblePage(
        pageText: String,
        locator: Locator,
        annotations: List<AnnotationUi>
    ): AnnotationUi? {
        val beforeText = locator.text?.before ?: ""

        val combinedPageText = buildString {
            append(beforeText)
            append(pageText)
        }.replace("\n", " ")
        Timber.d("PageText finding bookmarks: $combinedPageText")
        // Tests run in order: either text contains the other, both are blank with the same href,
        // the before, highlight and after texts appear in that order, or the highlight appears
        // with either neighbour. For example, page "the cat sat on the mat" matches before "the
        // cat", highlight "sat", after "on the", because the joined "the cat sat on the" is
        // contained.
        return annotations.firstOrNull { bookmarkAnnotation ->
            val bookmarkLocator = bookmarkAnnotation.locator ?: return@firstOrNull false
            val textLocator = bookmarkLocator.text ?: return@firstOrNull false

            val highlightText = textLocator.highlight?.takeIf { it.isNotEmpty() } ?: return@firstOrNull false

            val highlightTextNormalized = highlightText.replace("\n", " ")
            val beforeTextBookmark = textLocator.before?.replace("\n", " ") ?: ""
            val quotedText = textLocator.after?.replace("\n", " ") ?: ""

            val bookmarkFullText = buildString {
                append(beforeTextBookmark)
                append(" ")
                append(highlightTextNormalized)
                append(" ")
                append(quotedText)
            }.replace("\n", " ")

            if (combinedPageText.isNotEmpty() &&
                (combinedPageText.contains(bookmarkFullText) || bookmarkFullText.contains(combinedPageText))) return@firstOrNull true

            if (combinedPageText.isBlank() && bookmarkFullText.isBlank()) {
                if (bookmarkAnnotation.locator?.href == locator.href) return@firstOrNull true
            }

            // An empty before or after text is found at index 0 and after any position, so with
            // empty neighbours the ordered test needs only the highlight.
            val beforeIndex = combinedPageText.indexOf(beforeTextBookmark)
            if (beforeIndex != -1) {
                val highlightIndex = combinedPageText.indexOf(highlightTextNormalized, beforeIndex + beforeTextBookmark.length)
                if (highlightIndex != -1) {
                    val quotedIndex = combinedPageText.indexOf(quotedText, highlightIndex + highlightTextNormalized.length)
                    if (quotedIndex != -1) return@firstOrNull true
                }
            }

            if (combinedPageText.contains(highlightTextNormalized)) {
                if (combinedPageText.contains(beforeTextBookmark) || combinedPageText.contains(quotedText)) return@firstOrNull true
            }

            false
        }
    }

    /**
     * Builds a new highlight or note from the selection: the note text goes in quotedText, the
     * percentage is totalProgression × 100 (0.375 gives 37.5, missing gives 0.0), and the record
     * id is empty when no loan is loaded.
     */
    private fun generateAnnotation(
        locator: Locator,
        color: AnnotationColor,
        note: String? = null
    ): Annotation {
        val version = ""
        return Annotation(
            _id = idGenerator.generate(),
            idAnnotation = version,
            idRecord = loanRecord?.recordId ?: "",
            isBookmark = false,
            quotedText = note ?: "",
            isNotInPersonalBookmark = false,
            highlightedText = locator.text.highlight,
            pageNumberIn = null,
            stringColorLight = color,
            isModified = false,
            creationDateGMT = System.currentTimeMillis(),
            percentage = locator.locations.totalProgression?.times(100) ?: 0.0,
            isRealBookMark = false,
            annotationLocators = AnnotationMapper.toAnnotationLocators(locator),
            idAnnotationStr = version
        )
    }

    /**
     * Builds a bookmark for the given position; the page number is stored only for streamed loans
     * and the saved locators only for other loans, both taken from currentLocator rather than the
     * argument for the locators and percentage.
     */
    private fun generateBookmarkAnnotation(locator: Locator? = null): Annotation {
        val textSelected = locator?.text

        // falls back to the highlight of the last reported locator; the value is not used further
        val highlightedText = if (locator == null || textSelected?.highlight == null) {
            _currentLocatorState.value?.locator?.text?.highlight
        } else {
            null
        }

        val version = ""

        return Annotation(
            _id = idGenerator.generate(),
            idAnnotation = version,
            idRecord = loanRecord?.recordId ?: "",
            isBookmark = true,
            quotedText = "",
            isNotInPersonalBookmark = false,
            pageNumberIn = if (loanRecord?.isStreaming == true) {
                // EPUB streams store the raw position; a missing position becomes the string
                // "null" through Kotlin's nullable toString. Other streams store position plus
                // stream offset, for example 5 + 20 gives "25".
                if (loanRecord?.format == LoanFormat.EPUB) {
                    locator?.locations?.position.toString()
                } else {
                    val currentPage = locator?.locations?.position ?: 0
                    (currentPage + (currentStreamInfo?.pageOffset ?: 0)).toString()
                }
            } else null,
            highlightedText = null,
            stringColorLight = null,
            isModified = false,
            creationDateGMT = System.currentTimeMillis(),
            percentage = currentLocator?.let { getProgression(it) } ?: 0.0,
            isRealBookMark = false,
            idAnnotationStr = version,
            annotationLocators = if (loanRecord?.isStreaming == true) null else currentLocator?.let { AnnotationMapper.toAnnotationLocators(it) }
        )
    }

    /**
     * Builds the contents list: one entry per stream item for streamed loans, otherwise the table
     * of contents with each top-level link followed by its direct children flagged as nested.
     * Returns an empty list when neither source is present.
     */
    internal fun generateChapters(
        links: List<Link>?
    ): List<Chapter> {
        // Start page is the previous item's page count times the item index, so equal-sized items
        // are assumed: with 50-page items, index 2 is titled from 100 to 150. A later item with a
        // null pageCount makes the !! throw.
        val index = if (loanRecord?.isStreaming == true) {
            loanRecord?.bookInfo?.streamItems
                ?.mapIndexed { indexStreams, streamInfo ->
                    when (indexStreams == 0) {
                        true -> Chapter(
                            String.format(pdfIndexTitle, 0, streamInfo.pageCount),
                            false,
                            Link(href = streamInfo.href.orEmpty())
                        )

                        else -> Chapter(
                            String.format(
                                pdfIndexTitle,
                                (loanRecord?.bookInfo?.streamItems!![indexStreams - 1].pageCount ?: 0) * indexStreams,
                                (loanRecord?.bookInfo?.streamItems!![indexStreams - 1].pageCount ?: 0) * indexStreams + streamInfo.pageCount!!
                            ),
                            false,
                            Link(href = streamInfo.href.orEmpty())
                        )
                    }
                }
        } else {
            // Only one level of children is included; deeper descendants are left out.
            links?.map { link ->
                val chapters = mutableListOf(
                    AnnotationMapper.toChapter(link, false)
                )
                link.children.map { child ->
                    AnnotationMapper.toChapter(child, true)
                }.let(chapters::addAll)
                chapters.toList()
            }?.flatten()
        }
        return index.orEmpty()
    }

    /**
     * Returns the title of the first contents link whose href contains the given text, or that
     * text itself when none does.
     */
    private fun getAnnotationTitle(originalPdfIndex: List<Link>, pdfIndex: String): String {
        val title =
            originalPdfIndex.find { it.href.contains(pdfIndex) }?.title ?: pdfIndex
        return title
    }

    /**
     * Collects the local annotations for as long as the flow runs, rebuilding both lists on every
     * emission. onCreate calls it only after the publication flow completes, so the publication
     * used for searching is already set.
     */
    internal suspend fun getAnnotations(publicationId: String) {
        getLocalAnnotationsUseCase.execute(publicationId).collect { allAnnotations ->
            val listBookmarks = mutableListOf<Annotation>()
            val listAnnotations = mutableListOf<Annotation>()

            allAnnotations.forEach {
                if (it.isBookmark) listBookmarks.add(it) else listAnnotations.add(it)
            }

            // update may run its block more than once if another writer changes the state
            // meanwhile, which would repeat the searches.
            _readerState.update { currentState ->
                val bookmarks = createBookmarks(listBookmarks)

                // Only PDFs recompute the bookmark flag here; for other books the previous flag is
                // kept, and no current locator gives false.
                val hasBookmarkInCurrentLocation = currentLocator?.let { currentLocator ->
                    if (loanRecord?.isPdf == true)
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

    /**
     * Average per-page progression step, or 0.0 when none is recorded; getPageProgression reads it
     * only when the map is not empty.
     */
    private fun getAverageDiff() =
        if (progressionAverageDiff.isEmpty()) 0.0 else progressionAverageDiff.values.average()

    /**
     * One-based page number for the progress display.
     */
    internal fun getCurrentPosition(): Int {
        val loanRecord = loanRecord
        var position = loanRecord?.let {
            calculateRealPageIndex(loanRecord)
        } ?: 0
        // Streamed PDFs return the locator's position as it is, without the +1; other PDFs use the
        // book-wide index from calculateRealPageIndex.
        if (loanRecord?.isPdf == true) {
            if (loanRecord.type == LoanType.STREAMING)
                currentLocator?.locations?.position?.let { return it }
        } else {
            // Reflowable books estimate the page from the average step: progression 0.3 with step
            // 0.015 gives 20, returned as 21.
            position = (progression / getAverageDiff()).toInt()
        }
        return position + 1
    }

    /**
     * Falls back to the current href, or "0" without a locator, and asks the use case for the
     * stream URL of the current position whenever a loan is loaded.
     */
    private fun getCurrentStreamPDF(): String {
        var streamUrl = currentLocator?.href ?: "0"

        loanRecord?.let {
            val currentPageNumber = currentLocator?.locations?.position ?: 0
            streamUrl = getPublicationUseCase.getStreamUrl(it, currentPageNumber.toString())
        }
        return streamUrl
    }

    /**
     * Maps a one-based book-wide page number to a locator inside the stream that holds it. With
     * items of 10 and 12 pages, index 15 skips the first item (10 pages covered) and gives
     * position 15 − 10 − 1 = 4. An index past every item leaves 0 and returns the first position,
     * and an index of 0 or less yields a negative index that the list rejects.
     */
    internal fun getLocatorFromPage(streamItems: List<StreamItem>, positions: List<Locator>, index: Int): Locator {
        var currentIndex = 0
        var itemCoveredPages = 0
        for (streamItem in streamItems) {
            if (index <= (streamItem.pageCount ?: 0) + itemCoveredPages) {
                currentIndex = (index - itemCoveredPages) - 1
                break
            }
            itemCoveredPages += streamItem.pageCount ?: 0
        }
        return positions[currentIndex]
    }

    /**
     * Builds page progress by one of three rules: PDFs use the real page number over the known
     * page total, reflowable books with recorded steps estimate both from the average step, and
     * otherwise only a percentage from the use case is given with pages 0.
     */
    private fun getPageProgression(locatorCurrent: Locator): ReaderProgress.PageProgress {
        if (loanRecord?.isPdf == true) {
            val currentPosition = getCurrentPosition()
            // For example page 30 of 120 gives a percentage of 25; the fraction is truncated.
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
        // The total is the number of steps in the whole book: a step of 0.015 gives 66 pages.
        if (progressionAverageDiff.isNotEmpty()) {
            val currentPosition = getCurrentPosition()
            val totalPage = (1 / getAverageDiff()).toInt()
            return ReaderProgress.PageProgress(
                currentPosition = currentPosition,
                totalPage = totalPage,
                percentage = ((currentPosition.toFloat() / totalPage.toFloat()) * 100).toInt()
            )
        } else {

            // Without a loan the percentage is 0.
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

    /**
     * A stored progression is preferred once one exists and the live value is non-zero: 0.427
     * gives 42, truncated. Otherwise the percentage is computed from the locator, and without a
     * loan it is 0.
     */
    private fun getPercentageProgression(locator: Locator) : ReaderProgress.PercentageProgress {
        Timber.d("calculate percentage from: ${locator.locations.progression} ${locator.locations.totalProgression}")
        this.loanRecord?.let {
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



    /**
     * Returns a percentage from 0 to 100, or 0.0 without a loan.
     */
    private fun getProgression(locatorCurrent: Locator): Double {
        return this.loanRecord?.let {
            // Streamed PDFs use the locator's own totalProgression when present; other PDFs ask
            // the use case with the book-wide page index, which needs bookInfo.
            val totalProgression = if(it.isPdf) {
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

            totalProgression * 100
        } ?: 0.0
    }

    /**
     * Loads one stream or chapter of the loan and hands every emitted result to a
     * PublicationCollector together with where to open it: a fraction, whether the move came from
     * the previous stream, or a page position.
     */
    private suspend fun getPublication(
        loanRecord: LoanRecord,
        chapter: Int,
        progressionToLoad: Float = 0f,
        fromPreviousStream: Boolean = false,
        streamedPosition: Int? = null
    ) {
        // isLoadingStreaming is raised only for types other than STREAMING, while loading is
        // raised for every load.
        if (loanRecord.type != LoanType.STREAMING)
            isLoadingStreaming = true
        loading = true
        Timber.d("getting publication loading:${_readerState.value.loading}")
        getPublicationUseCase.publicationFlow(
            loanRecord.publicationId,
            chapter
        ).catch {
            // All errors reset the streaming and loading flags, but only an IOException sets
            // streamingError; other errors end the flow without a reader state change.
            isLoadingStreaming = false
            loading = false
            when (it) {
                is IOException -> {
                    _readerState.update { state ->
                        state.copy(streamingError = true)
                    }
                }
            }
        }.collect(
            PublicationCollector(this, fromPreviousStream, streamedPosition, loanRecord, chapter, progressionToLoad)
        )

    }


    /**
     * Landscape shows two pages at once, any other or unknown orientation one; the first and last
     * page checks widen by this count.
     */
    private fun getVisiblePageCount(): Int {
        return when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> 2
            else -> 1
        }
    }

    /**
     * True when the reader is at the very start of a stream that is not the first one, so a
     * backward move should load the previous stream.
     */
    private fun isFirstPageInStream(): Boolean {
        // 1. Verificar que tengamos la información necesaria
        val streamInfo = currentStreamInfo ?: return false

        // 2. Obtener total de páginas en el stream
        val streamTotalPages = streamInfo.pageCount

        // 3. Determinar si actualmente estamos en el rango de PRIMERAS PÁGINAS
        val currentProgression = currentLocator?.locations?.totalProgression ?: 1.0
        // For example with 20 pages in portrait, the page index must be 0 and progression at most
        // 1 / 20 = 0.05; a missing progression reads as 1.0 and fails the test.
        val isFirstPage = currentPageIndex < getVisiblePageCount()
        val progressionCondition = currentProgression <= (getVisiblePageCount().toDouble() / streamTotalPages)
        // True when the current stream is not the book's first stream.
        val validStates =  currentStreamInfo?.streamId != loanRecord?.bookInfo?.streamItems?.firstOrNull()?.streamId

        return isFirstPage && progressionCondition && validStates
    }

    /**
     * True when the reader is on the last visible pages of a stream that is not the book's last
     * stream, so a forward move should load the next stream.
     */
    private fun isLastPageInStream(): Boolean {
        // Verificar que tengamos la información necesaria
        val streamInfo = currentStreamInfo ?: return false
        val streamTotalPages = streamInfo.pageCount

        // Determinar si actualmente estamos en las ÚLTIMAS PÁGINAS
        val currentProgression = currentLocator?.locations?.totalProgression ?: 0.0
        val visiblePages = getVisiblePageCount()
        // For example with 20 pages in landscape, the page index must be at least 18 and
        // progression at least 1 − 2 / 20 = 0.9; a missing progression reads as 0.0 and fails.
        val isLastPage = currentPageIndex >= streamTotalPages - visiblePages
        val progressionCondition = currentProgression >= (1.0 - (1.0 / streamTotalPages) * visiblePages)
        // This flag is true when the current stream is the last one, and the result negates it.
        val isNotOnLastChapter = currentStreamInfo?.streamId == loanRecord?.bookInfo?.streamItems?.lastOrNull()?.streamId

        // Verificar estados
        return isLastPage && progressionCondition && !isNotOnLastChapter
    }


    /**
     * Does nothing until a loan is loaded; the work runs in LoadNextStreamContinuation.
     */
    private fun loadNextStream() {
        loanRecord?.let {
            viewModelScope.launch {
                LoadNextStreamContinuation(it, this@ReaderViewModel).invoke()
            }
        }
    }

    /**
     * Does nothing until a loan is loaded; the work runs in LoadPreviousStreamContinuation.
     */
    private fun loadPreviousStream() {
        loanRecord?.let {
            viewModelScope.launch {
                LoadPreviousStreamContinuation(it, this@ReaderViewModel).invoke()
            }
        }
    }

    /**
     * Saves the current position as the last reading point; nothing is saved before a locator
     * exists, when the mapper gives no request, or without a loan. source is the label passed on
     * with the save.
     */
    private fun saveLastReading(source: String? = null) {
        val locatorToSave: Locator = currentLocator ?: return
        val locationRequest: LocationRequest? = AnnotationMapper.toLocations(locatorToSave)

        if (locationRequest != null) {
            Timber.d("saving last reading ${locationRequest}")
            // reset() is called on the request's progression before it is saved.
            locationRequest.progression?.reset()
            loanRecord?.let {
                viewModelScope.launch {
                    saveLastReadingAction(locationRequest, it, this@ReaderViewModel, source)
                }
            }
        }
    }

    /**
     * Finds the occurrence of a selection nearest to a known hit, inside the same file, by an
     * exact case-sensitive search and returns it with its before text and highlight filled in.
     * Returns null only when the search cannot start; otherwise a locator is always returned,
     * falling back to the given one.
     */
    private suspend fun searchTextNearLocator(
        currentSelectLocator: Locator,
        selectionText: String,
        selectionBefore: String?,
        publication: Publication
    ): Locator? {

        // Query is the trimmed before text, a space and the first line of the selection: before
        // "It was" and selection "the best\nof times" give "It was the best".
        val highlightText =
            "${selectionBefore?.trim()} ${selectionText.split("\n").firstOrNull()}"

        val searchIterator = publication.search(
            highlightText,
            SearchService.Options(
                caseSensitive = true,
                wholeWord = false,
                exact = true
            )
        ).getOrNull() ?: return null

        // Every result page is drained before choosing, so all hits are compared.
        val allResults = mutableListOf<LocatorCollection>()
        while (true) {
            val result = searchIterator.next().getOrNull() ?: break
            allResults.add(result)
        }
        val items = allResults.flatMap { it.locators }

        // Only hits in the same resource as the known hit are kept, then sorted by distance from
        // it.
        val filteredResults: MutableList<Locator> = items.filter { locator ->
            locator.href == currentSelectLocator.href
        }.toMutableList()

        val sortedResults = filteredResults.sortedWith(
            DistanceComparator(
                this,
                currentSelectLocator
            )
        )

        // First choice is the nearest hit at a non-zero distance whose after text does not contain
        // the last 20 characters of the before text; then the nearest non-zero hit; then the
        // nearest hit; then the given locator.
        var newSelectLocator = sortedResults.firstOrNull { locator ->
            if (selectionBefore != null) {
                distanceBetween(locator, currentSelectLocator) > 0 &&
                        !(locator.text.after?.contains(selectionBefore.takeLast(20)) ?: false)
            } else {
                true
            }
        }

        if (newSelectLocator == null) {
            newSelectLocator = sortedResults.firstOrNull { locator ->
                distanceBetween(locator, currentSelectLocator) > 0
            }
        }

        if (newSelectLocator == null) {
            newSelectLocator = sortedResults.firstOrNull()
        }

        newSelectLocator = newSelectLocator ?: currentSelectLocator

        // An empty selection keeps the found locator's own highlight.
        var highlight =
            if (selectionText.isEmpty()) newSelectLocator.text.highlight else selectionText

        // The before text becomes the found before text, trimmed, followed by a space and the
        // given before text.
        newSelectLocator = newSelectLocator.copy(
            text = newSelectLocator.text.copy(
                before = "${newSelectLocator.text.before?.trim()} $selectionBefore",
                highlight = highlight
            )
        )

        return newSelectLocator
    }

    /**
     * Highlights, notes and bookmarks are all posted here, and each result is handled by
     * BookmarkCollector with this model.
     */
    private fun saveAnnotation(annotation: Annotation): Job {
        return viewModelScope.launch {
            postAnnotationUseCase.execute(annotation).collect(
                BookmarkCollector(
                    annotation,
                    this@ReaderViewModel
                )
            )
        }
    }

    /**
     * Moves a PDF to a new place. Types other than LoanType.PDF reload the stream at index
     * position with the fraction; downloaded PDFs jump inside the loaded publication using offset
     * as a percentage of its positions.
     */
    private suspend fun updatePositionForPDF(
        loanRecord: LoanRecord,
        position: Int,
        fraction: Float = 0f,
        offset: Float = 0f,
        fromPreviousStream: Boolean = false
    ) {
        if (loanRecord.type != LoanType.PDF) {
            getPublication(loanRecord, position, fraction, fromPreviousStream)
        } else {
            val publication = publicationState.value.publication ?: return
            val positions = loadPositions(publication)
            positions?.let {
                // offset 37 over 200 positions gives 74 − 1 = 73; offset 0 gives −1, clamped to 0.
                // The positions list must be non-empty for the clamp range to be valid.
                val index = (it.size * offset / 100).roundToInt() - 1
                val locatorIndex = index.coerceIn(0, it.size - 1)

                val locator = it[locatorIndex]
                Timber.d("new locator pdf index: ${index}")
                Timber.d("new locator pdf value: ${locator}")

                _readerNavigateState.value = locator
            }
        }
    }


    /**
     * pageNumber is used as the stream index to load and position as the page to open inside it.
     */
    suspend fun updatePositionForStreamedPDF(loanRecord: LoanRecord, pageNumber: Int, position: Int) {
        getPublication(loanRecord, pageNumber, 0f, streamedPosition = position)
    }

    /**
     * Clears the spinner and raises the streaming error flag, which the UI clears again through
     * onStreamingErrorShown.
     */
    private fun showStreamingError(errorMessage: String?) {
        Timber.d("Error streaming message: $errorMessage")
        _readerState.update { currentState ->
            currentState.copy(
                loading = false,
                streamingError = true
            )
        }
    }

    /**
     * The field is set at once, while progression is updated in a launched coroutine.
     */
    private fun setCurrentLocator(locator: Locator) {
        currentLocator = locator
        calculateCurrentProgression(locator)
    }

    /**
     * Default tolerance 0.01: 0.505 and 0.51 are nearly equal, 0.50 and 0.52 are not.
     */
    private fun nearlyEqual(a: Double, b: Double, epsilon: Double = 0.01): Boolean =
        abs(a - b) <= epsilon

    /**
     * Opens an annotation stored without a locator: its stream's publication is loaded and the
     * locator is found by text search. A failed lookup only shows the streaming error; a search
     * with no hit sets a null navigation request.
     */
    private fun openAnnotationInStreaming(
        annotation: AnnotationUi,
    ) {

        viewModelScope.launch {
            val values = fetchAnnotationAndPublication(annotation)
            if (values != null) {
                val ann = values.first
                val pub = values.second
                val locator = checkAnnotationLocator(ann, pub, annotation).locator
                nextLocator = locator
                _readerNavigateState.value = locator
            }
        }
    }

    /**
     * Called with the text of the visible EPUB page; the found bookmark, or none, sets
     * currentBookmarkId and the bookmark flag. Nothing happens before the first locator.
     */
    fun epubPageText(text: String) {
        currentLocator?.let {
            val bookmark =
                findBookmarkForVisiblePage(text, it, _readerState.value.bookmarks)

            currentBookmarkId = bookmark?.id
            _readerState.update { state ->
                state.copy(hasBookmarkInCurrentLocation = bookmark != null
                )
            }
        }
    }

    /**
     * Colour events are logged only for plain highlights, as a note arrives with text; both kinds
     * are saved the same way.
     */
    fun onAddAnnotation(
        locator: Locator,
        color: AnnotationColor,
        text: String? = null
    ) {
        if (text == null) {
            when (color) {
                AnnotationColor.GREEN -> analytics.logEvent("EVENT_ADD_HIGHLIGHT_GREEN")
                AnnotationColor.YELLOW -> analytics.logEvent("EVENT_ADD_HIGHLIGHT_YELLOW")
                AnnotationColor.BLUE -> analytics.logEvent("EVENT_ADD_HIGHLIGHT_BLUE")
                else -> {}
            }
        }
        saveAnnotation(generateAnnotation(locator, color, text))
    }

    /**
     * The bookmark is built from currentLocator, which may still be null.
     */
    fun onAddBookmark(fromBar: Boolean) {
        if (fromBar) analytics.logEvent("EVENT_ADD_BOOKMARK_FROM_BAR")
        else analytics.logEvent("EVENT_ADD_BOOKMARK_FROM_PAGE")

        saveAnnotation(generateBookmarkAnnotation(currentLocator))
    }

    /**
     * Jumps to a highlight, note or bookmark from the contents list and then closes it. A streamed
     * loan also runs AnnotationClickContinuation, which reloads the stream that holds the
     * annotation's progression, so both the navigation request and the stream move can happen for
     * one click.
     */
    fun onAnnotationClicked(annotationUi: AnnotationUi, isBookmark: Boolean) {
        avoidCalculateProgression = true
        if (isBookmark) {
            analytics.logEvent("EVENT_GO_TO_BOOKMARK")
        } else {
            if (annotationUi.text.isNullOrEmpty()) {
                analytics.logEvent("EVENT_GO_TO_HIGHLIGHT")
            } else {
                analytics.logEvent("EVENT_GO_TO_NOTE")
            }
        }

        Timber.d("ReaderViewModel loading onAnnotationClicked ${annotationUi.locator?.locations?.progression} ${annotationUi.locator?.locations?.totalProgression}")

        // Loading shows only when changing file, and never for print loans.
        if (annotationUi.locator?.href != currentLocator?.href) {
            val isNotPhysicalBook = loanRecord?.type != LoanType.PRINT_LOAN
            _readerState.update { it.copy(loading = isNotPhysicalBook) }

            // Without a locator the annotation is resolved by a text search in its own stream.
            if (annotationUi.locator == null) {
                openAnnotationInStreaming(annotationUi)
            } else {
                nextLocator = annotationUi.locator
                _readerNavigateState.value = nextLocator
            }
        } else {
            nextLocator = annotationUi.locator
            _readerNavigateState.value = nextLocator
        }

        // The progression is stored as a percentage and divided by 100 to find the stream index
        // and the fraction inside it.
        loanRecord?.takeIf { it.isStreaming }?.let {
            val streamPosition: Pair<Int, Float> =
                getStreamIndexAndPartialProgressFromProgressUseCase
                    .execute(annotationUi.progression / 100.0, it)

            viewModelScope.launch {
                AnnotationClickContinuation(
                    loanRecord = it,
                    model = this@ReaderViewModel,
                    position = streamPosition,
                    annotation = annotationUi
                ).invoke()
            }
        }

        onContentsClosed()
    }

    fun onConnectionErrorShown() {
        _readerState.update { it.copy(noConnectionError = false) }
    }

    fun onContentTapped() {
        Timber.d("content tapped ")
        // With TalkBack enabled the bar is always kept visible, since true OR anything is true.
        _readerState.update { it.copy(bottomBarIsVisible = !it.bottomBarIsVisible || talkBackEnabled) }
    }

    /**
     * Emits a one-shot event for the UI and always shows the bottom bar.
     */
    fun onContentsClosed() {
        _onContentsClosed.value = Event(true)
        _readerState.update { it.copy(bottomBarIsVisible = true) }
    }

    fun onContentsViewClicked() {
        analytics.logEvent("EVENT_TOC_BOOKMARKS_NOTES")
        _readerState.update {
            it.copy(
                showDestination = Destination.CONTENTS
            )
        }
    }

    /**
     * Must be the first call: it stores the record id and TalkBack mode, shows loading, then
     * collects the publication flow into InitialStateCollector. Any error goes to
     * OnCreateErrorContinuation. TTS is disabled when no configuration is stored.
     */
    fun onCreate(recordId: String, talkBackEnabled: Boolean) {
        this.talkBackEnabled = talkBackEnabled
        this.recordId = recordId

        _readerState.update {
            it.copy(
                loading = true,
                bottomBarIsVisible = talkBackEnabled,
                isTTSEnabled = getConfiguration.load()?.isTtsEnabled() ?: false
            )
        }

        viewModelScope.launch {
            getPublicationUseCase.execute(recordId)
                .catch { throwable -> OnCreateErrorContinuation(this@ReaderViewModel).invoke(throwable) }
                .collect(
                    InitialStateCollector(
                        this@ReaderViewModel
                    )
                )

            // Runs only after the publication flow completes, so annotation searches see the
            // loaded publication.
            getAnnotations(recordId)
        }
    }

    fun onDeleteAnnotation(annotationUi: AnnotationUi) {
        if (annotationUi.text.isNullOrEmpty())
            analytics.logEvent("EVENT_DELETE_HIGHLIGHT_FROM_SECTION")
        else
            analytics.logEvent("EVENT_DELETE_NOTE_FROM_SECTION")

        deleteAnnotation(annotationUi)
    }

    /**
     * The event is logged even when no bookmark is on the current page; the deletion itself needs
     * currentBookmarkId.
     */
    fun onDeleteCurrentBookmark(fromBar: Boolean) {
        if (fromBar) analytics.logEvent("EVENT_DELETE_BOOKMARK_FROM_BAR")
        else analytics.logEvent("EVENT_DELETE_BOOKMARK_FROM_PAGE")

        viewModelScope.launch {
            val id = currentBookmarkId ?: return@launch
            deleteAnnotationsUseCase.execute(setOf(id))
                .collect(BookmarkRemovalCollector(this@ReaderViewModel))
        }
    }

    /**
     * Deletes every annotation held by the deletion repository in one call; errors are dropped by
     * the empty catch, and deleteMode is passed on to AnnotationDeleteCollector.
     */
    fun onDeleteSelectedAnnotations(deleteMode: Boolean): Job {
        return viewModelScope.launch {
            val annotations = annotationsToBeDeletedRepository.get()

            val ids: Set<String> = annotations.map { it.id }.toSet()
            deleteAnnotationsUseCase.execute(ids)
                .catch { }
                .collect(AnnotationDeleteCollector(this@ReaderViewModel, deleteMode))
        }
    }

    fun onDestinationShown() {
        _readerState.update { it.copy(showDestination = Destination.NONE) }
    }

    /**
     * Resources are released for any loan that is not a print loan, including when no loan was
     * loaded, where the id passed is null.
     */
    fun onDestroyView() {
        if (loanRecord?.type != LoanType.PRINT_LOAN) {
            ReaderResources.release(loanRecord?.id)
        }
    }

    /**
     * Four events cover the cases: without text it is an added note, with text an edited one, each
     * from the page when fromDetails is true and from the section otherwise.
     */
    fun onEditNote(annotationUi: AnnotationUi, fromDetails: Boolean) {
        if (annotationUi.text.isNullOrEmpty()) {
            if (fromDetails) analytics.logEvent("EVENT_ADD_NOTE_FROM_PAGE")
            else analytics.logEvent("EVENT_ADD_NOTE_FROM_SECTION")
        } else if (fromDetails) analytics.logEvent("EVENT_EDIT_NOTE_FROM_PAGE")
        else analytics.logEvent("EVENT_EDIT_NOTE_FROM_SECTION")

        // Does nothing if the annotation has no locator.
        val locator = annotationUi.locator ?: return
        onNoteClicked(locator, annotationUi.id, annotationUi.text)
    }

    /**
     * Handles a page change in a chapter-loaded book: records stats, saves the last reading point,
     * takes the text of the new page, and loads the chapter for href if it is not already shown or
     * loading.
     */
    fun onEpubPageChanged(locator: Locator?, href: String) {
        // Stats are recorded with the progression of the previous locator, since the new one is
        // applied below.
        statsHelper.recordProgression(currentLocator?.locations?.totalProgression ?: 0.0)
        // The first five words of the page text label the save.
        val fitstElement = locator?.text?.highlight?.split(" ")?.take(5)?.joinToString(" ")
        saveLastReading(fitstElement)

        locator?.let {
            // Only the text is taken from the navigator's locator; href and locations stay those
            // of currentLocator. Without a current locator nothing changes.
            currentLocator?.copy(text = locator.text)?.let(::setCurrentLocator)
        }

        Timber.d("ReaderViewModel pageChanged: $currentLocator")
        Timber.d("ReaderViewModel fitstElement: ${locator?.text?.highlight?.split(" ")?.take(5)?.joinToString(" ")}")
        // Returned loans stop here and clear the spinner, so no chapter is fetched.
        if (loanRecord?.status == LoanStatus.RETURNED) {
            _readerState.update {
                it.copy(loading = false)
            }
            return
        }
        // A chapter that is already shown or already loading is not requested again.
        if (currentHref != href && loadingHref != href) {
            Timber.d("ReaderViewModel changing chapter to $href")
            // While a load runs only the latest request is kept in nextHref, replacing any earlier
            // queued one.
            if (loading) {
                Timber.d("ReaderViewModel loading, saving for next download $href")
                nextHref = href
            } else {
                loading = true
                loadingHref = href
                loanRecord?.let {
                    viewModelScope.launch {
                        // onFinish clears loading first, so the queued chapter can start through
                        // the recursive call, and only then empties the queue.
                        getPublicationUseCase.getPublication(loanRecord!!.recordId, href, onFinish = {
                            loading = false
                            if (nextHref != null) {
                                onEpubPageChanged(null, nextHref!!)
                            }
                            nextHref = null
                            _readerState.update { state -> state.copy(loading = false) }
                        })
                            .catch { throwable -> _readerState.update { state -> state.copy(errorText = throwable.message) } }
                            .onCompletion { if (loadingHref == href) loadingHref = null }
                            .collect { currentHref = href }
                    }
                }

            }

        }
    }

    /**
     * Turns PDF pages by fling: a velocity below −3000 on either axis moves forward, above 3000
     * moves back. At the last or first page of a stream the fling loads the adjacent stream
     * instead; otherwise the page turns only when posX or posY is true. Returned loans and running
     * loads ignore flings.
     */
    fun onFling(velX: Float, velY: Float, posX: Boolean, posY: Boolean) {
        if (loanRecord?.isPdf == true &&
            loanRecord?.status != LoanStatus.RETURNED &&
            !loading
        ) {
            Timber.d("ReaderViewModel href: $currentHref ${currentLocator?.locations?.progression} ${currentLocator?.locations?.totalProgression} ${currentLocator?.locations?.position}")
            Timber.d("ReaderViewModel ${publicationState.value.publication?.tableOfContents?.size}")
            Timber.d("ReaderViewModel onFling currentPage: $currentPageIndex $lastFlingPage")

            // Both the forward and backward tests run on each call; for example velX −4000 and
            // velY 0 satisfies only the forward one.
            if (isLastPageInStream() && (velX < -3000 || velY < -3000)) {
                Timber.d("ReaderViewModel CAMBIO A SIGUIENTE ARCHIVO!!!!!!!!!!!!!!!!!!!!!!!")
                lastFlingPage = -1

                loadNextStream()
            } else if (velX < -3000 || velY < -3000) {
                if (posX)
                    onNextPageClicked()
                lastFlingPage = currentPageIndex
            }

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

    /**
     * Only the first selected annotation is cleared; with none selected nothing changes.
     */
    fun onHighlightDeselect() {
        val mutableAnnotations = _readerState.value.annotations.toMutableList()
        val anSelected = mutableAnnotations.indexOfFirst { it.isSelected }
        if (anSelected == -1) {
            return
        }

        mutableAnnotations[anSelected] = mutableAnnotations[anSelected].copy(isSelected = false)
        _readerState.update { it.copy(annotations = mutableAnnotations) }
    }

    /**
     * Marks the annotation as selected and opens the popup at the given bounds; other annotations
     * keep their selection flag, and an unknown id does nothing.
     */
    fun onHighlightSelected(id: String, top: Float, bottom: Float, left: Float, right: Float) {
        val mutableAnnotations = _readerState.value.annotations.toMutableList()
        val anSelected = mutableAnnotations.indexOfFirst { it.id == id }
        if (anSelected == -1) {
            return
        }
        mutableAnnotations[anSelected] = mutableAnnotations[anSelected].copy(isSelected = true)
        Timber.d("ReaderViewModel OnTextSelected ${mutableAnnotations[anSelected]}")
        _readerState.update {
            it.copy(
                annotations = mutableAnnotations,
                highlightPopup = HighlightPopup(
                    annotation = mutableAnnotations[anSelected],
                    left = left,
                    top = top,
                    right = right,
                    bottom = bottom
                )
            )
        }
    }

    fun onHighlightShown() {
        _readerState.update { it.copy(highlightPopup = null) }
    }

    /**
     * Loading shows only when the link points to another file and the loan is not returned.
     */
    fun onLinkSelected(link: Link) {
        analytics.track("EVENT_GO_TO_CHAPTER")

        if (link.href != currentLocator?.href) {
            _readerState.update {
                it.copy(loading = loanRecord?.status != LoanStatus.RETURNED)
            }
        }
        // A streamed PDF loads the link's stream; a downloaded PDF, whole in the publication like
        // an EPUB, goes to the link's locator.
        if (loanRecord?.isPdf == true && loanRecord?.type != LoanType.PDF) {
            viewModelScope.launch {
                updatePositionForPDF(
                    loanRecord!!,
                    loanRecord!!.bookInfo!!.streamItems.indexOfFirst { it.href == link.href }
                )
            }
        } else {
            // Null when no publication is loaded, which clears any pending navigation.
            _readerNavigateState.value = publicationState.value.publication?.locatorFromLink(link)
        }
    }

    fun onLoadingChapterShown() {
        _readerState.update { it.copy(loadingChapter = null) }
    }

    /**
     * Main position callback from the navigator. It updates the current locator, recomputes
     * whole-book progression, publishes the reported locator and refreshes the bookmark flag. For
     * EPUBs it also measures the progression step of a page turn, one value per chapter, for page
     * counts.
     */
    fun onLocatorUpdate(currentLocator: Locator, navigatorLocator: Locator?, source: LocatorSource) {
        Timber.d("LocatorUpdate: current locator updated $currentLocator")
        // Reports that arrive while the orientation delay runs are dropped.
        if(onChangeOrientationProcess?.isActive == true){
            return
        }
        // Fixed-layout and PDF books also take the chapter-loading path, with the href of the
        // current locator.
        if (_readerState.value.isFixedOrPDF) {
            onEpubPageChanged(navigatorLocator, currentLocator.href)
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
                    // The first change after re-arming is stored as the chapter's page step and
                    // suspends measuring: 0.200 to 0.205 records 0.005. Changes within 1e-5 or
                    // from a zero progression are not recorded.
                    if(progression != newProgression && progression!= 0.0 && !nearlyEqual(progression, newProgression, 1e-5)){
                        avoidCalculateProgression = true
                        progressionAverageDiff[currentLocator.href] = abs(progression - newProgression)
                    }
                    progression = newProgression
                }else{
                    // currentLocatorState still holds the previous report here, as it is
                    // overwritten below; measuring restarts when the chapter changed or no step is
                    // stored yet.
                    if(currentLocatorState.value?.locator?.href != currentLocator.href || progressionAverageDiff.size==0){
                        avoidCalculateProgression = false
                    }
                    progression = newProgression
                }
            } else if (it.isPdf) {
                progression = getProgression(currentLocator) / 100
            }
        }
        Timber.d("Locator update: $currentLocator")
        if (navigatorLocator != null) {
            _currentLocatorState.value = CurrentLocator(navigatorLocator, source)
        } else {
            _currentLocatorState.value = CurrentLocator(currentLocator, source)
        }

        // PDFs recompute the bookmark flag from positions; other books keep the value set by
        // epubPageText. The spinner is cleared for PDFs only.
        val newBookmarksState = if (loanRecord?.isPdf == true) checkHasBookmarkInLocatorForPDF(currentLocator, readerState.value.bookmarks)
        else _readerState.value.hasBookmarkInCurrentLocation
        _readerState.update {
            it.copy(
                hasBookmarkInCurrentLocation = newBookmarksState,
                loading = loanRecord?.isPdf != true && it.loading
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

    /**
     * Ignored while a stream loads. A streamed loan at the end of a stream loads the next stream;
     * otherwise a RIGHT page turn is requested unless a chapter is loading, and the UI resets it
     * through onNavigateToAdjacentPageDone.
     */
    fun onNextPageClicked() {
        if (isLoadingStreaming) return

        // The last-page test runs only for streamed loans.
        if (loanRecord?.isStreaming == true && isLastPageInStream()) {
            loadNextStream()
        } else if (readerState.value.loadingChapter == null) {
            _readerState.update { it.copy(pageDirection = PageDirection.RIGHT) }
        }
    }

    /**
     * Opens the note editor for a position; progression measuring is suspended as the note screen
     * takes over the page.
     */
    fun onNoteClicked(
        locator: Locator,
        idAnnotation: String? = null,
        noteCurrent: String? = null
    ) {
        avoidCalculateProgression = true
        _readerState.update {
            it.copy(
                talkBackEnabled = talkBackEnabled,
                showDestination = Destination.NOTE(locator, idAnnotation, noteCurrent)
            )
        }
    }

    fun onNoteClosed() {
        _onNoteClosed.value = Event(true)
    }

    /**
     * A null locator ignores the note even when editing; a known id updates the note, otherwise a
     * new yellow note is created.
     */
    fun onNoteCompleted(locator: Locator?, idAnnotation: String?, message: String) {
        locator ?: return
        if (idAnnotation != null) {
            onUpdateAnnotation(idAnnotation, noteAnnotation = message)
        } else {
            onAddAnnotation(locator, AnnotationColor.YELLOW, message)
        }
    }

    /**
     * page is the index within the current stream; the offset-shifted pageIndex is only logged.
     */
    fun onPdfPageChanged(page: Int) {
        currentPageIndex = page
        statsHelper.recordProgression(currentLocator?.locations?.totalProgression ?: 0.0)
        // For example page 3 with offset 40 is logged as 43.
        val pageIndex = page + (currentStreamInfo?.pageOffset ?: 0)
        Timber.d("ReaderViewModel pageChanged: $pageIndex")
        Timber.d("ReaderViewModel pageChanged: $currentLocator")
        calculateCurrentProgression(currentLocator)
        saveLastReading()
    }

    fun onPrevPageClicked() {
        // Unlike onNextPageClicked, this is not blocked while a stream loads.
        if (loanRecord?.isStreaming == true && isFirstPageInStream()) {
            loadPreviousStream()
        } else if (readerState.value.loadingChapter == null) {
            onClickPrevPage = true
            _readerState.update { it.copy(pageDirection = PageDirection.LEFT) }
        }
    }


    fun onProgressTypeChanged(isPercentage: Boolean) {
        if (isPercentage == this.isPercentage) return
        this.isPercentage = isPercentage
        calculateCurrentProgression(currentLocator)
    }

    fun onReaderNavigationDone() {
        _readerNavigateState.value = null
    }

    /**
     * Ignored while any other destination is being shown.
     */
    fun onReaderSettingsClicked() {
        if (readerState.value.showDestination != Destination.NONE) return
        analytics.trackEvent("EVENT_READER_SETTINGS")
        _readerState.update { it.copy(showDestination = Destination.SETTINGS) }
    }

    fun onRemoveSelectedHighlight() {
        val selectedAnnotation = _readerState.value.annotations.find { it.isSelected } ?: return
        if (selectedAnnotation.text.isNullOrEmpty()) {
            analytics.trackEvent("EVENT_DELETE_HIGHLIGHT_FROM_PAGE")
        } else {
            analytics.trackEvent("EVENT_DELETE_NOTE_FROM_PAGE")
        }
        deleteAnnotation(selectedAnnotation)
    }

    /**
     * Each emission replaces loanRecord, so status and type checks elsewhere use the latest loan;
     * every call starts another collection of the flow.
     */
    fun onResumeView() {
        viewModelScope.launch {
            val flow = getLoanByRecordId(this@ReaderViewModel.recordId)
            flow.collect { loan ->
                loanRecord = loan
            }
        }
    }

    fun onSearchClicked(locator: Locator) {
        analytics.trackEvent("EVENT_DICTIONARY")
        _readerState.update {
            it.copy(
                talkBackEnabled = talkBackEnabled,
                showDestination = Destination.SEARCH
            )
        }
    }

    /**
     * Moves to a progress percentage from the slider, from 0 to 100. Ignored while a stream loads
     * or before a loan exists.
     */
    fun onSeek(progressValue: Int): Job =
        viewModelScope.launch {
            if (isLoadingStreaming) return@launch
            avoidCalculateProgression = true
            val loanRecord = loanRecord ?: return@launch
            val progressPercentage = progressValue / 100.0

            // Non-EPUB loans show the chosen percentage at once, then find the stream index and
            // fraction for it: 45 becomes 0.45. The percentage is also passed as the offset for
            // downloaded PDFs.
            if (!loanRecord.isEpub) {
                _readerState.update { it.copy(progression = ReaderProgress.PercentageProgress(progressValue)) }

                val streamInfo = getStreamIndexAndPartialProgressFromProgressUseCase(
                    progressPercentage,
                    loanRecord
                )
                _readerState.update {
                    it.copy(
                        loading = this@ReaderViewModel.loanRecord?.loanType != LoanType.STREAMING
                    )
                }

                val (indexStream, progressInStream) = streamInfo

                updatePositionForPDF(loanRecord, indexStream, progressInStream, progressValue.toFloat())
                return@launch
            }
            // EPUBs map the percentage onto the loaded publication's positions, using the reading
            // order and the stream offset, to get the target locator.
            val positions = publicationState.value.publication?.let { publication ->
                publication.loadPositions()?.map { it.toLocatorModel() }
            } ?: emptyList()
            nextLocator = getLocatorFromProgressUseCase(
                positions,
                publicationState.value.publication?.readingOrder?.map { it.href } ?: emptyList(),
                progressPercentage,
                loanRecord,
                currentStreamInfo?.pageOffset ?: 0
            ).toLocator()
            // The spinner shows only when the target is in another file and the loan is not a
            // streaming one.
            _readerState.update {
                it.copy(
                    loading = this@ReaderViewModel.loanRecord?.loanType != LoanType.STREAMING &&
                        currentLocator?.href != nextLocator?.href,
                )
            }
            _readerNavigateState.value = nextLocator
        }

    fun onStopView() {
        statsHelper.stopTracking()
        _readerState.update {
            it.copy(talkBackEnabled = talkBackEnabled)
        }
    }

    fun onStreamingErrorShown() {
        _readerState.update { it.copy(streamingError = false) }
    }

    fun onTTSClicked() {
        analytics.trackEvent("EVENT_TTS_SECTION")
        _readerState.update {
            it.copy(
                talkBackEnabled = talkBackEnabled,
                showDestination = Destination.TTS
            )
        }
    }

    /**
     * Text is dropped when TTS is disabled.
     */
    fun onTextExtracted(text: String) {
        if (readerState.value.isTTSEnabled) {
            _readerState.update { it.copy(textExtracted = text) }
        }
    }

    /**
     * Opens the selection popup at the given bounds; it carries the existing annotation that
     * matches the selected locator, or null for a new selection.
     */
    fun onTextSelected(
        locator: Locator,
        top: Float,
        bottom: Float,
        left: Float,
        right: Float
    ) {
        Timber.d("ReaderViewModel OnTextSelected ${_readerState.value.annotations.find { ann -> ann.locator == locator }}")
        _readerState.update {
            it.copy(
                highlightPopup = HighlightPopup(
                    annotation = _readerState.value.annotations.find { ann ->
                        ann.locator?.matchesLocator(locator) == true
                    },
                    left = left,
                    top = top,
                    right = right,
                    bottom = bottom
                )
            )
        }
    }

    /**
     * Changes color or note text of an annotation; a null argument keeps the current value. The
     * local list is updated each time the use case emits, using the recordId stored by onCreate.
     */
    fun onUpdateAnnotation(
        idAnnotation: String,
        colorAnnotation: AnnotationColor? = null,
        noteAnnotation: String? = null
    ): Job =
        viewModelScope.launch {
            val flow = updateAnnotationUseCase(recordId, idAnnotation, colorAnnotation, noteAnnotation)
            flow.collect {
                _readerState.update { state ->
                    state.copy(
                        annotations = state.annotations.map { annotation ->
                            if (annotation.id == idAnnotation) {
                                annotation.copy(
                                    color = colorAnnotation ?: annotation.color,
                                    text = noteAnnotation ?: annotation.text
                                )
                            } else {
                                annotation
                            }
                        }
                    )
                }
            }
        }


    /**
     * Moves a streamed book to the stream after the current one and updates the title from the
     * reading order.
     */
    class LoadNextStreamContinuation(
        private val loanRecord: LoanRecord,
        private val model: ReaderViewModel
    ) {
        suspend fun invoke() {
            // −1 when the current stream is not found, which then loads index 0; with no stream
            // items at all the index is 0 and the max is −1, so nothing loads.
            val nextStreamIndex = loanRecord.bookInfo?.streamItems?.indexOfFirst {
                it.streamId == model.currentStreamInfo?.streamId
            } ?: 0
            val maxIndex = loanRecord.bookInfo?.streamItems?.size?.minus(1) ?: -1
            // For example with 3 items and current index 1 the max index is 2 and stream 2 loads;
            // at index 2 nothing happens.
            if (nextStreamIndex < maxIndex) {
                model._readerState.update { state ->
                    Timber.d("Setting snakbar ${loanRecord.bookInfo?.streamItems?.get(nextStreamIndex?:0)?.title}")
                    // The title comes from the reading-order link whose href equals the current
                    // stream item's title, or is empty when none does.
                    state.copy(
                        title = model.publicationState.value.publication?.readingOrder?.firstOrNull() {
                            it.href == loanRecord.bookInfo?.streamItems?.get(nextStreamIndex?:0)?.title
                        }?.title ?:""
                    )
                }
                model.updatePositionForPDF(loanRecord, nextStreamIndex + 1)
            }
        }
    }

    /**
     * Moves a streamed book to the stream before the current one; at index 0, or when the current
     * stream is not found (−1), nothing happens.
     */
    class LoadPreviousStreamContinuation(
        private val loanRecord: LoanRecord,
        private val model: ReaderViewModel
    ) {
        suspend fun invoke() {
            val previousStreamIndex = loanRecord.bookInfo?.streamItems?.indexOfFirst {

                it.streamId == model.currentStreamInfo?.streamId
            } ?: 0
            if (previousStreamIndex > 0) {
                // For loans of type LoanType.PDF updatePositionForPDF jumps inside the loaded
                // positions with offset 0, that is the first position; for other PDF types it
                // reloads stream index − 1.
                if (loanRecord.isPdf) {
                    model.updatePositionForPDF(loanRecord, previousStreamIndex - 1, fromPreviousStream = true)
                } else {
                    model.getPublication(loanRecord, previousStreamIndex - 1, fromPreviousStream = true)

                }
            }
        }
    }

    /**
     * Finishes an annotation click in a streamed loan by moving to the stream that holds it.
     */
    class AnnotationClickContinuation(
        private val loanRecord: LoanRecord,
        private val model: ReaderViewModel,
        private val position: Pair<Int, Float>,
        private val annotation: AnnotationUi
    ) {
        suspend fun invoke() {
            // The PDF format uses the stream index and fraction, with the annotation's vertical
            // offset as the offset.
            if (loanRecord.format == LoanFormat.PDF) {
                model.updatePositionForPDF(loanRecord, position.first, position.second, annotation.offsetY.toFloat())
            } else {
                // Other formats load the stream at the position of the locator being navigated to,
                // or 0 when none.
                val index = model.nextLocator?.locations?.position ?: 0
                model.updatePositionForStreamedPDF(loanRecord, position.first, index)
            }
        }
    }

    /**
     * Handles a failed initial load: prints the stack trace, clears the chapter banner and raises
     * the no-connection error, leaving the loading flag as it was.
     */
    class OnCreateErrorContinuation(
        private val model: ReaderViewModel
    ) {
        suspend fun invoke(it: Throwable) {
            it.printStackTrace()
            model._readerState.update { state ->
                state.copy(
                    loadingChapter = null,
                    noConnectionError = true
                )
            }
        }
    }
}
