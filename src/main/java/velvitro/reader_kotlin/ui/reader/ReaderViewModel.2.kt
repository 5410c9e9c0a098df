package velvitro.reader_kotlin.ui.reader

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import av.Analytics
import kk.LoanRecord
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mr.Event
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.search.search
import so.DeleteAnnotationsUseCase
import so.GetLocalAnnotationsUseCase
import so.GetStreamIndexAndPartialProgressFromProgressUseCase
import so.GetLocatorFromProgressUseCase
import so.GetProgressionUseCase
import so.PostAnnotationUseCase
import so.SaveLastReadingUseCase
import so.UpdateAnnotationUseCase
import timber.log.Timber
import tn.ConfigurationRepository
import wn.GetLoanByRecordId
import zk.Annotation
import zu.IdGenerator
import ot.AnnotationUi
import qt.StatsHelper

class ReaderViewModel(
    private val getPublicationUseCase: GetPublicationUseCase,
    private val getConfiguration: ConfigurationRepository,
    private val getLocalAnnotationsUseCase: GetLocalAnnotationsUseCase,
    private val annotationsToBeDeletedRepository: AnnotationsDeletionRepository,
    private val deleteAnnotationsUseCase: DeleteAnnotationsUseCase,
    private val postAnnotationUseCase: PostAnnotationUseCase,
    private val updateAnnotationUseCase: UpdateAnnotationUseCase,
    private val saveLastReadingUseCase: SaveLastReadingUseCase,
    private val idGenerator: IdGenerator,
    private val statsHelper: StatsHelper,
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
    private val _publicationState = MutableStateFlow(HighlightSelection(null, null))
    val publicationState = _publicationState.asStateFlow()

    private val _readerState = MutableStateFlow(ReaderState())
    val readerState = _readerState.asStateFlow()

    private val _readerTypeState = MutableStateFlow(ReaderTypeState())
    val readerTypeState = _readerTypeState.asStateFlow()

    private val _readerNavigateState = MutableStateFlow<Locator?>(null)
    val readerNavigateState = _readerNavigateState.asStateFlow()

    private val _currentLocatorState = MutableStateFlow<CurrentLocator?>(null)
    val currentLocatorState = _currentLocatorState.asStateFlow()

    private var loanRecord: LoanRecord? = null
    private var recordId: String = ""

    private var isPercentage: Boolean = true
    private var lastFlingPage = -1
    private var avoidCalculateProgression = true
    private var currentPageIndex = -1
    private var isLoadingStreaming: Boolean = false
    private var currentStreamInfo: GetPublicationUseCase.StreamInfo? = null
    private var currentLocator: Locator? = null
    private var nextLocator: Locator? = null
    private var currentHref: String = ""
    private var loadingHref: String? = null
    private var nextHref: String? = null
    private var onClickPrevPage = false
    private var totalSizeLocator: Int = 0
    private var loading: Boolean = false
    private var progression = 0.0
    private var progressionAverageDiff: LinkedHashMap<String, Double> = linkedMapOf()

    private val _onContentsClosed = MutableLiveData<Event<Boolean>>()
    val onContentsClosed: LiveData<Event<Boolean>> = _onContentsClosed

    private val _onNoteClosed = MutableLiveData<Event<Boolean>>()
    val onNoteClosed: LiveData<Event<Boolean>> = _onNoteClosed

    private var currentBookmarkId: String? = null

    private var orientation: Int? = null
    private var onChangeOrientationProcess: Job? = null

    private fun calculateCurrentProgression(locator: Locator?): Job {
        return viewModelScope.launch {
            progression = locator?.locations?.totalProgression ?: progression
        }
    }

    private fun calculateRealPageIndex(loanRecord: LoanRecord): Int {
        var totalNumPage = this.currentPageIndex
        // Adds the page counts of the stream items preceding the current one
        for (item in loanRecord.bookInfo?.streamItems!!) {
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

    enum class LocatorSource {
        READER,
        TTS
    }

    enum class PageDirection {
        LEFT,
        RIGHT,
        NONE
    }

    data class CurrentLocator(
        var locator: Locator,
        var source: LocatorSource,
    )

    private suspend fun checkAnnotationLocator(
        annotation: Annotation,
        publication: Publication,
        annotationUi: AnnotationUi
    ): AnnotationUi {
        val anchorContext: String? =
            annotation.before?.takeIf { it.isNotEmpty() } ?: annotation.text
        val location = annotation.location
        if (location == null && anchorContext != null) {
            val anchor = anchorContext
                .replace("\n", " ").trim()
            val searchIterator = publication.search(anchor)
            Timber.d("Annotations search " + searchIterator.isSuccess)
            val iterator = searchIterator.getOrNull()
            if (iterator != null) {
                Timber.d("Annotations search iterator resultCount: " + iterator.resultCount)
                var collection = iterator.next().getOrNull()
                while (collection != null) {
                    val locatorCollection = collection
                    var lctr = locatorCollection.locators.firstOrNull {
                        extractFileName(it.href) == annotation.href
                    }
                    if (lctr != null) {
                        Timber.d("Annotations search locator from context: $lctr")
                        Timber.d("Annotations search near locator for ${annotation.before}")
                        lctr = searchTextNearLocator(
                            lctr,
                            annotation.before ?: "",
                            annotation.text,
                            publication
                        )
                        if (lctr == null) {
                            annotationUi.title =
                                getAnnotationTitle(publication.l(), annotation.href ?: "")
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
}
