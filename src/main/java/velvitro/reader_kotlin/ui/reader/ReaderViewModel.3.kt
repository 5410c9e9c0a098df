package velvitro.reader_kotlin.ui.reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.math.abs
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import loan.Format
import loan.LoanRecord
import model.Annotation
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import timber.log.Timber
import uimodel.AnnotationMapper
import uimodel.AnnotationUi
import usecase.DeleteAnnotationsUseCase

@FlowPreview
@HiltViewModel
class ReaderViewModel @Inject constructor(
    private val locator: Locator?,
    private val jwtManager: JWTManager,
    private val deleteAnnotationsUseCase: DeleteAnnotationsUseCase,
    private val setCurrentMediaNavigatorUseCase: SetCurrentMediaNavigatorUseCase,
    private val updateLastOpenDateAndHideTooltipUseCase: UpdateLastOpenDateAndHideTooltipUseCase,
    private val GetJwtPublicationServer: GetJwtPublicationServerUseCase?,
    private val isEpubFluidLayoutConfigAlwaysUserConfigUsecase: IsEpubFluidLayoutConfigAlwaysUserConfigUsecase,
    private val isMyLibraryRedesignEnabled: IsMyLibraryRedesignEnabledUseCase,
) : ViewModel() {

    val isMyLibraryRedesignEnabledFlow = isMyLibraryRedesignEnabled()

    var hasHighlights: Flow<Boolean?>? = null

    suspend fun tts_getCurrentMediaNavigator(): Any? {
        return mediaNavigator.first()
    }

    private var currentStreamInfo: GetPublicationUseCase.StreamInfo? = null

    /**
     * Public, mutable flag that starts out false.
     */
    var canHasUpdateNotes = false

    @Volatile
    private var isTtsPlaying = false


    private var isBufferingFromService = false

    private var currentBookmarkId: String? = null

    data class CurrentLocator(
        val locator: Locator,
        val source: LocatorSource
    )

    enum class LocatorSource {
        READER, TTS
    }

    enum class PageDirection {
        LEFT, RIGHT, NONE
    }

    // Estado para tracking de dirección del swipe
    private var lastSwipePageDirection: PageDirection = PageDirection.NONE

    private fun extractFileName(input: String): String {
        // Patrón genérico que funciona con cualquier patrón de ID
        val pattern = """/([^/]+)\.[^.]+$""".toRegex()

        val matchResult = pattern.find(input)
        // Returns the last path segment without its final extension, for example "/a/b/book.epub"
        // gives "book". It returns "" when there is no slash or no extension.
        return matchResult?.groups?.get(1)?.value ?: ""
    }

    // Bookmarks

    private fun checkHasBookmarkInLocatorForPDF(
        locator: Locator, bookmarks: List<AnnotationUi>
    ): Boolean {
        var hasBookmark = false
        bookmarks.forEach { bookmarkAnnotation ->
            if (loanRecord?.isPdf == true) {
                if (loanRecord?.format == Format.PDF) {
                    val positionLocator: Int? = locator.locations.position
                    val positionBookmark = bookmarkAnnotation.locator?.locations?.position
                    // A full match needs both the page position and the href to agree. Two null
                    // positions compare equal, so they match whenever the hrefs match.
                    if (positionLocator == positionBookmark && locator.href == bookmarkAnnotation.locator?.href) {
                        currentBookmarkId = bookmarkAnnotation.id
                        hasBookmark = true
                    } else if (loanRecord?.format == Format.PDF && locator.href != bookmarkAnnotation.locator?.href && bookmarkAnnotation.position == locator.locations.position) {
                        // Returns true at once, before later bookmarks are checked, when the
                        // bookmark's own position equals the reader page even though the hrefs
                        // differ. currentBookmarkId is not updated on this path.
                        return true
                    }
                } else {
                    // Inside the isPdf branch but not Format.PDF, the page is shifted by the
                    // stream offset. For example, reader position 3 with offset 10 matches a
                    // bookmark stored at position 13. A missing position or offset counts as 0.
                    val readerPosition =
                        (locator.locations.position ?: 0) + (currentStreamInfo?.offset ?: 0)
                    if (readerPosition == bookmarkAnnotation.position) {
                        currentBookmarkId = bookmarkAnnotation.id
                        hasBookmark = true
                    }
                }
            }
        }
        return hasBookmark
    }

    private fun closeLocators(locator: Locator, locator2: Locator): Boolean {
        // The missing-value defaults differ on each side (0.0 against 1.0). When a progression is
        // absent from both locators, they compare as 0.0 and 1.0 and are not treated as close.
        return locator.href == locator2.href && nearlyEqual(
            locator.locations.totalProgression ?: 0.0,
            locator2.locations.totalProgression ?: 1.0
        ) && nearlyEqual(
            locator.locations.progression ?: 0.0, locator2.locations.progression ?: 1.0
        )
    }

    private fun distanceBetween(annotationLocator: Locator, bookmarkLocator: Locator): Double {
        // This is the absolute gap in whole-book progression, so 0.30 and 0.45 are 0.15 apart. A
        // missing value counts as 0.0.
        return abs(
            (annotationLocator.locations.totalProgression
                ?: 0.0) - (bookmarkLocator.locations.totalProgression ?: 0.0)
        )
    }

    private suspend fun createAnnotations(data: List<Annotation>): List<AnnotationUi> {



        return data.map { annotation ->

            var annotationUi = AnnotationMapper.map(annotation, idLink = null, loanRecord)
            // When no publication is loaded yet, the mapped annotation is returned without a
            // locator check.
            publicationState.value.publication?.let { publication ->
                annotationUi = checkAnnotationLocator(annotation, publication, annotationUi)
            }
            annotationUi
        }
    }

    private suspend fun createBookmarks(data: List<Annotation>): List<AnnotationUi> {
        val result = data.map { annotation ->
            var annotationUi = AnnotationMapper.map(annotation, idLink = null, loanRecord)
            publicationState.value.publication?.let { publication ->
                Timber.d("Annotations search cfi: ${annotation.cfi}")
                if (loanRecord?.isPdf == true) {
                    // En PDF, sin locator se construye uno a partir de la página
                    if (annotationUi.locator == null) {
                        // With no page the bookmark falls back to page "0". toInt() throws on a
                        // page string that is not numeric.
                        val page = annotationUi.page ?: "0"
                        val pageInt = page.toInt()
                        // first() throws on an empty reading order, so a PDF publication is
                        // expected to have at least one entry.
                        val href = publication.readingOrder.first().href
                        val locations = Locator.Locations(
                            fragments = listOf("page=$pageInt"),
                            position = pageInt
                        )

                        val title = publication.readingOrder.first().type ?: ""

                        val locatorPdf = Locator(
                            href = href, type = title, locations = locations
                        )
                        Timber.d("locator pdf value for bookmark $locatorPdf")
                        annotationUi.locator = locatorPdf


                    }
                } else {
                    for (link in publication.resources) {
                        Timber.d("Annotations search link: ${link.href}")
                        // Si el texto viene vacío se usa la referencia como alternativa
                        val searchText = annotation.text?.ifEmpty { annotation.reference?.value } ?: ""
                        if (link.href.contains(
                                searchText, ignoreCase = false
                            )
                        ) {
                            Timber.d("Annotations found link: ${link.title}")
                            annotationUi = AnnotationMapper.map(
                                annotation, idLink = link.title, loanRecord
                            )
                            // The first matching resource wins. break leaves the resource loop,
                            // while the break in the child loop only leaves that inner loop.
                            break

                        } else {
                            for (link2 in link.children) {
                                Timber.d(
                                    "Annotations search link: ${link2.href}"
                                )
                                // Child links are matched on the text followed by a dot, so only
                                // an href carrying that name with an extension part matches. A
                                // null text becomes the string "null.".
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
                                    break
                                }
                            }
                        }
                    }

                    // The locator is checked after idLink is resolved, and it works on the
                    // remapped annotationUi.
                    annotationUi = checkBookmarkLocator(annotation, publication, annotationUi)

                }
            }

            return@map annotationUi
        }
        // This pass only logs the highlight text and returns each item unchanged.
        val final = result.map { it ->
            val locator = it.locator
            val highlight = locator?.text?.highlight
            Timber.d("Bookmark final locator text $highlight")

            it
        }
        return final

    }


    private fun deleteAnnotation(data: AnnotationUi, isLocal: Boolean = false) = viewModelScope.launch {
        _readerState.value.let { state ->
            val updateList = state.annotations2.toMutableList()
            val ids = setOf(data.id)
            deleteAnnotationsUseCase
                .execute(ids)
                .collect {
                    // The list is updated for each value the delete flow emits. Removal uses
                    // equals, so an equal annotation that has already been removed is a no-op.
                    updateList.remove(data)
                    _readerState.value = _readerState.value.copy(annotations2 = updateList)
                }
        }
    }

    fun onTooltipDismiss(id: AnnotationUi) {
        // This works on a copy, so the reader state itself is not changed.
        val highlightList = _readerState.value.annotations2.toMutableList()
        highlightList.removeIf { it == id }
    }

    data class ReaderTypeState(
        val isTimeLimitEnabled: ObservingNullable<FlagTimeLimit>,
        val hasAdobeDrm: Boolean? = null,
        val currentReaderType: AegisReaderType,
        val currentLayoutType: LayoutType,
        val fileExtension: String? = null,
        val fullOrder: List<String> = emptyList(),
        val tocLinks: List<Link> = emptyList()
    )

    data class HighlightSelection(
        val locator: Locator? = null,
        val data: HighlightData? = null,
        val position: Offset? = null,
        val publication: Publication? = null,
        val resource: String = ""
    )

    data class ReaderState(
        val readerType: ReaderTypeState? = null,
        val annotations2: List<AnnotationUi> = emptyList(),
        val bookmarks2: List<AnnotationUi> = emptyList(),
        val highlightSelection: HighlightSelection? = null,
        val remainingTime: TimeState? = null,
        val shouldShowTrialTooltip: Boolean? = null,
        val isFontLoading: Boolean? = null,
        val selectedText: String? = null,
        val navigationState: NavigationState = NavigationState.Idle,
        val mediaState: MediaState = MediaState.Idle.Loading,
        val isReady: Boolean = false,
        val total2: Int = 0,
        val locatorFlow: Locator? = null,
        val isTimeExpired: Boolean = false,
        val shouldMakeExcludeHyphensPreferenceVisible: Boolean = false,
        val shouldReloadReader: Boolean = false,
        val shouldHideJwtWarning: Boolean = false,
        val shouldHideLandscapeClipWarning: Boolean = hideLandscapeClipWarning,
        val ignoreScheme: Boolean = false,
        val shouldToggleSettingsBottomSheet: Boolean = false,
        val shouldToggleUserConfigBottomSheet:Boolean = false,
        val isReaderSettingsMenuVisible: Boolean = true,
        val scrollPercentage: Float = 0f,
        val shouldShowJwtLoadError: Boolean = false,
        val shouldEnablePageSoup: Boolean = false,
        val drmAccessCard: DrmAccessCard? = null
    )

    private var loanRecord: LoanRecord? = null

    var currentLocator : MutableResolvedStateFlow<CurrentLocator?> =  MutableResolvedStateFlow(null)
    private val publicationState: StateFlow<PublicationState> = MutableStateFlow(PublicationState())
    /**
     * Fonts are assumed to be loading until the state says otherwise.
     */
    private val _readerState = MutableStateFlow(ReaderState(isFontLoading = true))
    private var announcedHighlight = false

    private val _getCurrentMediaNavigatorUseCase = GetCurrentMediaNavigatorUseCase()

    /**
     * Built once at construction. tts_getCurrentMediaNavigator suspends until this flow emits.
     */
    private val mediaNavigator = _getCurrentMediaNavigatorUseCase.execute()

}
