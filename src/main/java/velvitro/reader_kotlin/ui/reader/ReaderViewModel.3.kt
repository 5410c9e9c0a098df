/*
 * A view model that holds reader state in a MutableStateFlow of ReaderState, which nests
 * ReaderTypeState and HighlightSelection. A locator flow starts at null. A media navigator flow is
 * fetched once, when the model is built, and tts_getCurrentMediaNavigator later reads it.
 */
package velvitro.reader_kotlin.ui.reader

// What of this slice does not stand in ReaderViewModel.kt: the members of another reader's model
// (JWT publication server, time-limited loans, DRM card, media navigator for TTS, redesign flag),
// whose state classes clash with the reader's (ReaderTypeState here takes required values the
// reader's ReaderTypeState() has not) and whose types no file holds and no caller uses a member of.

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator

@FlowPreview
class ReaderViewModel(
    private val locator: Locator?,
    private val jwtManager: JWTManager,
    private val setCurrentMediaNavigatorUseCase: SetCurrentMediaNavigatorUseCase,
    private val updateLastOpenDateAndHideTooltipUseCase: UpdateLastOpenDateAndHideTooltipUseCase,
    private val GetJwtPublicationServer: GetJwtPublicationServerUseCase?,
    private val isEpubFluidLayoutConfigAlwaysUserConfigUsecase: IsEpubFluidLayoutConfigAlwaysUserConfigUsecase,
    private val isMyLibraryRedesignEnabled: IsMyLibraryRedesignEnabledUseCase,
) : ViewModel() {

    /**
     * The injected use case is invoked once, during construction, and its result is kept as it is.
     */
    val isMyLibraryRedesignEnabledFlow = isMyLibraryRedesignEnabled()

    /**
     * Suspends until mediaNavigator emits, then returns only that first value, so later emissions
     * never reach this caller. If the flow completes without emitting, first() throws
     * NoSuchElementException.
     */
    suspend fun tts_getCurrentMediaNavigator(): Any? {
        return mediaNavigator.first()
    }


    /**
     * isTimeLimitEnabled, currentReaderType and currentLayoutType have no defaults, so every
     * construction must pass them. The other fields default to null or to empty lists.
     */
    data class ReaderTypeState(
        val isTimeLimitEnabled: ObservingNullable<FlagTimeLimit>,
        val hasAdobeDrm: Boolean? = null,
        val currentReaderType: AegisReaderType,
        val currentLayoutType: LayoutType,
        val fileExtension: String? = null,
        val fullOrder: List<String> = emptyList(),
        val tocLinks: List<Link> = emptyList()
    )

    /**
     * Both fields default to null, which stands for no selection data and no position.
     */
    data class HighlightSelection(
        val data: HighlightData? = null,
        val position: Offset? = null,
    )

    /**
     * Every field has a default, so ReaderState() is valid. The default for
     * shouldHideLandscapeClipWarning is re-read from hideLandscapeClipWarning each time that
     * default is applied.
     */
    data class ReaderState(
        val readerType: ReaderTypeState? = null,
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


    /**
     * A var, so the whole flow object can be swapped out, not just its value; it starts holding
     * null.
     */
    var currentLocator : MutableResolvedStateFlow<CurrentLocator?> =  MutableResolvedStateFlow(null)
    /**
     * Typed as a read-only StateFlow, so this class can only read it; it starts at
     * PublicationState().
     */
    private val publicationState: StateFlow<PublicationState> = MutableStateFlow(PublicationState())
    /**
     * Seeded with isFontLoading = true and every other field at its default, so observers see
     * loading before any update.
     */
    internal val _readerState = MutableStateFlow(ReaderState(isFontLoading = true))

    /**
     * Built here directly, not injected through the constructor.
     */
    private val _getCurrentMediaNavigatorUseCase = GetCurrentMediaNavigatorUseCase()

    /**
     * execute() runs once, at construction, and every tts_getCurrentMediaNavigator call reads this
     * same flow.
     */
    private val mediaNavigator = _getCurrentMediaNavigatorUseCase.execute()

}
