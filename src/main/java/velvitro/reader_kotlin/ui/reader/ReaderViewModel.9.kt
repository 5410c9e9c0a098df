package velvitro.reader_kotlin.ui.reader

import analytics.Analytics
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import annotations.toLocator
import annotations.toLocatorModel
import events.Event
import highlights.AnnotationColor
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import loans.LoanRecord
import loans.LoanType
import loanusecases.GetLoanByRecordId
import locators.matchesLocator
import org.readium.r2.shared.publication.Locator
import publications.loadPositions
import readerusecases.GetLocatorFromProgressUseCase
import readerusecases.GetStreamIndexAndPartialProgressFromProgressUseCase
import readerusecases.UpdateAnnotationUseCase
import stats.StatsHelper
import timber.log.Timber

class ReaderViewModel(
    private val getLoanByRecordId: GetLoanByRecordId,
    val statsHelper: StatsHelper,
    private val analytics: Analytics,
    private val getLocatorFromProgressUseCase: GetLocatorFromProgressUseCase,
    private val getStreamIndexAndPartialProgressFromProgressUseCase: GetStreamIndexAndPartialProgressFromProgressUseCase,
    private val updateAnnotationUseCase: UpdateAnnotationUseCase
) : ViewModel() {

    enum class ReaderType {
        READER, TTS
    }

    enum class PageDirection {
        LEFT, RIGHT, NONE
    }

    private val _readerState = MutableStateFlow(ReaderState())
    val readerState: StateFlow<ReaderState> = _readerState.asStateFlow()

    private val _readerNavigateState = MutableStateFlow<Locator?>(null)

    private var avoidCalculateProgression = false

    private lateinit var recordId: String

    var loanRecord: LoanRecord? = null

    private var isLoadingStreaming = false

    private var onClickPrevPage = false

    private var currentPageIndex: Int = 0

    var currentLocator: Locator? = null

    private var nextLocator: Locator? = null

    private val _onNoteClosed = MutableLiveData<Event<Boolean>>()
    val onNoteClosed: LiveData<Event<Boolean>> = _onNoteClosed

    private var talkBackEnabled: Boolean = false

    var currentStreamInfo: GetPublicationUseCase.StreamInfo? = null

    fun onNextPageClicked() {
        // Forward paging is ignored while a stream is loading, so a second tap cannot start
        // another load.
        if (isLoadingStreaming) return

        // On a streaming loan, the last page of the current stream turns into loading the next
        // stream instead of a page turn.
        if (loanRecord?.isStreaming == true && isLastPageInStream()) {
            loadNextStream()
        } else if (readerState.value.loadingChapter == null) {
            _readerState.update { it.copy(pageDirection = PageDirection.RIGHT) }
        }
    }

    fun onNoteClicked(
        locator: Locator,
        noteCurrent: String?,
        idAnnotation: String?
    ) {
        // Opening a note must not be counted as reading progress.
        avoidCalculateProgression = true
        _readerState.update {
            it.copy(
                talkBackEnabled = talkBackEnabled,
                showDestination = Destination.NoteDestination(locator, noteCurrent, idAnnotation)
            )
        }
    }

    fun onNoteClosed() {
        _onNoteClosed.value = Event(true)
    }

    fun onNoteCompleted(locator: Locator?, idAnnotation: String?, message: String) {
        // Without a locator the note is dropped, whatever the id or message.
        locator ?: return
        // An existing id means editing that annotation's note. Otherwise a new yellow annotation
        // carrying the note is created.
        if (idAnnotation != null) {
            onUpdateAnnotation(idAnnotation, noteAnnotation = message)
        } else {
            onAddAnnotation(locator, AnnotationColor.YELLOW, message)
        }
    }

    fun onPdfPageChanged(page: Int) {
        currentPageIndex = page
        statsHelper.updateProgression(currentLocator?.locations?.k() ?: 0.0)
        // The page is relative to the current stream, and the stream's page offset gives the index
        // in the whole publication. Page 3 with offset 120 logs 123.
        val pageIndex = page + (currentStreamInfo?.pageOffset ?: 0)
        Timber.d("ReaderViewModel pageChanged: $pageIndex")
        Timber.d("ReaderViewModel pageChanged: $currentLocator")
        calculateCurrentProgression(currentLocator)
        saveLastReading()
    }

    fun onPrevPageClicked() {
        if (loanRecord?.isStreaming == true && isFirstPageInStream()) {
            loadPreviousStream()
        } else if (readerState.value.loadingChapter == null) {
            // Records that the move was backwards before the direction is published.
            onClickPrevPage = true
            _readerState.update { it.copy(pageDirection = PageDirection.LEFT) }
        }
    }

    private var isPercentage: Boolean = false

    fun onProgressTypeChanged(isPercentage: Boolean) {
        // An unchanged display mode does not recalculate progression.
        if (isPercentage == this.isPercentage) return
        this.isPercentage = isPercentage
        calculateCurrentProgression(currentLocator)
    }

    fun onReaderNavigationDone() {
        _readerNavigateState.value = null
    }

    fun onReaderSettingsClicked() {
        // Settings open only when no other destination is showing.
        if (readerState.value.showDestination != Destination.NoneDestination) return
        analytics.trackEvent("EVENT_READER_SETTINGS")
        _readerState.update { it.copy(showDestination = Destination.SettingsDestination) }
    }

    fun onRemoveSelectedHighlight() {
        // Does nothing unless an annotation is selected. Whether it has a note only picks which
        // analytics event is sent.
        val selectedAnnotation = _readerState.value.annotations2.find { it.isSelected } ?: return
        if (selectedAnnotation.note.isNullOrEmpty()) {
            analytics.trackEvent("EVENT_DELETE_HIGHLIGHT_FROM_PAGE")
        } else {
            analytics.trackEvent("EVENT_DELETE_NOTE_FROM_PAGE")
        }
        deleteAnnotation(selectedAnnotation)
    }

    fun onResumeView() {
        viewModelScope.launch {
            val flow = getLoanByRecordId(this@ReaderViewModel.recordId)
            // Keeps loanRecord in step with every emission for as long as the scope lives.
            // recordId must be set before this runs.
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
                showDestination = Destination.SearchDestination
            )
        }
    }

    /**
     * Maps a 0–100 slider value to a reading position and returns the launched job. A value of 40
     * becomes 0.4 before it is handed to the use cases. Nothing happens while a stream is still
     * loading or before a loan record has arrived.
     */
    fun onSeek(progressValue: Int): Job =
        viewModelScope.launch {
            if (isLoadingStreaming) return@launch
            // Set before any early return, so the progression shown for the next page change is
            // not recalculated from the position being left.
            avoidCalculateProgression = true
            val loanRecord = loanRecord ?: return@launch
            val progressPercentage = progressValue / 100.0

            // Non-EPUB loans are placed by stream index and progress within that stream. EPUB
            // loans are resolved to a locator from the publication's positions.
            if (!loanRecord.isEpub) {
                // The requested percentage is shown at once, before the stream is resolved.
                _readerState.update { it.copy(progression = ReaderProgression.Percentage(progressValue)) }

                val streamInfo = getStreamIndexAndPartialProgressFromProgressUseCase(
                    progressPercentage,
                    loanRecord
                )
                _readerState.update {
                    it.copy(
                        loadingViewActive = this@ReaderViewModel.loanRecord?.loanType != LoanType.Streaming
                    )
                }

                val (indexStream, progressInStream) = streamInfo

                updatePositionForPDF(loanRecord, indexStream, progressInStream, progressValue.toFloat())
                return@launch
            }
            val positions = publicationState.value.publication?.let { publication ->
                publication.loadPositions()?.map { it.toLocatorModel() }
            } ?: emptyList()
            nextLocator = getLocatorFromProgressUseCase(
                positions,
                publicationState.value.publication?.j()?.map { it.i() } ?: emptyList(),
                progressPercentage,
                loanRecord,
                currentStreamInfo?.pageOffset ?: 0
            ).toLocator()
            _readerState.update {
                it.copy(
                    loadingViewActive = this@ReaderViewModel.loanRecord?.loanType != LoanType.Streaming &&
                        currentLocator?.g() != nextLocator?.g(),
                )
            }
            // Emitting the locator asks the view to navigate. The view clears it through
            // onReaderNavigationDone so the same target can be emitted again.
            _readerNavigateState.value = nextLocator
        }

    fun onStopView() {
        statsHelper.stopTracking()
        _readerState.update {
            it.copy(talkBackEnabled = talkBackEnabled)
        }
    }

    fun onStreamingErrorShown() {
        _readerState.update { it.copy(errorStreaming = false) }
    }

    fun onTTSClicked() {
        analytics.trackEvent("EVENT_TTS_SECTION")
        _readerState.update {
            it.copy(
                talkBackEnabled = talkBackEnabled,
                showDestination = Destination.TtsDestination
            )
        }
    }

    fun onTextExtracted(text: String) {
        // Extracted text is kept only while TTS is enabled.
        if (readerState.value.isTTSEnabled) {
            _readerState.update { it.copy(textExtracted2 = text) }
        }
    }

    fun onTextSelected(
        locator: Locator,
        xMin: Float,
        xMax: Float,
        yMin: Float,
        yMax: Float
    ) {
        Timber.d("ReaderViewModel OnTextSelected ${_readerState.value.annotations2.find { ann -> ann.locator == locator }}")
        _readerState.update {
            it.copy(
                highlightSelection2 = HighlightSelection(
                    annotation = _readerState.value.annotations2.find { ann ->
                        ann.locator?.matchesLocator(locator) == true
                    },
                    x1Item = xMin,
                    x2Item = xMax,
                    y1Item = yMin,
                    y2Item = yMax
                )
            )
        }
    }

    fun onUpdateAnnotation(
        idAnnotation: String,
        colorAnnotation: AnnotationColor? = null,
        noteAnnotation: String?
    ): Job =
        viewModelScope.launch {
            val flow = updateAnnotationUseCase(recordId, idAnnotation, colorAnnotation, noteAnnotation)
            // Each emission from the update flow rewrites the matching annotation in state.
            flow.collect {
                _readerState.update { state ->
                    state.copy(
                        annotations2 = state.annotations2.map { annotation ->
                            if (annotation.id == idAnnotation) {
                                annotation.copy(
                                    color = colorAnnotation ?: annotation.color,
                                    note = noteAnnotation
                                )
                            } else {
                                annotation
                            }
                        }
                    )
                }
            }
        }

}
