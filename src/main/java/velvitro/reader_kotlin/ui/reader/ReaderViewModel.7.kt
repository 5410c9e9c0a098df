package velvitro.reader_kotlin.ui.reader

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import av.Analytics
import kk.LoanRecord
import kk.LoanType
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mp.ReaderResources
import mr.Event
import org.readium.r2.shared.publication.Locator
import ot.AnnotationUi
import so.DeleteAnnotationsUseCase
import so.GetStreamIndexAndPartialProgressFromProgressUseCase
import timber.log.Timber
import tn.ConfigurationRepository
import zk.AnnotationColor

class ReaderViewModel : ViewModel() {
    private lateinit var getPublicationUseCase: GetPublicationUseCase

    private lateinit var getConfiguration: ConfigurationRepository

    private lateinit var annotationsToBeDeletedRepository: AnnotationsDeletionRepository

    private lateinit var deleteAnnotationsUseCase: DeleteAnnotationsUseCase

    private lateinit var getStreamIndexAndPartialProgressFromProgressUseCase: GetStreamIndexAndPartialProgressFromProgressUseCase

    private lateinit var analytics: Analytics

    private var recordId: String? = null

    private var loanRecord: LoanRecord? = null

    private var talkBackEnabled: Boolean = false

    public data class CurrentLocator(var locator: Locator, var source: LocatorSource)

    public enum class LocatorSource {
        READER, TTS
    }

    private var currentLocator: Locator? = null

    private var nextLocator: Locator? = null

    private var avoidCalculateProgression: Boolean = false

    private var currentBookmarkId: String? = null

    private lateinit var publicationState: StateFlow<HighlightSelection>

    private lateinit var _readerState: MutableStateFlow<ReaderState>
    private lateinit var readerState: StateFlow<ReaderState>

    private lateinit var readerTypeState: StateFlow<ReaderTypeState>

    private lateinit var _readerNavigateState: MutableStateFlow<Locator?>
    private lateinit var readerNavigateState: StateFlow<Locator?>

    private lateinit var currentLocatorState: StateFlow<CurrentLocator>

    private lateinit var _onContentsClosed: MutableLiveData<Event<Boolean>>
    private lateinit var onContentsClosed: LiveData<Event<Boolean>>

    private lateinit var onNoteClosed: LiveData<Event<Boolean>>

    /**
     * Only runs once a locator is known. The matching bookmark's id is kept so that deleting the
     * current bookmark knows what to remove; null clears it when the page has no bookmark.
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

    fun getCurrentLocatorState(): StateFlow<CurrentLocator> {
        return currentLocatorState
    }

    fun getOnContentsClosed(): LiveData<Event<Boolean>> {
        return onContentsClosed
    }

    fun getOnNoteClosed(): LiveData<Event<Boolean>> {
        return onNoteClosed
    }

    fun getPublicationState(): StateFlow<HighlightSelection> {
        return publicationState
    }

    fun getReaderNavigateState(): StateFlow<Locator?> {
        return readerNavigateState
    }

    fun getReaderState(): StateFlow<ReaderState> {
        return readerState
    }

    fun getReaderTypeState(): StateFlow<ReaderTypeState> {
        return readerTypeState
    }

    fun onAddAnnotation(
        locator: Locator,
        color: AnnotationColor,
        text: String?
    ) {
        // Only highlights, meaning annotations without text, are logged by color; notes and other
        // colors log nothing.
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

    fun onAddBookmark(fromBar: Boolean) {
        if (fromBar) analytics.logEvent("EVENT_ADD_BOOKMARK_FROM_BAR")
        else analytics.logEvent("EVENT_ADD_BOOKMARK_FROM_PAGE")

        saveAnnotation(generateBookmarkAnnotation(currentLocator))
    }

    fun onAnnotationClicked(annotationUi: AnnotationUi, isBookmark: Boolean) {
        // Set before navigating so the jump to the annotation is not treated as reading progress.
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

        // Crossing to a different resource shows the loading state, except for print loans, whose
        // loading flag is set false. A null annotation locator also lands here, since its href
        // differs unless the current locator is null too.
        if (annotationUi.locator?.href != currentLocator?.href) {
            val isNotPhysicalBook = loanRecord?.type != LoanType.PRINT_LOAN
            _readerState.update { it.copy(loading = isNotPhysicalBook) }

            // Without a locator there is nothing to hand to the navigator, so the annotation is
            // opened through the streaming path instead.
            if (annotationUi.locator == null) {
                openAnnotationInStreaming(annotationUi)
            } else {
                nextLocator = annotationUi.locator
                _readerNavigateState.value = nextLocator
            }
        } else {
            // Same resource: navigation goes through the navigate state without raising the
            // loading flag.
            nextLocator = annotationUi.locator
            _readerNavigateState.value = nextLocator
        }

        // Streamable loans also convert the annotation's progression to a stream position.
        // Progression is a percentage, so 50 becomes 0.5 before it is passed in.
        loanRecord?.takeIf { it.isStreamable() }?.let {
            val streamPosition: Pair<Int, Float> =
                getStreamIndexAndPartialProgressFromProgressUseCase
                    .execute(annotationUi.progression / 100.0, it)

            viewModelScope.launch {
                annotationClickContinuation(
                    loanRecord = it,
                    viewModel = this@ReaderViewModel,
                    streamPosition = streamPosition,
                    annotationUI = annotationUi
                )
            }
        }

        // Always runs, so the contents view closes and the bottom bar is shown whichever branch
        // was taken.
        onContentsClosed()
    }

    fun onConnectionErrorShown() {
        _readerState.update { it.copy(noConnectionError = false) }
    }

    fun onContentTapped() {
        Timber.d("content tapped ")
        // With TalkBack on the bar always stays visible; otherwise each tap toggles it.
        _readerState.update { it.copy(bottomBarIsVisible = !it.bottomBarIsVisible || talkBackEnabled) }
    }

    fun onContentsClosed() {
        _onContentsClosed.value = Event(true)
        _readerState.update { it.copy(bottomBarIsVisible = true) }
    }

    fun onContentsViewClicked() {
        analytics.logEvent("EVENT_TOC_BOOKMARKS_NOTES")
        _readerState.update {
            it.copy(
                showDestination = Destination.ContentsDestination
            )
        }
    }

    /**
     * Loading starts true, and the bottom bar starts visible only when TalkBack is on. TTS is off
     * when no configuration is loaded.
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

        // Annotations are fetched only after the publication flow completes, because both steps
        // run in order inside one coroutine.
        viewModelScope.launch {
            getPublicationUseCase.execute(recordId)
                .catch { throwable -> handleCreateError(throwable) }
                .collect(
                    InitialStateCollector(
                        this@ReaderViewModel
                    )
                )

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

    fun onDeleteCurrentBookmark(fromBar: Boolean) {
        if (fromBar) analytics.logEvent("EVENT_DELETE_BOOKMARK_FROM_BAR")
        else analytics.logEvent("EVENT_DELETE_BOOKMARK_FROM_PAGE")

        viewModelScope.launch {
            // Read inside the coroutine, so the id in use is the one current when it runs. Without
            // a bookmark on the page nothing is deleted.
            val id = currentBookmarkId ?: return@launch
            deleteAnnotationsUseCase.execute(setOf(id))
                .collect(BookmarkRemovalCollector(this@ReaderViewModel))
        }
    }

    /**
     * The Job is returned so the caller can wait for or cancel the deletion.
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
        _readerState.update { it.copy(showDestination = Destination.NoneDestination) }
    }

    fun onDestroyView() {
        // Print loans skip this release; every other loan, including a null record, releases
        // resources for its id.
        if (loanRecord?.type != LoanType.PRINT_LOAN) {
            ReaderResources.release(loanRecord?.id)
        }
    }

    fun onEditNote(annotationUi: AnnotationUi, fromDetails: Boolean) {
        if (annotationUi.text.isNullOrEmpty()) {
            if (fromDetails) analytics.logEvent("EVENT_ADD_NOTE_FROM_PAGE")
            else analytics.logEvent("EVENT_ADD_NOTE_FROM_SECTION")
        } else if (fromDetails) analytics.logEvent("EVENT_EDIT_NOTE_FROM_PAGE")
        else analytics.logEvent("EVENT_EDIT_NOTE_FROM_SECTION")

        // Fails with an exception if the annotation has no locator.
        onNoteClicked(annotationUi.locator!!, annotationUi.id, annotationUi.text)
    }
}
