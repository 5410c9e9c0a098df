package velvitro.reader_kotlin.ui.reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ot.AnnotationUi
import ot.Chapter
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class ReaderViewModel : ViewModel() {

    var currentLocator: Locator? = null
    var nextLocator: Locator? = null

    var progression: Double = 0.0
        private set

    enum class PageDirection { LEFT, RIGHT, NONE }

    enum class LocatorSource {
        READER, TTS
    }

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

    data class ReaderState(
        val isFixedOrPDF: Boolean = true,
        val bottomBarIsVisible: Boolean = false,
        val showDestination: Destination = Destination.NONE,
        val isTTSEnabled: Boolean = true,
        val title: String = "",
        val progression: ReaderProgression = ReaderProgression.Value(0),
        val chapters: List<Chapter> = emptyList(),
        val bookmarks: List<AnnotationUi> = emptyList(),
        val annotations: List<AnnotationUi> = emptyList(),
        val hasBookmarkInCurrentLocation: Boolean = false,
        val navigateToAdjacentPage: PageDirection = PageDirection.NONE,
        val loading: Boolean = false,
        val streamingError: Boolean = false,
        val noConnectionError: Boolean = false,
        val loadingChapter: String? = null,
        val highlightPopup: HighlightPopup? = null,
        val textExtracted: String? = null,
    )

    data class ReaderTypeState(
        val type: ReaderType = ReaderType.NONE,
    )

    data class PublicationState(
        val publication: Publication?,
        val initialLocator: Locator?,
    )

    data class CurrentLocator(
        val locator: Locator,
        val source: LocatorSource
    )

    private val _readerState = MutableStateFlow(ReaderState())
    private val _readerNavigateState = MutableStateFlow<Locator?>(null)

    /**
     * Insertion-ordered map of progression differences, emptied by resetCalculateProgression.
     */
    var progressionAverageDiff = linkedMapOf<String, Double>()
        private set

    private var avoidCalculateProgression = false

    private var onChangeOrientationProcess: Job? = null
    private var orientation: Int? = null

    fun onUpdateNote(annotationId: String) {
        val annotationUi = _readerState.value.annotations.firstOrNull { it.id == annotationId }
        annotationUi?.let {
            onEditNote(it, true)
        }
    }

    /**
     * Repeated calls with the same orientation do nothing, and nothing runs while no orientation
     * has been recorded yet.
     */
    fun orientationChange(toOrientation: Int) {
        orientation?.let { lastOrientation ->
            if (lastOrientation == toOrientation) return
            // True when no job is pending or the pending one has not finished yet; a job that has
            // already run clears itself to null, so that case also reads as true.
            val isActiveJob = onChangeOrientationProcess?.isActive ?: true
            orientation = toOrientation
            // Only the latest orientation change may navigate, so a still-waiting earlier job is
            // dropped before the new one starts.
            onChangeOrientationProcess?.cancel()
            // Wait for the layout to settle before navigating back to the current position
            onChangeOrientationProcess = viewModelScope.launch {
                delay(1000)
                // Cleared before navigating so the next change sees no job and computes
                // isActiveJob as true.
                onChangeOrientationProcess = null
                if (isActiveJob && currentLocator != null) {
                    // Emitting a locator asks the reader to move back to the position held before
                    // the rotation.
                    _readerNavigateState.value = currentLocator ?: nextLocator
                }
            }
        }
    }

    fun resetCalculateProgression() {
        // Progression calculation stays suppressed from here, and the collected averages are
        // dropped so old per-key differences don't mix with new ones.
        avoidCalculateProgression = true
        progressionAverageDiff.clear()
        // Re-emits the current position, which may be null, to trigger navigation to it.
        _readerNavigateState.value = currentLocator
    }

}
