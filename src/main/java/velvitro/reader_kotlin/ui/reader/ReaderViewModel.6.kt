package velvitro.reader_kotlin.ui.reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import annotations.AnnotationMapper
import annotations.AnnotationUi
import domain.Annotation
import domain.LocationRequest
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import loans.LoanRecord
import loans.LoanType
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.publication.services.search.search
import pdfreader.loadPositions
import timber.log.Timber
import usecases.PostAnnotationUseCase

class ReaderViewModel(
    private val postAnnotationUseCase: PostAnnotationUseCase,
) : ViewModel() {
    enum class LocatorSource {
        READER,
        TTS
    }

    data class CurrentLocator(val locator: Locator, val source: LocatorSource)

    private val _publicationState = MutableStateFlow(HighlightSelection())
    private val _readerState = MutableStateFlow(ReaderState())

    private val _readerNavigateState = MutableStateFlow<Locator?>(null)
    private val publicationState = _publicationState.asStateFlow()

    var loanRecord: LoanRecord? = null
    var currentLocator: Locator? = null
    var nextLocator: Locator? = null

    private fun loadNextStream() {
        loanRecord?.let {
            viewModelScope.launch {
                loadNextStreamAction(it, this@ReaderViewModel)
            }
        }
    }

    private fun loadPreviousStream() {
        loanRecord?.let {
            viewModelScope.launch {
                loadPreviousStreamAction(it, this@ReaderViewModel)
            }
        }
    }

    private fun saveLastReading(source: String? = null) {
        // Nothing is saved until a locator has been set.
        val locatorToSave: Locator = currentLocator ?: return
        val locationRequest: LocationRequest? = AnnotationMapper.toLocations(locatorToSave)

        if (locationRequest != null) {
            Timber.d("saving last reading ${locationRequest}")
            // Progression is reset before the request is handed to the save action.
            locationRequest.progression?.reset()
            loanRecord?.let {
                viewModelScope.launch {
                    saveLastReadingAction(locationRequest, this@ReaderViewModel, it, source)
                }
            }
        }
    }

    private suspend fun searchTextNearLocator(
        currentSelectLocator: Locator,
        selectionText: String,
        selectionBefore: String?,
        publication: Publication
    ): Locator? {

        // A null selectionBefore is interpolated as the literal text "null", and only the first
        // line of a multi-line selection is searched.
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

        val allResults = mutableListOf<LocatorCollection>()
        // Drains the whole iterator before filtering; a failed page ends the loop the same way as
        // the end of results.
        while (true) {
            val result = searchIterator.next().getOrNull() ?: break
            allResults.add(result)
        }
        val items = allResults.flatMap { it.locators }

        // Only matches in the same resource as the selection are kept, since distances are
        // compared within one href.
        val filteredResults: MutableList<Locator> = items.filter { locator ->
            locator.href == currentSelectLocator.href
        }.toMutableList()

        val sortedResults = filteredResults.sortedWith(
            DistanceComparator(
                this,
                currentSelectLocator
            )
        )

        // The first pass prefers a match that lies ahead of the selection and whose following text
        // does not repeat the last 20 characters of the preceding context, so the selection's own
        // occurrence is skipped.
        var newSelectLocator = sortedResults.firstOrNull { locator ->
            if (selectionBefore != null) {
                distanceBetween(locator, currentSelectLocator) > 0 &&
                        !(locator.text.after?.contains(selectionBefore.takeLast(20)) ?: false)
            } else {
                true
            }
        }

        // Falls back to the nearest match ahead of the selection, then to the nearest match of any
        // kind, and finally to the original locator, so this never returns null once the search
        // has started.
        if (newSelectLocator == null) {
            newSelectLocator = sortedResults.firstOrNull { locator ->
                distanceBetween(locator, currentSelectLocator) > 0
            }
        }

        if (newSelectLocator == null) {
            newSelectLocator = sortedResults.firstOrNull()
        }

        newSelectLocator = newSelectLocator ?: currentSelectLocator

        // An empty selection keeps the highlight text of the match found, otherwise the caller's
        // selection text wins.
        var highlight =
            if (selectionText.isEmpty()) newSelectLocator.text.highlight else selectionText

        newSelectLocator = newSelectLocator.copy(
            text = newSelectLocator.text.copy(
                before = "${newSelectLocator.text.before?.trim()} $selectionBefore",
                highlight = highlight
            )
        )

        return newSelectLocator
    }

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

    private suspend fun updatePositionForPDF(
        loanRecord: LoanRecord,
        position: Int,
        fraction: Float = 0f,
        offset: Float = 0f,
        reset: Boolean = false
    ) {
        // Non-PDF loans reload the publication at the position; PDFs navigate within the already
        // loaded publication and return silently if none is loaded yet.
        if (loanRecord.type != LoanType.Pdf) {
            getPublication(loanRecord, position, fraction, reset)
        } else {
            val publication = publicationState.value.publication ?: return
            val positions = loadPositions(publication)
            positions?.let {
                // Maps a percentage offset (0..100) onto the positions list; e.g. 200 positions at
                // offset 50 gives round(100.0) - 1 = 99, the 100th position. The minus one turns a
                // count into a zero-based index.
                val index = (it.size * offset / 100).roundToInt() - 1
                // Offset 0 yields -1 and rounding can exceed the last index, so the index is
                // clamped into the list; an empty positions list makes this range invalid and
                // throws.
                val locatorIndex = index.coerceIn(0, it.size - 1)

                val locator = it[locatorIndex]
                Timber.d("new locator pdf index: ${index}")
                Timber.d("new locator pdf value: ${locator}")

                _readerNavigateState.value = locator
            }
        }
    }


    suspend fun updatePositionForStreamedPDF(loanRecord: LoanRecord, pageNumber: Int, position: Int) {
        getPublication(loanRecord, pageNumber, 0f, streamedPosition = position)
    }

    private fun showStreamingError(errorMessage: String?) {
        Timber.d("Error streaming message: $errorMessage")
        _readerState.update { currentState ->
            currentState.copy(
                isComplete = false,
                isErrorStreaming = true
            )
        }
    }

    private fun setCurrentLocator(locator: Locator) {
        currentLocator = locator
        calculateCurrentProgression(locator)
    }

    /**
     * Treats values within 0.01 of each other as equal, absorbing rounding in progressions.
     */
    private fun nearlyEqual(a: Double, b: Double, epsilon: Double = 0.01): Boolean =
        abs(a - b) <= epsilon

    private fun openAnnotationInStreaming(
        annotation: AnnotationUi,
    ) {

        viewModelScope.launch {
            val values = fetchAnnotationAndPublication(annotation)
            if (values != null) {
                val ann = values.first
                val pub = values.second
                val locator = checkAnnotationLocator(ann, pub, annotation).locator
                // nextLocator is stored before navigation is emitted so the reader can match the
                // incoming location against it.
                nextLocator = locator
                _readerNavigateState.value = locator
            }
        }
    }
}
