package velvitro.reader_kotlin.ui.record

import androidx.lifecycle.viewModelScope
import catalog.ItemStatus
import catalog.Review
import catalog.RssLoanItem
import config.AppType
import config.Configuration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import records.Record
import rss.AccessibilityAction
import rss.RssRecordInfo
import utils.TextFormatter

class RecordDetailViewModel(
    private val getRecordUseCase: GetRecordUseCase,
    private val holdClickUseCase: MakeHoldClickUseCase,
    private val cancelHoldUseCase: CancelHoldUseCase,
    private val getHoldRssUseCase: GetHoldRssUseCase,
    private val subscribeToAuthorUseCase: SubscribeToAuthorUseCase,
    private val getReviewsFeedUseCase: GetReviewsFeedUseCase,
    private val postReviewUseCase: PostReviewUseCase,
    private val postReviewResponseUseCase: PostReviewResponseUseCase,
    private val deleteReviewUseCase: DeleteReviewUseCase,
    private val deleteReviewResponseUseCase: DeleteReviewResponseUseCase,
    private val editReviewUseCase: EditReviewUseCase,
    private val editReviewResponseUseCase: EditReviewResponseUseCase,
    private val getAllBookClubLearningExperienceUseCase: GetAllBookClubLearningExperienceUseCase,
    private val preloadBookClubOnSessionUseCase: PreloadBookClubOnSessionUseCase,
    private val fascicleInfoRssUseCase: GetFascicleInfoRssUseCase,
    val player: MyPlayer,
    private val trackActionUseCase: TrackActionUseCase,
    chatGPTViewModel: AskToChatGPTViewModel,
    private val askToChatGPTUseCase: AskToChatGPTUseCase,
    private val getRatingUseCase: GetRatingUseCase,
    private val passwordChangeRequiredUseCase: PasswordChangeRequiredUseCase
) : InteractiveChatGPTViewModel(player, chatGPTViewModel, askToChatGPTUseCase, getRatingUseCase, passwordChangeRequiredUseCase) {

    /**
     * Starts with empty text and lists so the screen can render before any record data arrives.
     */
    private val _recordDetailState = MutableStateFlow(
        RecordDetailState(
            summary = "",
            title = "",
            reviews = emptyList(),
            accessibilityList = emptyList(),
            isFollowedAuthor = false,
            url = ""
        )
    )
    val recordDetailState: StateFlow<RecordDetailState> = _recordDetailState

    private val _buttonsState = MutableStateFlow(
        ButtonsState(
            mainButton = null,
            calendarButton = null,
            showPreviewButton = false,
            showMainButtons = false,
            hideAllButtons = false
        )
    )
    val buttonsState: StateFlow<ButtonsState> = _buttonsState

    /**
     * True from construction, so the screen shows loading until record info first loads or a hold
     * fails.
     */
    private val _isLoadingRecordInfo = MutableStateFlow(true)
    val isLoadingRecordInfo = _isLoadingRecordInfo.asStateFlow()

    private val _isLoadingUpdatableInfo = MutableStateFlow(false)
    val isLoadingUpdatableInfo = _isLoadingUpdatableInfo.asStateFlow()

    private val _physicalInfoState = MutableStateFlow(
        PhysicalInfoState(
            itemsToShow = emptyList(),
            allItems = emptyList(),
            itemSelected = null,
            fasciclesYearList = emptyList(),
            descendantsList = emptyList(),
            showDescendantsButton = false,
            showFewerItemsButton = false
        )
    )
    val physicalInfoState: StateFlow<PhysicalInfoState> = _physicalInfoState

    private val _errorState = MutableStateFlow<ErrorEvent?>(null)
    val errorState: StateFlow<ErrorEvent?> = _errorState

    private lateinit var record: Record
    var configuration: Configuration? = null
    private var rssChild: RssRecordInfo? = null

    private val _followAuthorChanged = MutableSharedFlow<Boolean>()

    fun onBookClubClicked(experienceId: String) {
        viewModelScope.launch {
            // Navigation fires once for each value the flow emits; on error no navigation happens
            // and only an error event is set.
            preloadBookClubOnSessionUseCase(experienceId)
                .catch { error ->
                    _errorState.value = ErrorEvent(
                        ErrorState.UnknownError(error.localizedMessage ?: error.message ?: "")
                    )
                }
                .collect { result ->
                    navigate(
                        NavigationEvent(
                            NavigationType.LearningExperience(
                                experienceId,
                                result,
                                _recordDetailState.value.url
                            )
                        )
                    )
                }
        }
    }

    private fun updateMainButton(recordId: String) {
        viewModelScope.launch {
            getHoldRssUseCase(recordId).collect { buttonsStateSource ->
                _buttonsState.update {
                    // Only the calendar button is rebuilt here; the main button stays as
                    // collectRecordDetail last set it.
                    it.copy(
                        calendarButton = generateMainButtonState(configuration, buttonsStateSource, recordId)
                    )
                }
                _recordDetailState.update {
                    // availableActions is kept apart from accessibilityList, which
                    // collectRecordDetail fills from its own source.
                    it.copy(availableActions = buttonsStateSource.actions)
                }
            }
        }
    }

    fun onCancelHoldPhysical(holdId: String) {
        viewModelScope.launch {
            cancelHoldUseCase(holdId)
                .catch { error ->
                    _errorState.value = ErrorEvent(
                        ErrorState.UnknownError(error.localizedMessage ?: "")
                    )
                }
                .collect { _ ->
                    _physicalInfoState.update {
                        // Marks the selected item as HOLD after the cancel call succeeds; with no
                        // item selected the state stays null.
                        it.copy(itemSelected = it.itemSelected?.copy(status = ItemStatus.HOLD))
                    }
                }
        }
    }

    private fun collectRecordDetail(recordId: String) {
        viewModelScope.launch {
            // Each emission replaces rssChild and rebuilds title, summary and the main button, so
            // later emissions overwrite earlier ones rather than merging.
            fascicleInfoRssUseCase(recordId).collect { (recordInfo, buttonsStateSource) ->

                rssChild = recordInfo

                // record must already be initialised before this flow emits, since record.url is
                // read here and an unset lateinit property throws.
                _recordDetailState.update {
                    it.copy(
                        subtitle = recordInfo.subtitle,
                        title = recordInfo.title,
                        description = recordInfo.description.orEmpty(),
                        accessibilityList = buttonsStateSource.actions,
                        summary = TextFormatter.toSummary(recordInfo.summary),
                        url = record.url,
                        isRecordInfoLoaded = true
                    )
                }

                _buttonsState.update {
                    // The loan flag passed on is just whether a loan object exists; a missing loan
                    // also makes the audio preview flag false through the == true check.
                    it.copy(
                        mainButton = generateButtonState(
                            AppType.fromValue(configuration?.appSettings?.type),
                            buttonsStateSource.loan != null,
                            buttonsStateSource.showLockIcon,
                            buttonsStateSource.showReturnButton,
                            record,
                            null,
                            recordId,
                            buttonsStateSource.accessType,
                            buttonsStateSource.loan?.hasAudioPreview == true
                        ),
                        showMainButtons = true,
                        hideAllButtons = buttonsStateSource.hideAllButtons,
                        showPreviewButton = buttonsStateSource.preview != null
                    )
                }

                // Cleared only after a successful emission; if this flow fails or never emits, the
                // loading flag stays true.
                _isLoadingRecordInfo.value = false
            }
        }
    }

    fun onDeleteReview(review: Review) {
        viewModelScope.launch {
            // A review without an id is skipped entirely, with no call made and no error reported.
            review.id?.let { reviewId ->
                deleteReviewUseCase(reviewId)
                    .catch { error ->
                        _errorState.value = ErrorEvent(
                            ErrorState.UnknownError(error.localizedMessage ?: error.message ?: "")
                        )
                    }
                    .collect { _ ->
                        val reviews = recordDetailState.value.reviews.toMutableList()
                        // Removes every review sharing this id, so duplicates in the list all go;
                        // the list is copied first so the state object is never mutated in place.
                        reviews.removeAll { it.id == review.id }
                        _recordDetailState.update { it.copy(reviews = reviews) }
                        // Loading is cleared only on success; a failed delete leaves this flag as
                        // it was.
                        _isLoadingUpdatableInfo.value = false
                    }
            }
        }
    }

    fun onFollowAuthorClick(authorId: String) {
        viewModelScope.launch {
            subscribeToAuthorUseCase(authorId)
                .catch { error ->
                    _errorState.value = ErrorEvent(
                        ErrorState.UnknownError(error.localizedMessage ?: error.message ?: "")
                    )
                }
                .collect {
                    _recordDetailState.update {
                        // Toggles the local flag instead of reading a server value, so two quick
                        // successful subscriptions flip it back; the update and the emit both read
                        // the current state after the toggle.
                        it.copy(isFollowedAuthor = !_recordDetailState.value.isFollowedAuthor)
                    }
                    // Emits the value just written, so listeners see the flag after this toggle;
                    // emit suspends until collectors of this shared flow accept it.
                    _followAuthorChanged.emit(_recordDetailState.value.isFollowedAuthor)
                }
        }
    }

    fun onHoldClick(recordId: String) {
        viewModelScope.launch {
            holdClickUseCase(recordId)
                .catch { error ->
                    _isLoadingRecordInfo.value = false
                    _errorState.value = ErrorEvent(
                        ErrorState.UnknownError(error.localizedMessage ?: error.message ?: "")
                    )
                }
                .collect()
        }
    }

    data class RecordDetailState(
        val subtitle: String = "",
        val title: String,
        val description: String = "",
        val accessibilityList: List<AccessibilityAction>,
        val availableActions: List<AccessibilityAction> = emptyList(),
        val reviews: List<Review>,
        val summary: String,
        val url: String,
        val isRecordInfoLoaded: Boolean = false,
        val isFollowedAuthor: Boolean
    )

    data class ButtonsState(
        val mainButton: ButtonState?,
        val calendarButton: ButtonState?,
        val showMainButtons: Boolean,
        val hideAllButtons: Boolean,
        val showPreviewButton: Boolean
    )

    data class PhysicalInfoState(
        val itemsToShow: List<RssLoanItem>,
        val allItems: List<RssLoanItem>,
        val itemSelected: RssLoanItem?,
        val fasciclesYearList: List<Int>,
        val descendantsList: List<Record>,
        val showDescendantsButton: Boolean,
        val showFewerItemsButton: Boolean
    )

    /**
     * A Throwable is carried alongside the message so callers can inspect the original failure;
     * the handlers here pass only text.
     */
    sealed class ErrorState {
        data class UnknownError(
            val error: String,
            val responseException: Throwable? = null
        ) : ErrorState()
    }

    data class ErrorEvent(val error: ErrorState)

    sealed class NavigationType {
        data class LearningExperience(val id: String, val title: String, val url: String) :
            NavigationType()
    }

    data class NavigationEvent(val navigationType: NavigationType)
}
