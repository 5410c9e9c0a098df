/*
 * Backs a record detail screen: it loads a record together with the client configuration and turns
 * user actions into use-case calls whose results feed a set of state flows (record detail,
 * buttons, menu, images, physical items, errors, navigation). The usual path starts with
 * onCreateView, which calls getRecordInfo; each combined emission reaches applyRecordInfo, which
 * stores record, recordInfo, isbn and configuration and then builds the main button. onViewResumed
 * loads ratings and reviews only once isbn is non-empty; until then it sets
 * pendingUpdatableResources, which applyRecordInfo checks at its end. Navigation is held as a
 * state value, so the screen must call onNavigationDone after acting on it. The three private
 * loading flags are merged into the single public isLoading flow.
 */
package velvitro.reader_kotlin.ui.record

import androidx.lifecycle.ViewModel
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.viewModelScope
import bookclubusecases.GetBookClubUrlUseCase
import bookmodel.BookRecord
import configmodel.ClientType
import configmodel.Configuration
import configusecases.GetConfigurationUseCase
import downloadusecases.IsFreeRecordDownloaded
import filtermodel.SearchFilter
import holdsources.HoldSource
import holdusecases.RequestHoldUseCase
import htmlutils.HtmlUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import rss.AccessibilityAction
import kotlinx.coroutines.launch
import learningusecases.GetHTMLUrlUseCase
import records.GetRecordUseCase
import learningusecases.GetUrlLearningAssociatedUseCase
import loanmodel.LoanRecord
import loanmodel.OpenLoanErrorType
import loanusecases.CancelHoldUseCase
import loanusecases.CheckoutLoanUseCase
import loanusecases.GetLocalUserId
import mappers.toBookInfo
import mappers.toRecordEntity
import networkutils.NetworkUtils
import velvitro.reader.library.model.dao.enums.BookInfoFormat
import velvitro.reader.utils.network.exceptions.ResponseException
import playerusecases.GetPlayerIsRunning
import recorditems.FasciclesYear
import recorditems.PhysicalItem
import recorditems.Review
import recordinfomodel.AccessibilityInfo
import recordinfomodel.Availability
import recordinfomodel.Descendant
import recordinfomodel.Fascicle
import recordinfomodel.ImageStream
import recordinfomodel.RatingDetail
import recordinfomodel.Recommendation
import recordinfomodel.RecordDetail
import recordinfomodel.RecordInfo
import recordinfomodel.RecordType
import recordinfomodel.RssItem
import recordusecases.AllowEmptyAccessibilityMetadata
import recordusecases.DeleteReviewUseCase
import recordusecases.FollowAuthorUseCase
import recordusecases.GetImageCredentialsUseCase
import recordusecases.GetPreviewUseCase
import recordusecases.GetRecordInfoUseCase
import recordusecases.GetRecordUpdatableInfoUseCase
import recordusecases.GetRecordUrlUseCase
import recordusecases.SetFavoriteResourcedUseCase
import recordusecases.VoteReviewUseCase
import searchfields.SearchField
import searchmodel.FilterCategory
import searchmodel.SearchQuery
import timber.log.Timber
import tracking.AnalyticsTracker
import catalog.ItemStatus
import holds.ItemAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import loans.HtmlLink
import model.RatingsSummary
import records.LoanResult
import records.RecordUpdate
import screens.Screen
import utils.TextFormatter

/**
 * Every use case is called from a coroutine in viewModelScope, so any collection still running is
 * cancelled when the view model is cleared. Several handlers read the lateinit fields record,
 * recordInfo and recordId, so they depend on a load having finished first.
 */
@Suppress("LongParameterList")
class RecordDetailViewModel(
    // Use Cases
    private val getRecordInfoUseCase: GetRecordInfoUseCase,
    private val getConfigurationUseCase: GetConfigurationUseCase,
    private val setFavoriteResourcedUseCase: SetFavoriteResourcedUseCase,
    private val getRecordUrlUseCase: GetRecordUrlUseCase,
    private val getLocalUserId: GetLocalUserId,
    private val getRecordUpdatableInfoUseCase: GetRecordUpdatableInfoUseCase,
    private val deleteReviewUseCase: DeleteReviewUseCase,
    private val voteReviewUseCase: VoteReviewUseCase,
    private val checkoutLoanUseCase: CheckoutLoanUseCase,
    private val requestHoldUseCase: RequestHoldUseCase,
    private val getImageCredentialsUseCase: GetImageCredentialsUseCase,
    private val getBookClubUrlUseCase: GetBookClubUrlUseCase,
    private val getHTMLUrlUseCase: GetHTMLUrlUseCase,
    private val analytics: AnalyticsTracker,
    private val getPreviewUseCase: GetPreviewUseCase,
    private val getRecordUseCase: GetRecordUseCase,
    private val networkUtils: NetworkUtils,
    private val getPlayerIsRunning: GetPlayerIsRunning,
    private val getUrlLearningAssociatedUseCase: GetUrlLearningAssociatedUseCase,
    private val cancelHoldUseCase: CancelHoldUseCase,
    private val followAuthorUseCase: FollowAuthorUseCase,
    private val isFreeRecordDownloaded : IsFreeRecordDownloaded,
    private val allowEmptyAccessibilityMetadata : AllowEmptyAccessibilityMetadata,
    private val holdClickUseCase: MakeHoldClickUseCase,
    private val getHoldRssUseCase: GetHoldRssUseCase,
    private val subscribeToAuthorUseCase: SubscribeToAuthorUseCase,
    private val fascicleInfoRssUseCase: GetFascicleInfoRssUseCase,
) : ViewModel() {

    // Pairs the label the main or calendar button shows with the handler that runs on click. The
    // default is a LOAN label with an empty action, so a click before the record has loaded does
    // nothing.
    data class ButtonState(
        val text: ButtonType = ButtonType.LOAN,
        val action: () -> Unit = {}
    )

    // generateButtonState chooses from LOAN through PLAY and never returns the three download
    // variants. DOWNLOAD, DOWNLOAD_PDF and DOWNLOAD_EPUB come from generateDownloadButtonText.
    enum class ButtonType {
        LOAN,
        ACCESS,
        HOLD,
        ALREADY_BOOKED,
        ALREADY_ON_LOAN,
        READ,
        DOWNLOAD,
        OPEN,
        DOWNLOAD_PDF,
        DOWNLOAD_EPUB,
        PLAY
    }

    // The screen reads this through errorState. None means there is nothing to show, and
    // onErrorShown sets it back to None after the screen has displayed an error.
    sealed class ErrorType {
        data object None : ErrorType()
        /**
         * days is taken from the numeric part of the checkout error's type string in
         * takeLoanCoroutine.
         */
        data class TimeBetweenLoansError(val days: Int) : ErrorType()
        data object LibraryLimitError : ErrorType()
        data object AlreadyVotedError : ErrorType()
        data object SameUserVoteError : ErrorType()
        data object InvalidDownload : ErrorType()
        data object DownloadOnMobileNetworkError : ErrorType()
        data object RecordError : ErrorType()
        /**
         * error carries a message or a resolved error text. responseException is set only where
         * the failing result or throwable supplies one.
         */
        data class UnknownError(val error: String, val responseException: ResponseException? = null) : ErrorType()
        data class OpenLoanError(val openLoaErrorType: OpenLoanErrorType) : ErrorType()
    }

    // The wrapper is replaced as a whole in most places, and updated with copy(error = ...) in
    // others. The result is the same for either form.
    data class ErrorState(
        val error: ErrorType = ErrorType.None
    )

    // favorite starts as true. onActionFavorite flips it before the request is sent and flips it
    // back if the request throws.
    data class MenuState(
        val showShare: Boolean = true,
        val showReport: Boolean = true,
        val favorite: Boolean = true
    )

    // In this class only showImages is written, by applyUpdatableData. imagesCarousel derives the
    // image URLs, header and cookie from this state.
    data class ImagesState(
        val authorizationHeader: String = "",
        val imageStreams: List<ImageStream> = emptyList(),
        val showImages: Boolean = false,
        val cookie: String = ""
    )

    // Each value is a one-shot target held in navigationState. None means no navigation is
    // pending.
    sealed class NavigationType {

        data class LearningExperience(val id: String, val url: String, val title: String) : NavigationType()
        /**
         * checkRefererHeader is false only when the URL was pulled out of an iframe snippet in
         * onOpenURLClick.
         */
        data class InternalUrl(val url: String, val title: String, val recordId: String, val isExperience: Boolean, val checkRefererHeader: Boolean) : NavigationType()
        /**
         * forceNubeplayer is true from onAlreadyOnLoanClick and false on the fallback paths
         * through openRecord and openLoanWithoutDataChecking.
         */
        data class OpenLoan(val loanRecord: LoanRecord, val forceNubeplayer: Boolean) : NavigationType()
        data class ExternalUrl(val url: String) : NavigationType()
        data class Share(val url: String) : NavigationType()
        data class ReportIssue(val id: String) : NavigationType()
        data class ReviewList(val index: Int) : NavigationType()
        /**
         * A non-null rhid makes onCreateView refresh the already loaded record instead of loading
         * it again, provided the recordId matches.
         */
        data class Record(val recordId: String, val rhid: String? = null) : NavigationType()
        /**
         * Both fields are null after a loan succeeds (collectLoanResult). The record is set for
         * downloads.
         */
        data class Bookshelf(val recordToDownload: BookRecord? = null, val rhid: String? = null) : NavigationType()
        data class Search(val search: SearchQuery) : NavigationType()
        data class ImageGallery(val urls: List<String>, val index: Int) : NavigationType()
        data object None : NavigationType()
        data object Calendar : NavigationType()
        data object RSSList : NavigationType()
        data object DatesList : NavigationType()
        data object PhysicalItemList : NavigationType()
        data object OpenExperiences : NavigationType()
        data object AddReview : NavigationType()
        data object DescendantsList : NavigationType()
        data object FascicleList : NavigationType()
        data object ShowUserLists : NavigationType()
        data object Holds : NavigationType()
    }

    // Because this is a data class held in a StateFlow, setting a value equal to the current one
    // emits nothing.
    data class NavigationState(
        val navigation: NavigationType
    )

    // calendarButton receives a copy of mainButton in onPreviousNumbersClick. hideAllButtons and
    // showPreviewButton are set only by collectRecordDetail.
    data class ButtonsState(
        val mainButton: ButtonState = ButtonState(),
        val calendarButton: ButtonState = ButtonState(),
        val showMainButtons: Boolean = true,
        val showPreviewButton: Boolean = true,
        val hideAllButtons: Boolean = false
    )

    // Assigned in onCreateView before the load starts, by applyRecordInfo, and by calendarDate,
    // which replaces it with a date string. Reading it before onCreateView throws
    // UninitializedPropertyAccessException.
    private lateinit var recordId: String
    // Set when a calendar date is tapped, whether or not the lookup succeeds. It is later passed
    // to the preview request.
    private var issueDate: String? = null
    // Assigned by applyRecordInfo and createViewResult. The click handlers and button actions read
    // it, so they require a finished load.
    private lateinit var record: BookRecord
    // Holds the loan, hold state and type used by the button builders and onPreviousNumbersClick.
    // collectRecordInfo replaces it with a copy.
    private lateinit var recordInfo: RecordInfo
    // Its rhid is forwarded to bookshelf navigation and to the preview request. It stays null
    // until createViewResult or collectRecordDetail assigns it.
    private var rssChild: RssItem? = null
    // Holds the record's format string, not a book number. It is empty until applyRecordInfo runs,
    // and onViewResumed uses that emptiness to tell that the record is not loaded yet.
    private var isbn: String = ""
    private var themataMap: Map<String, String> = emptyMap()
    // Stays null until the first combined emission. ClientType.fromValue then receives a null
    // type.
    private var configuration: Configuration? = null
    // Set by onViewResumed when it runs before the record has loaded. Cleared and acted on at the
    // end of applyRecordInfo, so the deferred loadUpdatableInfo call happens once.
    private var pendingUpdatableResources = false

    // Main screen content. Loading info, updatable data, follow state and collectRecordDetail each
    // copy in only their own fields, so earlier values remain.
    private val _recordDetailState = MutableStateFlow(RecordDetailState())
    val recordDetailState: StateFlow<RecordDetailState> = _recordDetailState.asStateFlow()

    private val _menuState = MutableStateFlow(MenuState())
    val menuState: StateFlow<MenuState> = _menuState.asStateFlow()

    // Starts at None. navigate sets later values and onNavigationDone resets them.
    private val _navigationState = MutableStateFlow(NavigationState(NavigationType.None))
    val navigationState: StateFlow<NavigationState> = _navigationState.asStateFlow()

    private val _errorState = MutableStateFlow(ErrorState())
    val errorState: StateFlow<ErrorState> = _errorState.asStateFlow()

    private val _buttonsState = MutableStateFlow(ButtonsState())
    val buttonsState: StateFlow<ButtonsState> = _buttonsState.asStateFlow()

    private val _imagesState = MutableStateFlow(ImagesState())
    val imagesState: StateFlow<ImagesState> = _imagesState.asStateFlow()

    private val _physicalInfoState = MutableStateFlow(PhysicalInfoState())
    val physicalInfoState: StateFlow<PhysicalInfoState> = _physicalInfoState.asStateFlow()

    // Raised for a full load, a hold, a checkout and a preview. Most paths lower it on both their
    // result and their catch branches.
    private val _isLoadingRecordInfo = MutableStateFlow(false)
    private val isLoadingRecordInfo: StateFlow<Boolean> = _isLoadingRecordInfo.asStateFlow()

    // Covers loading ratings and reviews, deleting reviews and voting. Unlike the other two flags,
    // it is public.
    private val _isLoadingUpdatableInfo = MutableStateFlow(false)
    val isLoadingUpdatableInfo: StateFlow<Boolean> = _isLoadingUpdatableInfo.asStateFlow()

    // Raised only while openLoan is fetching the loan's record.
    private val _isLoadingLoanInfo = MutableStateFlow(false)
    private val isLoadingLoanInfo: StateFlow<Boolean> = _isLoadingLoanInfo.asStateFlow()

    private val _showQuestionDataMobileStreaming = MutableSharedFlow<LoanRecord>()
    val showQuestionDataMobileStreaming: SharedFlow<LoanRecord> = _showQuestionDataMobileStreaming.asSharedFlow()

    private val _showOLEWarning = MutableSharedFlow<Boolean>()
    val showOLEWarning: SharedFlow<Boolean> = _showOLEWarning

    private val _favoriteChanged = MutableSharedFlow<Boolean>()
    val favoriteChanged: SharedFlow<Boolean> = _favoriteChanged.asSharedFlow()

    // Emitted by onFollowAuthorClick(authorId) with the new follow state. It has no replay, so a
    // value emitted while nothing is collecting is dropped.
    private val _followAuthorChanged = MutableSharedFlow<Boolean>()
    val followAuthorChanged: SharedFlow<Boolean> = _followAuthorChanged.asSharedFlow()

    // True while any of the three flags is true. WhileSubscribed(5000) keeps the combine running
    // for five seconds after the last collector leaves, and the value is false before the first
    // emission.
    val isLoading: StateFlow<Boolean> = combine(
        isLoadingRecordInfo,
        isLoadingUpdatableInfo,
        isLoadingLoanInfo
    ) { isLoadingRecordInfo, isLoadingUpdatableInfo, isLoadingLoanInfo ->
        isLoadingRecordInfo || isLoadingUpdatableInfo || isLoadingLoanInfo
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // The rating starts at 2.5f until applyUpdatableData supplies the real one. isRecordInfoLoaded
    // becomes true in applyRecordInfo and collectRecordDetail.
    data class RecordDetailState(
        val isbn: String = "",
        val recordId: String = "",
        val title: String = "",
        val author: String = "",
        val cover: String = "",
        val summary: String = "",
        val rating: Float = 2.5f,
        val userHasRating: Boolean = false,
        val labels: List<String> = emptyList(),
        val bookInfoFormat: BookInfoFormat? = null,
        val details: List<RecordDetail> = emptyList(),
        val accessibility: List<AccessibilityInfo> = emptyList(),
        val availability: List<Availability> = emptyList(),
        val calendarAvailability: List<Availability> = emptyList(),
        val footer: String? = null,
        val ratingDetail: RatingDetail? = null,
        val reviews: List<Review> = emptyList(),
        val userRecommendations: List<Recommendation> = emptyList(),
        val similarRecommendations: List<Recommendation> = emptyList(),
        val showExperiences: Boolean = false,
        val experiences: List<String> = emptyList(),
        val showLabels: Boolean = false,

        val showAuthor: Boolean = true,

        val date: String = "",
        val issueDates: List<String> = emptyList(),
        val enablePreviousNumbers: Boolean = false,
        val showRSSList: Boolean = false,
        val rSSItems: List<RssItem> = emptyList(),
        val rSSNumber: Int = 0,

        val showDownloadButton: Boolean = false,
        val downloadButtonText: ButtonType = ButtonType.DOWNLOAD,
        val channelName: String = "",
        val showChannelName: Boolean = false,
        val followedAuthor: Boolean = false,
        val allowEmptyAccessibilityMetadata : Boolean = false,
        val subtitle: String = "",
        val description: String = "",
        val accessibilityList: List<AccessibilityAction> = emptyList(),
        val availableActions: List<AccessibilityAction> = emptyList(),
        val url: String = "",
        val isRecordInfoLoaded: Boolean = false
    )

    // itemsToShow is a window over allItems. onViewLessPhysicalClick trims it to
    // DEFAULT_NUMBER_ITEMS_TO_SHOW and onViewAllPhysicalClick(true) widens it to all items.
    data class PhysicalInfoState(
        val itemsToShow: List<PhysicalItem> = listOf(),
        val allItems: List<PhysicalItem> = listOf(),
        val showMoreItemsButton: Boolean = false,
        val showFewerItemsButton: Boolean = false,
        val itemSelected: PhysicalItem? = null,
        val fasciclesYearList: List<FasciclesYear> = emptyList(),
        val descendantsList: List<Descendant> = emptyList(),
        val showDescendantsButton: Boolean = false,
        val showFasciclesButton: Boolean = false
    )

    private fun checkIfFreeRecordIsDownloaded(record : BookRecord): Job = viewModelScope.launch {
        isFreeRecordDownloaded(record.toRecordEntity().toBookInfo()).collect { }
    }

    // Chooses the format key in priority order. A non-empty mediaFormat wins and is joined to
    // subFormat, for example "X" and "Y" give "X#Y". Otherwise a supported subFormat is used, and
    // otherwise the plain format.
    private fun generateBookInfoFormat(record: BookRecord): BookInfoFormat {
        return if (record.mediaFormat.isNotEmpty()) {
            // When subFormat is empty the result still carries the separator, for example "X"
            // gives "X#".
            BookInfoFormat(record.mediaFormat + "#" + record.subFormat)
        } else if (record.subFormat.isNotEmpty() && BookInfoFormat(record.subFormat).isSupported()) {
            BookInfoFormat(record.subFormat)
        } else {
            BookInfoFormat(record.format)
        }
    }

    // Builds the button from two separate first-match chains, so the label and the action can
    // differ. Example: a loan with a CORPORATE origin shows OPEN but runs onAlreadyOnLoanClick.
    // When both record.openUrl and openUrl are set, the label is OPEN and the action opens the
    // book club, because openUrl is checked first in the action chain.
    private fun generateButtonState(
        origin: ClientType,
        alreadyOnLoan: Boolean,
        alreadyHold: Boolean,
        canLoan: Boolean,
        record: BookRecord,
        externalId: String? = null,
        terms: String? = null,
        openUrl: String = "",
        isAvailableStreaming: Boolean = false
    ): ButtonState {
        val buttonType: ButtonType
        val action: () -> Unit
        // The first true branch wins. Example: canLoan true and isFreeDownload true give LOAN,
        // because canLoan is checked before isFreeDownload.
        when {
            (alreadyOnLoan && origin == ClientType.CORPORATE) -> buttonType = ButtonType.OPEN
            (record.openUrl.isNotEmpty()) -> buttonType = ButtonType.OPEN
            (openUrl.isNotEmpty()) -> buttonType = ButtonType.OPEN
            (alreadyOnLoan && origin.isVelviTroDocuments) -> buttonType = ButtonType.ALREADY_ON_LOAN
            (alreadyOnLoan && isAvailableStreaming) -> buttonType = ButtonType.PLAY
            (alreadyOnLoan) -> buttonType = ButtonType.READ
            (canLoan && origin == ClientType.ACADEMIC) -> buttonType = ButtonType.ACCESS
            (canLoan) -> buttonType = ButtonType.LOAN
            (record.isFreeDownload) -> buttonType = ButtonType.DOWNLOAD
            (alreadyHold) -> buttonType = ButtonType.ALREADY_BOOKED
            else -> buttonType = ButtonType.HOLD
        }
        // The action is resolved in its own order, independent from the label
        when {
            (alreadyOnLoan) -> {
                // The lambdas read the view model's fields when clicked, not when built. This one
                // uses whatever recordInfo.loan holds at click time.
                action = {
                    onAlreadyOnLoanClick()
                }
            }

            (openUrl.isNotEmpty()) -> {
                action = {
                    onBookClubClicked(openUrl)
                }
            }

            (record.openUrl.isNotEmpty()) -> {
                // onOpenURLClick reads this.record.openUrl, not the openUrl argument.
                action = {
                    onOpenURLClick()
                }
            }

            (alreadyHold && !canLoan && !record.isFreeDownload) -> {
                // Reached only without a loan, a book-club URL or an open URL. Example: on hold
                // with canLoan false and isFreeDownload false, the click goes to the holds list.
                action = {
                    onAlreadyHoldClick()
                }
            }

            (canLoan) -> {
                // externalId reaches takeLoanCoroutine as its format argument and terms as its
                // loan options. From generateMainButtonState, externalId is the dateSelected
                // value.
                action = {
                    onTakeLoanClick(externalId, terms)
                }
            }

            (record.isFreeDownload) -> {
                action = {
                    onDownloadClick()
                }
            }

            else -> {
                // The two-argument call selects the private onHoldClick overload, not the public
                // onHoldClick(recordId).
                action = {
                    onHoldClick(externalId, terms)
                }
            }
        }
        // The label and the action are paired here. Callers store the pair in mainButton or
        // calendarButton.
        return ButtonState(buttonType, action)
    }

    // Used as the action for an existing hold when nothing else applies. It only sets the Holds
    // target.
    private fun onAlreadyHoldClick() {
        navigate(NavigationState(NavigationType.Holds))
    }

    // The checks are case sensitive and EPUB is checked first. A format containing both "EPUB" and
    // "PDF" gives DOWNLOAD_EPUB.
    private fun generateDownloadButtonText(record: BookRecord): ButtonType {
        return when {
            // A substring match, so a format with "EPUB" anywhere in it qualifies.
            record.format.contains("EPUB") -> ButtonType.DOWNLOAD_EPUB
            record.format.contains("PDF") -> ButtonType.DOWNLOAD_PDF
            else -> ButtonType.DOWNLOAD
        }
    }

    private fun generateFasciclesYearList(fascicles: List<Fascicle>?): List<FasciclesYear> {
        return if (fascicles != null) {
            val fasciclesMap = mutableMapOf<String, MutableList<Fascicle>>()
            for (fascicle in fascicles) {
                val year = fascicle.year
                if (fasciclesMap.containsKey(year)) {
                    fasciclesMap[year]?.add(fascicle)
                } else {
                    val newList = mutableListOf(fascicle)
                    fasciclesMap[year] = newList
                }
            }
            fasciclesMap.map { FasciclesYear(it.key, it.value) }
        } else {
            emptyList()
        }
    }

    // Derives the inputs from the record info and the configuration, then delegates. dateSelected
    // is forwarded as externalId and terms is always null.
    private fun generateMainButtonState(resourceJSON: Configuration?, recordInfo: RecordInfo, dateSelected: String? = null): ButtonState {
        val authorization = resourceJSON?.client
        // A missing configuration or client passes a null type to ClientType.fromValue.
        val origin = ClientType.fromValue(authorization?.type)
        // Having a loan object counts as already on loan, whatever its contents.
        val alreadyOnLoan = recordInfo.loan != null
        val alreadyHold = recordInfo.isOnHold
        val canLoan = recordInfo.canLoan
        val record = recordInfo.record
        val openUrl = recordInfo.openUrl
        // Defaults to false when there is no loan, so PLAY requires a loan that is streaming.
        val isAvailableStreaming = recordInfo.loan?.isStreaming ?: false
        // The arguments are positional, so the order must follow generateButtonState's parameter
        // list.
        return generateButtonState(
            origin,
            alreadyOnLoan,
            alreadyHold,
            canLoan,
            record,
            dateSelected,
            null,
            openUrl,
            isAvailableStreaming
        )
    }

    // Each call launches a new collector. combine emits once both flows have produced a value, and
    // again whenever either one emits, so each record update or configuration change reruns
    // applyRecordInfo.
    private fun getRecordInfo(recordId: String) {
        viewModelScope.launch {
            // The Flow operators combine, catch and collect come from kotlinx.coroutines. An
            // exception from either source ends this collection.
            getRecordInfoUseCase.getRecordInfo(recordId)
                .combine(getConfigurationUseCase.execute()
                ) { recordInfo, configuration ->
                    RecordInfoZipper(recordInfo, configuration)
                }
                .catch {
                    // A thrown exception clears the spinner and reports RecordError. No further
                    // emissions arrive from this collector.
                    _isLoadingRecordInfo.value = false
                    _errorState.value = ErrorState(ErrorType.RecordError)
                }
                .collect { recordInfoZipper ->
                    applyRecordInfo(recordInfoZipper, recordId)
                }
        }
    }

    // Results such as Loading that carry no record info leave every field and the loading flag as
    // they were.
    private fun applyRecordInfo(recordInfoZipper: RecordInfoZipper, recordId: String) {
        // Returns early when the result carries no record info. An error result stops the
        // spinner and shows the record error.
        val recordInfo =
            recordInfoZipper.recordInfoResult.recordInfo ?: run {
                if (recordInfoZipper.recordInfoResult is GetRecordInfoUseCase.RecordInfoResult.OnError) {
                    _isLoadingRecordInfo.value = false
                    _errorState.value = ErrorState(ErrorType.RecordError)
                }
                return
            }

        // Stored before the button is built, because generateMainButtonState and later handlers
        // read the field.
        this.configuration = recordInfoZipper.configuration

        this.recordId = recordId
        this.record = recordInfo.record
        this.recordInfo = recordInfo
        // Reads record, which is assigned on the line before, so this assignment must stay after
        // it.
        this.isbn = record.format
        _recordDetailState.update {
            it.copy(
                isbn = isbn,
                recordId = recordId,
                title = record.title,
                author = record.author,
                bookInfoFormat = generateBookInfoFormat(record),
                downloadButtonText = generateDownloadButtonText(record),
                url = record.url,
                isRecordInfoLoaded = true
            )
        }
        // Needs configuration and recordInfo to be assigned already, which the steps above ensure.
        _buttonsState.update { it.copy(mainButton = generateMainButtonState(configuration, recordInfo)) }
        _isLoadingRecordInfo.value = false
        // Runs only after recordId, record, recordInfo and isbn are set, because loadUpdatableInfo
        // reads all of them.
        if (pendingUpdatableResources) {
            pendingUpdatableResources = false
            loadUpdatableInfo()
        }
    }

    // Requires recordId and recordInfo to be initialized. onViewResumed and applyRecordInfo call
    // it only after a load; onReviewCreated has no such check.
    private fun loadUpdatableInfo() {
        Timber.d("RecordViewModel loadUpdatableInfo $isbn")
        // Raised before the launch so isLoading turns true at once. updateUpdatableInfo or the
        // catch lowers it.
        _isLoadingUpdatableInfo.value = true
        viewModelScope.launch {
            // Sends the id, the format held in isbn and the catalog id of the loaded record.
            getRecordUpdatableInfoUseCase(recordId, isbn, recordInfo.record.catalogId)
                .catch {
                    _isLoadingUpdatableInfo.value = false
                }
                .collect { recordUpdatableResult ->
                    updateUpdatableInfo(recordUpdatableResult)
                }
        }
    }

    // An OnError result changes no content but still lowers the loading flag.
    private fun updateUpdatableInfo(recordUpdatableResult: GetRecordUpdatableInfoUseCase.RecordUpdatableResult) {
        when (recordUpdatableResult) {
            is GetRecordUpdatableInfoUseCase.RecordUpdatableResult.OnError -> {}

            is GetRecordUpdatableInfoUseCase.RecordUpdatableResult.Success -> {
                applyUpdatableData(recordUpdatableResult)
            }
        }
        // Runs after either branch, so every non-throwing result clears the flag.
        _isLoadingUpdatableInfo.value = false
    }

    // Only the images toggle and the rating, review, recommendation and experience fields are
    // replaced. similarRecommendations and the other content stay as applyRecordInfo left them.
    private fun applyUpdatableData(success: GetRecordUpdatableInfoUseCase.RecordUpdatableResult.Success) {
        _imagesState.update { state ->
            state.copy(
                showImages = success.showImages
            )
        }
        // rating and userHasRating are taken from the same rating object that is stored whole as
        // ratingDetail.
        _recordDetailState.update { state ->
            state.copy(
                rating = success.recordUpdatableInfo.rating.rating,
                userHasRating = success.recordUpdatableInfo.rating.userHasRating,
                ratingDetail = success.recordUpdatableInfo.rating,
                reviews = success.recordUpdatableInfo.reviews,
                userRecommendations = success.recordUpdatableInfo.userRecomendations,
                experiences = success.recordUpdatableInfo.experiences
            )
        }
    }

    // Every navigation goes through here. The screen must answer with onNavigationDone, because
    // setting an equal target a second time does not emit again.
    private fun navigate(nav: NavigationState) {
        viewModelScope.launch {
            // Assigned inside a viewModelScope coroutine, so the write runs on that scope's
            // dispatcher.
            _navigationState.value = nav
        }
    }

    // Nothing happens when recordInfo has no loan. Otherwise the loan opens with forceNubeplayer
    // set to true.
    private fun onAlreadyOnLoanClick() {
        val loanRecord: LoanRecord? = this.recordInfo.loan
        // The let block skips the call when the loan is null.
        loanRecord?.let { openLoan(it, true) }
    }

    // Tracks the event first, then navigates once for each URL the use case emits. A thrown error
    // becomes an UnknownError carrying its message, or an empty string when there is none.
    private fun onBookClubClicked(openUrl: String): Job = viewModelScope.launch {
        analytics.trackEvent("EVENT_OPEN_LEARNING_EXPERIENCE")
        // openUrl is the raw value, and the use case resolves it to the address that is actually
        // shown.
        getBookClubUrlUseCase(openUrl)
            .catch {
                _errorState.value = ErrorState(ErrorType.UnknownError(it.message.orEmpty()))
            }
            .collect { bookClubUrl ->
                navigateToBookClub(openUrl, bookClubUrl)
            }
    }

    // Reads record.title, so the record must already be loaded.
    private fun navigateToBookClub(openUrl: String, bookClubUrl: String) {
        val bookClubTitle: String = record.title
        // The raw openUrl is passed as the experience id and the resolved address as the URL.
        navigate(NavigationState(NavigationType.LearningExperience(openUrl, bookClubUrl, bookClubTitle)))
    }

    // Holds the current recordId, which may be a date after a calendar pick. A successful hold
    // reloads the record so that the button shows the new hold state.
    private fun onHoldClick(externalId: String? = null, terms: String? = null) {
        analytics.trackEvent("EVENT_TITLE_PROFILE_HOLD")
        viewModelScope.launch {
            // updateHold lowers this flag for every result, and the catch lowers it on an
            // exception.
            _isLoadingRecordInfo.value = true
            // Qualified with the class name because inside launch the plain name would also
            // resolve to the property, while the qualifier makes the source explicit.
            val recordOrDiary = this@RecordDetailViewModel.recordId
            val requestHoldSource = HoldSource.RECORD_SCREEN.toString()
            // externalId and terms are forwarded unchanged from the button that triggered the
            // hold.
            requestHoldUseCase(recordOrDiary, externalId, terms, requestHoldSource)
                .catch {
                    _isLoadingRecordInfo.value = false
                }
                .collect { r ->
                    updateHold(r)
                }
        }
    }

    // The flag is lowered before branching, so it drops for both outcomes.
    private fun updateHold(requestHoldResult: RequestHoldUseCase.RequestHoldResult) {
        _isLoadingRecordInfo.value = false
        when (requestHoldResult) {
            is RequestHoldUseCase.RequestHoldResult.Success -> {
                // Starts a new getRecordInfo collection. It does not raise the loading flag first.
                getRecordInfo(recordId)
            }

            is RequestHoldUseCase.RequestHoldResult.OnError -> {
                _errorState.update {
                    // The result's error text is resolved with asString. The response exception is
                    // kept for the screen.
                    ErrorState(ErrorType.UnknownError(requestHoldResult.error.asString(), requestHoldResult.responseException))
                }
            }
        }
    }

    // Has no catch, so an exception from the use case is not turned into an error state here. Each
    // emitted URL opens externally.
    fun onHtmlClicked(html: String): Job = viewModelScope.launch {
        getHTMLUrlUseCase(html)
            .collect { url ->
                navigate(NavigationState(NavigationType.ExternalUrl(url)))
            }
    }

    // Decides between an external and an in-app page. For example, "a/b.zip" opens externally, an
    // "<iframe ...>" snippet opens in the app with the URL taken out of the iframe, and any other
    // URL opens in the app.
    private fun onOpenURLClick() {
        val url: String = this.record.openUrl
        val navigation: NavigationType
        // Zip packages and efilm links open outside the app unless they come embedded in an iframe
        if ((url.contains(".zip") || url.contains("efilm.info")) && !url.contains("<iframe")) {
            navigation = NavigationType.ExternalUrl(url)
        } else {
            // isExperience is true when the record format contains "LE_". The referer check is off
            // only for URLs taken from iframes.
            navigation = NavigationType.InternalUrl(
                if (url.contains("<iframe")) HtmlUtils.extractIframeUrl(url) else url,
                this.record.title,
                this.record.id,
                this.record.format
                    .contains("LE_"),
                !url.contains("<iframe")
            )
        }
        navigate(NavigationState(navigation))
    }

    private fun onTakeLoanClick(externalId: String? = null, terms: String? = null) {
        analytics.trackEvent("EVENT_TITLE_PROFILE_BORROW")
        viewModelScope.launch {
            takeLoanCoroutine(externalId, terms)
        }
    }

    // Shows the loan spinner while the record is fetched. If the fetch throws, the loan still
    // opens with the original record and forceNubeplayer false.
    private fun openLoan(loanRecord: LoanRecord, forceNubeplayer: Boolean = false): Job = viewModelScope.launch {
        getRecordUseCase.loadRecord(loanRecord.id, forceNubeplayer)
            .onStart {
                // Raised when collection starts, before any result arrives.
                _isLoadingLoanInfo.value = true
            }
            .catch {
                // The fallback runs after a thrown exception but not after an OnError result;
                // loadingStarted handles that case.
                _isLoadingLoanInfo.value = false
                // Opening goes through openRecord, which only sets the OpenLoan navigation target.
                openRecord(loanRecord, false)
            }
            .collect { loadingRecordResult ->
                loadingStarted(loadingRecordResult)
            }
    }

    // Despite its name, this handles every result. Success navigates with the loan and flag from
    // the result rather than from the argument passed to openLoan.
    private fun loadingStarted(loadingRecordResult: GetRecordUseCase.LoadingRecordResult) {
        when (loadingRecordResult) {
            GetRecordUseCase.LoadingRecordResult.LoadingStarted -> {
                _isLoadingLoanInfo.value = true
            }

            is GetRecordUseCase.LoadingRecordResult.Success -> {
                _isLoadingLoanInfo.value = false
                // On success, the OpenLoan navigation target uses the loan record and the
                // forceNubePlayer flag that come from the result.
                navigate(NavigationState(NavigationType.OpenLoan(loadingRecordResult.loanRecord, loadingRecordResult.forceNubePlayer)))
            }

            is GetRecordUseCase.LoadingRecordResult.OnError -> {
                updateLoadingRecordError(loadingRecordResult)
            }
        }
    }

    // An OnError result only clears the spinner and logs. It sets no error state and no
    // navigation.
    private fun updateLoadingRecordError(onError: GetRecordUseCase.LoadingRecordResult.OnError) {
        _isLoadingLoanInfo.value = false
        // The error is logged at debug level through Timber.
        Timber.d("RecordVM openLoan onError ${onError.error}")
    }

    // Sets the OpenLoan target directly without fetching anything.
    private fun openRecord(loanRecord: LoanRecord, forceNubeplayer: Boolean) {
        navigate(NavigationState(NavigationType.OpenLoan(loanRecord, forceNubeplayer)))
    }

    // Resolves a learning URL for the loan from its title and rhid. If that fails in any way, the
    // loan opens normally through openLoanWithoutDataChecking.
    private suspend fun openURLLearning(loanRecord: LoanRecord) {
        val title = loanRecord.title
        val rhid = loanRecord.rhid
        getUrlLearningAssociatedUseCase.getLearningUrl(title, rhid)
            .onStart {
                // The placeholder is emitted first and handleLearningUrl ignores it, so collection
                // starts with a value that changes nothing.
                emit(GetUrlLearningAssociatedUseCase.LearningUrlResult.ToBeDetermined)
            }
            .catch {
                // A thrown exception falls back to opening the loan directly.
                openLoanWithoutDataChecking(loanRecord)
            }
            .collect { result ->
                handleLearningUrl(loanRecord, result)
            }
    }

    // OnError opens the loan normally, ToBeDetermined does nothing, and Success navigates to the
    // experience.
    private fun handleLearningUrl(loanRecord: LoanRecord, result: GetUrlLearningAssociatedUseCase.LearningUrlResult) {
        when (result) {
            is GetUrlLearningAssociatedUseCase.LearningUrlResult.OnError -> {
                openLoanWithoutDataChecking(loanRecord)
            }

            // Matches the placeholder emitted in onStart.
            GetUrlLearningAssociatedUseCase.LearningUrlResult.ToBeDetermined -> {}

            is GetUrlLearningAssociatedUseCase.LearningUrlResult.Success -> {
                val title: String = loanRecord.title
                val url: String = result.url
                // An empty id falls back to a name built from the record's format. For example,
                // format "LE_X" gives "EXPERIENCE_LE_X". It reads this.record, not the loan.
                val id: String = if (result.id.isEmpty()) "EXPERIENCE_" + record.format else result.id
                navigate(NavigationState(NavigationType.LearningExperience(id, url, title)))
            }
        }
    }

    // Judges downloadability by the file extension. The extension is taken from the first dot, so
    // "a.b.epub" yields ".b.epub", and a name without a dot is used whole.
    private fun validDownload(record: BookRecord): Boolean {
        var dataFormat: String = record.resource.fileName
        if (dataFormat.contains(".")) {
            // Only the part from the first dot onward is kept.
            dataFormat = dataFormat.substring(dataFormat.indexOf("."))
        }
        // The decision belongs to BookInfoFormat.isDownloadable for that extension string.
        return BookInfoFormat(dataFormat).isDownloadable
    }

    // The checks run in order: already voted, then own review. If neither applies, a vote is sent
    // only when the review has both an id and a votes URL; otherwise nothing happens and no error
    // is set.
    private fun vote(review: Review, b: Boolean) {
        // getLocalUserId is called again in the next check, so it may run twice.
        if (review.voters.contains(getLocalUserId())) {
            _errorState.update {
                ErrorState(ErrorType.AlreadyVotedError)
            }
        } else if (review.userId == getLocalUserId()) {
            _errorState.update {
                ErrorState(ErrorType.SameUserVoteError)
            }
        } else {
            val id = review.id
            // A review without an id, or without a votes URL, is skipped silently.
            if (id != null) {
                val votesUrl = review.votesUrl
                votesUrl?.let {
                    vote(it, id, b)
                }
            }
        }
    }

    // Opens the experiences list; no data is loaded here.
    fun accessExperience() {
        navigate(NavigationState(NavigationType.OpenExperiences))
    }

    // Logs the analytics event, then asks the screen to show the user's lists.
    fun onActionAddToList() {
        analytics.trackEvent("EVENT_ADD_TO_LIST")
        navigate(NavigationState(NavigationType.ShowUserLists))
    }

    // Updates optimistically. Example: favorite true logs the remove event, the state becomes
    // false, and false is sent. A throw flips the state back, OnError keeps the flipped value and
    // shows an error, and Success takes the value from the server.
    fun onActionFavorite() {
        analytics.trackEvent(
            if (!menuState.value.favorite) "EVENT_BOOK_RECORD_FAVORITE" else "EVENT_REMOVE_FROM_FAVORITES"
        )
        Timber.d("Record favorite: ${menuState.value.favorite}")
        // Flipped before the request so the menu updates at once. The request then reads the new
        // value.
        _menuState.update { state -> state.copy(favorite = !state.favorite) }
        viewModelScope.launch {
            // recordId must be initialized, so this needs a finished onCreateView.
            setFavoriteResourcedUseCase(recordId, menuState.value.favorite)
                .catch {
                    // Flips again instead of restoring a saved value, so a second change made
                    // meanwhile would also be reversed.
                    _menuState.update { state -> state.copy(favorite = !state.favorite) }
                }
                .collect { result ->
                    updateFavorite(result)
                }
        }
    }

    private fun updateFavorite(result: SetFavoriteResourcedUseCase.SetFavoriteResult) {
        when (result) {
            is SetFavoriteResourcedUseCase.SetFavoriteResult.Success -> {
                // The server's value replaces the optimistic one.
                _menuState.update { state -> state.copy(favorite = result.isFavorite) }
            }

            is SetFavoriteResourcedUseCase.SetFavoriteResult.OnError -> {
                // The flipped menu value stays in place on this branch.
                _errorState.update {
                    ErrorState(ErrorType.UnknownError(result.error.asString()))
                }
            }
        }
    }

    // Passes the current recordId, which may be a date after a calendar pick.
    fun onActionReport() {
        analytics.trackEvent("EVENT_REPORT_ISSUE_SECTION")
        navigate(NavigationState(NavigationType.ReportIssue(recordId)))
    }

    // Uses the title from the current state, which is empty before the record has loaded.
    fun onActionShare() {
        analytics.trackEvent("EVENT_SHARE_TITLE_BUTTON")
        viewModelScope.launch {
            // Read once, when the coroutine starts.
            val title = recordDetailState.value.title
            getRecordUrlUseCase(title, recordId)
                .collect { result ->
                    shareUrl(result)
                }
        }
    }

    // Success sets a Share target; OnError keeps the current state and replaces only its error.
    private fun shareUrl(result: GetRecordUrlUseCase.RecordUrlResult) {
        when (result) {
            is GetRecordUrlUseCase.RecordUrlResult.Success -> {
                navigate(NavigationState(NavigationType.Share(result.url)))
            }

            is GetRecordUrlUseCase.RecordUrlResult.OnError -> {
                // The response exception is passed along with the message.
                _errorState.update { state -> state.copy(error = ErrorType.UnknownError(result.error.asString(), result.responseException)) }
            }
        }
    }

    // Searches for the author as a search filter. Double quotes are removed first, so a quoted
    // author value is matched without its quotes.
    fun onAuthorClick() {
        analytics.trackEvent("EVENT_TITLE_PROFILE_LAUNCH_SEARCH")
        val type = SearchField.AUTHOR.param
        // Needs record to be loaded.
        val value = record.author.replace("\"", "")
        val filter = SearchFilter(type, value)
        val search = SearchQuery(filters = filter)
        navigate(NavigationState(NavigationType.Search(search)))
    }

    // Looks up the record for the picked date. On success the date becomes the current recordId
    // and a full reload starts; other results are ignored.
    fun onCalendarDateClick(date: String) {
        // Stored before the lookup, so a failed lookup still changes the date that preview sends.
        issueDate = date
        viewModelScope.launch {
            // Uses the loaded record, which must be initialized.
            getRecordInfoUseCase.getRecordInfoByDate(record, date)
                .collect { result ->
                    calendarDate(date, result)
                }
        }
    }

    private fun calendarDate(date: String, result: GetRecordInfoUseCase.RecordInfoResult) {
        when (result) {
            GetRecordInfoUseCase.RecordInfoResult.Loading -> {}
            GetRecordInfoUseCase.RecordInfoResult.OnConnectionRestored -> {}
            is GetRecordInfoUseCase.RecordInfoResult.OnError -> {}

            is GetRecordInfoUseCase.RecordInfoResult.Success -> {
                // After this, preview, share, report and hold use the date as the id.
                recordId = date
                // Starts the reload without raising the loading flag.
                getRecordInfo(date)
            }
        }
    }

    // Cancels a hold for a physical item. Only Success is handled and it clears the error; the
    // item state is not changed.
    fun onCancelHoldPhysical(physicalInfo: PhysicalItem) {
        viewModelScope.launch {
            // Uses the item's own id.
            cancelHoldUseCase(physicalInfo.id)
                .catch {
                    _errorState.update { state -> state.copy(error = ErrorType.UnknownError(it.message.orEmpty())) }
                }
                .collect { result ->
                    cancelHoldResult(result)
                }
        }
    }

    // Any result other than Success changes nothing here.
    private fun cancelHoldResult(result: CancelHoldUseCase.CancelHoldResult) {
        when (result) {
            is CancelHoldUseCase.CancelHoldResult.Success -> {
                _errorState.update { state -> state.copy(error = ErrorType.None) }
            }
        }
    }

    // Goes straight to the bookshelf with the loaded record, without the validity check in
    // onDownloadClick. It is meant for after the mobile-network question.
    fun onConfirmDownload() {
        val record: BookRecord = this.record
        // Null when no RSS child was set, which leaves the bookshelf without an rhid.
        val rhid = rssChild?.rhid
        navigate(NavigationState(NavigationType.Bookshelf(record, rhid)))
    }

    /**
     * Reuses the loaded record when only the rhid changes, otherwise loads the record again.
     * @param rhid digital record hidden
     */
    fun onCreateView(recordId: String, rhid: String?) {
        // Logged on every call, including refreshes that only change the rhid.
        analytics.trackEvent("EVENT_BOOK_RECORD")
        // The isInitialized check lets this path run only after a record has loaded, and only for
        // the same record id.
        if (!rhid.isNullOrEmpty() && this::record.isInitialized && this.record.id == recordId) {
            viewModelScope.launch {
                // The class-qualified name picks the view model's record over any name in the
                // coroutine's scope.
                getRecordInfoUseCase.getRecordInfoByRhid(this@RecordDetailViewModel.record, rhid)
                    .collect { result ->
                        createViewResult(result)
                    }
            }
        } else {
            // Set before the load so that handlers which read recordId before the first emission
            // still find a value.
            this.recordId = recordId
            // The loading flag is raised only for a full load, before that load is launched.
            _isLoadingRecordInfo.value = true
            getRecordInfo(recordId)
        }
    }

    // Success replaces rssChild, recordInfo and record but emits no new state; the other results
    // are ignored.
    private fun createViewResult(result: GetRecordInfoUseCase.RecordInfoResult) {
        when (result) {
            GetRecordInfoUseCase.RecordInfoResult.Loading -> {}
            GetRecordInfoUseCase.RecordInfoResult.OnConnectionRestored -> {}
            is GetRecordInfoUseCase.RecordInfoResult.OnError -> {}

            is GetRecordInfoUseCase.RecordInfoResult.Success -> {
                // The RSS child determines which rhid later goes to download and preview.
                this.rssChild = result.recordInfo.rssChild
                this.recordInfo = result.recordInfo
                this.record = this.recordInfo.record
            }
        }
    }

    /**
     * @param review Review to be deleted
     */
    fun onDeleteReview(review: Review) {
        // A Success or OnError result clears this flag. A thrown exception leaves the loading
        // state set.
        _isLoadingUpdatableInfo.value = true
        // deleteReviewUseCase results do not reload the review list.
        viewModelScope.launch {
            deleteReviewUseCase(review)
                .collect { result ->
                    deleteReviewResult(result)
                }
        }
    }

    // Both branches lower the flag. Success shows nothing more and leaves the review list as it
    // was.
    private fun deleteReviewResult(result: DeleteReviewUseCase.DeleteReviewResult) {
        when (result) {
            is DeleteReviewUseCase.DeleteReviewResult.Success -> {
                _isLoadingUpdatableInfo.value = false
            }

            is DeleteReviewUseCase.DeleteReviewResult.OnError -> {
                _isLoadingUpdatableInfo.value = false
                _errorState.update { state -> state.copy(error = ErrorType.UnknownError(result.error.asString())) }
            }
        }
    }

    // Opens the descendant as a separate record.
    fun onDescendantClick(descendant: Descendant) {
        navigate(NavigationState(NavigationType.Record(descendant.recordId)))
    }

    // Builds a search whose filter uses the given query, an empty second value and the detail
    // text.
    fun onDetailItemSelected(detail: String, query: String) {
        analytics.trackEvent("EVENT_TITLE_PROFILE_LAUNCH_SEARCH")
        // The three-argument SearchFilter constructor, not the two-argument one used for author
        // and tag searches.
        val filter = SearchFilter(query, "", detail)
        val search = SearchQuery(filters = filter)
        navigate(NavigationState(NavigationType.Search(search)))
    }

    // A dislike uses the same checks as onLikeReview.
    fun onDislikeReview(review: Review) {
        vote(review, false)
    }

    // Checks the file first: an invalid file shows InvalidDownload. On a restricted mobile network
    // it shows the network error and emits confirmDownloadEvent; otherwise it goes to the
    // bookshelf.
    fun onDownloadClick() {
        // Read once, when the click happens.
        val networkRestricted: Boolean = networkUtils.isMobileNetworkRestricted
        val record: BookRecord = this@RecordDetailViewModel.record
        if (validDownload(record)) {
            if (networkRestricted) {
                _errorState.update {
                    ErrorState(ErrorType.DownloadOnMobileNetworkError)
                }
                // The event has no replay, so it reaches only collectors that are active.
                // onConfirmDownload continues the download afterwards.
                viewModelScope.launch { _confirmDownloadEvent.emit(Unit) }
            } else {
                val rhid = rssChild?.rhid
                // Passes the record and the RSS child's rhid, if there is one.
                navigate(NavigationState(NavigationType.Bookshelf(recordToDownload = record, rhid = rhid)))
            }
        } else {
            _errorState.update {
                ErrorState(ErrorType.InvalidDownload)
            }
        }
    }

    // The screen calls this after showing an error, so that the same error is not shown again.
    fun onErrorShown() {
        _errorState.update {
            ErrorState(ErrorType.None)
        }
    }

    // Clearing the selection closes the physical item detail.
    fun onExitPhysicalDetail() {
        _physicalInfoState.update { state -> state.copy(itemSelected = null) }
    }

    // position must be a valid index into record.experiences; any other value throws
    // IndexOutOfBoundsException.
    fun onExperienceClick(position: Int) {
        // The record is looked up in the loaded record's list, not in the state's experiences
        // strings.
        val recordId = record.experiences[position].recordId
        navigate(NavigationState(NavigationType.Record(recordId)))
    }

    fun onFascicleClick(fascicle: Fascicle) {
        navigate(NavigationState(NavigationType.Record(fascicle.recordId)))
    }

    // Asks for the opposite of the current follow state. Success toggles the local flag; errors
    // and OnError are ignored.
    fun onFollowAuthorClick() {
        viewModelScope.launch {
            // Takes the author name from the state, which is empty until the record has loaded.
            followAuthorUseCase(
                recordDetailState.value.author,
                !_recordDetailState.value.followedAuthor
            )
                .catch { }
                .collect { result ->
                    followAuthorResult(result)
                }
        }
    }

    private fun followAuthorResult(result: FollowAuthorUseCase.FollowAuthorResult) {
        when (result) {
            is FollowAuthorUseCase.FollowAuthorResult.Success -> {
                // Toggles the current value instead of setting the requested one.
                _recordDetailState.update { state -> state.copy(followedAuthor = !state.followedAuthor) }
            }

            is FollowAuthorUseCase.FollowAuthorResult.OnError -> {}
        }
    }

    // Places a hold on one physical item. A throw or an OnError sets UnknownError, and Success
    // clears the error.
    fun onHoldPhysical(physicalInfo: PhysicalItem) {
        viewModelScope.launch {
            // This call has no external id or terms, unlike the record-level hold.
            requestHoldUseCase(physicalInfo.id, null, null, HoldSource.RECORD_SCREEN.toString())
                .catch { error ->
                    _errorState.update { ErrorState(ErrorType.UnknownError(error.message.orEmpty())) }
                }
                .collect { result ->
                    holdPhysicalResult(result)
                }
        }
    }

    // Neither branch reloads the record or changes the selected item.
    private fun holdPhysicalResult(result: RequestHoldUseCase.RequestHoldResult) {
        when (result) {
            is RequestHoldUseCase.RequestHoldResult.Success -> {
                _errorState.update { ErrorState(ErrorType.None) }
            }

            is RequestHoldUseCase.RequestHoldResult.OnError -> {
                _errorState.update { ErrorState(ErrorType.UnknownError(result.error.asString(), result.responseException)) }
            }
        }
    }

    // Collects every image URL in order. index is passed on unchanged, so it is not checked
    // against the list size.
    fun onImagesCarouselClick(index: Int) {
        val imagesToShow = mutableListOf<String>()
        imagesState.value.imageStreams.forEach {
            imagesToShow.add(it.url)
        }
        // The gallery gets a fresh list with one URL for each image stream.
        navigate(NavigationState(NavigationType.ImageGallery(imagesToShow, index)))
    }

    fun onLikeReview(review: Review) {
        vote(review, true)
    }

    fun onLinkClicked(url: String) {
        navigate(NavigationState(NavigationType.ExternalUrl(url)))
    }

    // Resets the target so that a later navigation to an equal target emits again.
    fun onNavigationDone() {
        navigate(NavigationState(NavigationType.None))
    }

    fun onNewReviewClick() {
        navigate(NavigationState(NavigationType.AddReview))
    }

    // Sets the selected item, which the screen shows as the physical item detail.
    fun onPhysicalInfoSelected(item: PhysicalItem) {
        _physicalInfoState.update { state -> state.copy(itemSelected = item) }
    }

    // Raises the record-info spinner and requests a preview for the current id and issue date,
    // plus the RSS child's rhid when there is one.
    fun onPreviewClicked() {
        analytics.trackEvent("EVENT_PREVIEW")
        // previewResult or the catch lowers the flag.
        _isLoadingRecordInfo.value = true
        viewModelScope.launch {
            val previewURLParameter = recordId
            // recordId, which may be a date, is sent as the preview parameter.
            getPreviewUseCase(
                previewURLParameter,
                issueDate,
                HoldSource.RECORD_SCREEN.toString(),
                rssChild?.rhid
            )
                .catch {
                    _isLoadingRecordInfo.value = false
                }
                .collect { result ->
                    previewResult(result)
                }
        }
    }

    private fun previewResult(result: GetPreviewUseCase.PreviewResult) {
        when (result) {
            is GetPreviewUseCase.PreviewResult.OnError -> {
                _errorState.update { state -> state.copy(error = ErrorType.UnknownError(result.error.asString(), result.responseException)) }
            }

            is GetPreviewUseCase.PreviewResult.Success -> {
                // Opens in the app with empty title and record id, with the referer check on and
                // without experience handling.
                navigate(NavigationState(NavigationType.InternalUrl(result.url, "", "", checkRefererHeader = true, isExperience = false)))
            }
        }
        // Lowered after either branch.
        _isLoadingRecordInfo.value = false
    }

    // Copies the main button into calendarButton before opening the issue picker. A diary opens
    // the calendar and a periodical the dates list; other types only get the copy.
    fun onPreviousNumbersClick() {
        // Done before the type check, so it happens for every record type.
        _buttonsState.update { state -> state.copy(calendarButton = state.mainButton) }
        if (recordInfo.type == RecordType.DIARY) {
            analytics.trackEvent("OPEN_CALENDAR_NEWSPAPER")
            navigate(NavigationState(NavigationType.Calendar))
        } else if (recordInfo.type == RecordType.PERIODICAL) {
            analytics.trackEvent("OPEN_SELECTOR_MAGAZINE")
            navigate(NavigationState(NavigationType.DatesList))
        }
    }

    // Rating opens the same AddReview target as onNewReviewClick.
    fun onRatingClick() {
        navigate(NavigationState(NavigationType.AddReview))
    }

    fun onRecommendationClick(recommendation: Recommendation) {
        analytics.trackEvent("EVENT_GO_TO_TITLE_FROM_SIMILAR_TITLES")
        navigate(NavigationState(NavigationType.Record(recommendation.recordId)))
    }

    // position is passed to ReviewList unchecked.
    fun onReviewClick(position: Int) {
        navigate(NavigationState(NavigationType.ReviewList(position)))
    }

    // Reloads ratings and reviews. Needs recordId and recordInfo to be initialized.
    fun onReviewCreated() {
        loadUpdatableInfo()
    }

    // Keeps the current record and adds the item's rhid, so onCreateView takes the rhid refresh
    // path.
    fun onRssItemClick(item: RssItem) {
        val rhid = item.rhid
        // A null rhid turns this into a full reload of the same record.
        navigate(NavigationState(NavigationType.Record(recordId, rhid)))
    }

    // The secondary button opens the RSS list, the same target as onViewAllRSSClick.
    fun onSecondaryButtonClick() {
        navigate(NavigationState(NavigationType.RSSList))
    }

    fun onSeeDescendantsClick() {
        navigate(NavigationState(NavigationType.DescendantsList))
    }

    fun onSeeFasciclesClick() {
        navigate(NavigationState(NavigationType.FascicleList))
    }

    // The simultaneous-use tag becomes a use-type filter; any other tag becomes a subject filter.
    fun onTagClick(tag: String, position: Int) {
        analytics.trackEvent("EVENT_TITLE_PROFILE_LAUNCH_SEARCH")
        // Compared by string equality with the use case's tag text.
        val search = if (tag == getRecordInfoUseCase.simultaneousUseTag) {
            SearchQuery(filters = SearchFilter(FilterCategory.UseType.key, "simultaneousUse"))
        } else {
            SearchQuery(filters = SearchFilter(FilterCategory.Subject.key, tag))
        }
        navigate(NavigationState(NavigationType.Search(search)))
    }

    // true shows all items in place and switches to the fewer-items button; false opens the full
    // list screen instead.
    fun onViewAllPhysicalClick(isShowFewer: Boolean) {
        if (isShowFewer) {
            // Only the visible window and the buttons change; allItems stays the same.
            _physicalInfoState.update { state ->
                state.copy(itemsToShow = state.allItems, showMoreItemsButton = false, showFewerItemsButton = true)
            }
        } else {
            // The full list screen reads its items from this view model's state.
            navigate(NavigationState(NavigationType.PhysicalItemList))
        }
    }

    fun onViewAllRSSClick() {
        analytics.trackEvent("EVENT_RSS_SEE_ALL_NUMBERS")
        navigate(NavigationState(NavigationType.RSSList))
    }

    fun onViewAllReviewsClick() {
        navigate(NavigationState(NavigationType.ReviewList(0)))
    }

    // Example: with 8 items it shows the first 5 and the more-items button; with 5 or fewer it
    // shows all of them without that button.
    fun onViewLessPhysicalClick() {
        _physicalInfoState.update { state ->
            state.copy(
                itemsToShow = state.allItems.take(DEFAULT_NUMBER_ITEMS_TO_SHOW),
                showMoreItemsButton = state.allItems.size > DEFAULT_NUMBER_ITEMS_TO_SHOW,
                showFewerItemsButton = false
            )
        }
    }

    // Defers the ratings and reviews load until the record has loaded, which is judged by whether
    // isbn is empty.
    fun onViewResumed() {
        // applyRecordInfo checks the pending flag at its end and runs the load then.
        if (isbn.isEmpty()) {
            pendingUpdatableResources = true
        } else {
            loadUpdatableInfo()
        }
    }

    // Opens with forceNubeplayer false. It is the fallback used when a learning URL cannot be
    // resolved.
    fun openLoanWithoutDataChecking(loanRecord: LoanRecord) {
        openLoan(loanRecord, false)
    }

    // The flag is raised inside the coroutine. voteResult or the catch lowers it.
    private fun vote(votesUrl: String, clientId: String, isLike: Boolean): Job = viewModelScope.launch {
        // Shares the updatable-info spinner with review loading and deletion.
        _isLoadingUpdatableInfo.value = true
        voteReviewUseCase(votesUrl, clientId, isLike)
            .catch {
                _isLoadingUpdatableInfo.value = false
            }
            .collect { result ->
                voteResult(result)
            }
    }

    // Lowers the flag first. Success only clears the error and does not reload the reviews or
    // counts.
    private fun voteResult(result: VoteReviewUseCase.VoteReviewResult) {
        _isLoadingUpdatableInfo.value = false
        when (result) {
            is VoteReviewUseCase.VoteReviewResult.Success -> {
                // Clears any earlier error.
                _errorState.update { state -> state.copy(error = ErrorType.None) }
            }

            is VoteReviewUseCase.VoteReviewResult.OnError -> {
                _errorState.update { state -> state.copy(error = ErrorType.UnknownError(result.error.asString(), result.responseException)) }
            }
        }
    }


    /*
     * From the earlier slices: the hold, RSS and follow-author paths of the record screen, moved
     * into this class and written against its states (ErrorState/ErrorType, NavigationState).
     */

    private fun updateMainButton(recordId: String) {
        // For each emission, rebuilds calendarButton and copies the emitted actions into
        // availableActions.
        viewModelScope.launch {
            // Each emitted value is used as record info for the button build.
            getHoldRssUseCase(recordId).collect { buttonsStateSource ->
                _buttonsState.update {
                    // Passes the emitted source as recordInfo and recordId as dateSelected, so
                    // recordId becomes the button's externalId.
                    it.copy(
                        calendarButton = generateMainButtonState(configuration, buttonsStateSource, recordId)
                    )
                }
                // The actions list replaces availableActions in full.
                _recordDetailState.update {
                    it.copy(availableActions = buttonsStateSource.actions)
                }
            }
        }
    }

    // Cancels a hold by its id. Any emission marks the selected item as HOLD; a throw shows an
    // UnknownError.
    fun onCancelHoldPhysical(holdId: String) {
        viewModelScope.launch {
            cancelHoldUseCase(holdId)
                .catch { error ->
                    _errorState.value = ErrorState(
                        ErrorType.UnknownError(error.localizedMessage ?: "")
                    )
                }
                .collect { _ ->
                    _physicalInfoState.update {
                        // A null selection stays null, so nothing changes when no item is open.
                        it.copy(itemSelected = it.itemSelected?.copy(status = ItemStatus.HOLD))
                    }
                }
        }
    }

    // For each emission, stores the RSS item, refreshes the texts and rebuilds the main button and
    // visibility flags, then lowers the spinner.
    private fun collectRecordDetail(recordId: String) {
        viewModelScope.launch {
            // The pair is destructured: the first part becomes rssChild and the second drives the
            // buttons.
            fascicleInfoRssUseCase(recordId).collect { (recordInfo, buttonsStateSource) ->

                rssChild = recordInfo

                // url comes from the loaded record, so record must be initialized.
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

                // The arguments are positional: showLockIcon fills alreadyHold, showReturnButton
                // fills canLoan, recordId fills terms, accessType fills openUrl and
                // hasAudioPreview fills isAvailableStreaming.
                _buttonsState.update {
                    it.copy(
                        mainButton = generateButtonState(
                            ClientType.fromValue(configuration?.client?.type),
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

                // Lowered after every emission.
                _isLoadingRecordInfo.value = false
            }
        }
    }

    // Toggles the local follow flag for each emission and announces the new value; a throw shows
    // an UnknownError instead.
    fun onFollowAuthorClick(authorId: String) {
        viewModelScope.launch {
            subscribeToAuthorUseCase(authorId)
                .catch { error ->
                    _errorState.value = ErrorState(
                        ErrorType.UnknownError(error.localizedMessage ?: error.message ?: "")
                    )
                }
                .collect {
                    _recordDetailState.update {
                        // Reads the current value directly instead of using the lambda argument;
                        // both hold the same state here.
                        it.copy(followedAuthor = !_recordDetailState.value.followedAuthor)
                    }
                    // Emits after the update, so subscribers get the toggled value.
                    _followAuthorChanged.emit(_recordDetailState.value.followedAuthor)
                }
        }
    }

    // Collects only for side effects. Values are ignored, and only an exception changes state.
    fun onHoldClick(recordId: String) {
        viewModelScope.launch {
            // The use case gets just the record id.
            holdClickUseCase(recordId)
                .catch { error ->
                    _isLoadingRecordInfo.value = false
                    // Falls back from localizedMessage to message to an empty string.
                    _errorState.value = ErrorState(
                        ErrorType.UnknownError(error.localizedMessage ?: error.message ?: "")
                    )
                }
                .collect()
        }
    }

    // Turns a throwable into UnknownError, using its localized message or an empty string.
    private fun holdPhysicalErrorHandler(error: Throwable) {
        _errorState.value = ErrorState(
            ErrorType.UnknownError(error.localizedMessage.orEmpty())
        )
    }

    // Clears the record-info spinner before the error is shown.
    private fun previewErrorHandler(error: Throwable) {
        _isLoadingRecordInfo.value = false
        // Falls back from localizedMessage to message to an empty string, so UnknownError never
        // receives null.
        val errorMessage = error.localizedMessage ?: error.message ?: ""
        _errorState.value = ErrorState(ErrorType.UnknownError(errorMessage))
    }

    // A null URL returns at once without calling the use case.
    private suspend fun onHtmlClickedCoroutine(url: String?) {
        // The elvis return ends the function when the URL is null.
        url ?: return
        getHTMLUrlUseCase(url)
            .catch { error ->
                val errorMessage = error.localizedMessage ?: error.message ?: ""
                _errorState.value = ErrorState(ErrorType.UnknownError(errorMessage))
            }
            .collect(object : FlowCollector<String> {
                // Hands each value to collectHtmlUrl.
                override suspend fun emit(value: String) {
                    collectHtmlUrl(value)
                }
            })
    }

    // A null value becomes an empty URL.
    private fun collectHtmlUrl(html: String?) {
        val htmlUrl = html.orEmpty()
        // Reuses the existing link with only its url replaced, or creates one. When the loan is
        // null nothing is assigned and nothing is opened.
        recordInfo.loan?.details = recordInfo.loan?.details?.copy(url = htmlUrl)
            ?: HtmlLink(htmlUrl)
        // Opens with forceNubeplayer false after the link is stored on the loan.
        recordInfo.loan?.let {
            openRecord(it, false)
        }
    }

    // Uses format when it is given; otherwise the largest entry of record.formats by natural
    // order, or null when the list is empty. Failures map to specific error types.
    private suspend fun takeLoanCoroutine(format: String?, specialLoanOptions: String?) {
        // Needs record to be loaded.
        val defaultFormat = format ?: if (record.formats.isNotEmpty()) {
            record.formats.maxOrNull()
        } else {
            null
        }
        // Raised before the request; collectLoanResult or the catch lowers it.
        _isLoadingRecordInfo.value = true
        checkoutLoanUseCase.execute(
            recordId,
            defaultFormat,
            specialLoanOptions,
            Screen.RECORD_SCREEN.toString()
        )
            .catch { error ->
                _isLoadingRecordInfo.value = false
                // Example: "ERROR_TIME_BETWEEN_LOANS||7" splits into two parts and gives 7 days.
                // The type needs a second part that parses as an Int, otherwise this line throws.
                if (error is ResponseException && error.error.typeError.contains("ERROR_TIME_BETWEEN_LOANS")) {
                    // The second "||"-separated part of the error type carries the numeric value
                    val errorList = error.error.typeError.split("\\|\\|".toRegex()).dropLastWhile { it.isEmpty() }
                    // Index 1 is the part after the first separator.
                    _errorState.value = ErrorState(ErrorType.TimeBetweenLoansError(errorList[1].toInt()))
                } else if (error is ResponseException && error.error.typeError.contains("ERROR_CHECKOUT_LIMIT_BY_LIBRARY_SURPASSED")) {
                    // Checked only when the type does not contain the time-between-loans code.
                    _errorState.value = ErrorState(ErrorType.LibraryLimitError)
                } else {
                    val errorMessage = error.localizedMessage ?: error.message ?: ""
                    // Keeps the exception only when it is a ResponseException; other throwables
                    // pass null.
                    _errorState.value = ErrorState(ErrorType.UnknownError(errorMessage, error as? ResponseException))
                }
            }
            .collect(object : FlowCollector<LoanResult> {
                // Hands each result to collectLoanResult.
                override suspend fun emit(value: LoanResult) {
                    collectLoanResult(value)
                }
            })
    }

    // Ignores the result itself: it lowers the spinner, goes to the bookshelf and rebuilds the
    // main button from the stored recordInfo.
    private fun collectLoanResult(result: LoanResult) {
        _isLoadingRecordInfo.value = false
        // The bookshelf target has no record and no rhid.
        navigate(NavigationState(NavigationType.Bookshelf()))
        // Uses recordInfo as it is stored now, which this method does not update.
        _buttonsState.update { buttonsState ->
            buttonsState.copy(mainButton = generateMainButtonState(configuration, recordInfo))
        }
        // The flag is already false; this write does not change it.
        _isLoadingRecordInfo.value = false
    }

    // Forwards each URL to collectPreviewUrl, which lowers the spinner and opens the URL
    // externally.
    private class PreviewUrlCollector(
        private val viewModel: RecordDetailViewModel
    ) : FlowCollector<String> {
        /**
         * Forwards the value unchanged.
         */
        override suspend fun emit(value: String) {
            viewModel.collectPreviewUrl(value)
        }

    }
    // Lowers the spinner before navigating.
    private fun collectPreviewUrl(value: String) {
        _isLoadingRecordInfo.value = false
        navigate(NavigationState(NavigationType.ExternalUrl(value)))
    }

    // Forwards each update to collectRecordInfo, which starts a full reload.
    private class ReloadRecordInfoCollector(
        private val viewModel: RecordDetailViewModel
    ) : FlowCollector<RecordUpdate> {
        override suspend fun emit(value: RecordUpdate) {
            viewModel.collectRecordInfo(value)
        }
    }

    // Forwards each update to collectPhysicalInfo, which marks the selected item.
    private class CancelHoldCollector(
        private val viewModel: RecordDetailViewModel
    ) : FlowCollector<RecordUpdate> {
        override suspend fun emit(value: RecordUpdate) {
            viewModel.collectPhysicalInfo(value)
        }
    }
    // The update value is ignored. The selected item gets CANCEL_HOLD as its action, and nothing
    // changes when no item is selected.
    private fun collectPhysicalInfo(value: RecordUpdate) {
        _physicalInfoState.update { physicalInfoState ->
            physicalInfoState.copy(
                itemSelected = physicalInfoState.itemSelected?.copy(
                    itemAction = ItemAction.CANCEL_HOLD
                )
            )
        }
    }

    // Lowers the spinner, marks the stored info for refresh, rebuilds the main button from it,
    // then reloads the record.
    private fun collectRecordInfo(value: RecordUpdate) {
        _isLoadingRecordInfo.value = false
        // copy gives a new object, so anything holding the old recordInfo does not see the flag.
        recordInfo = recordInfo.copy(needsToBeRefreshed = true)
        _buttonsState.update { buttonsState ->
            buttonsState.copy(
                mainButton = generateMainButtonState(
                    resourceJSON = configuration,
                    recordInfo = recordInfo
                )
            )
        }
        // Uses the current recordId, which may be a date.
        getRecordInfo(recordId)
    }

    /*
     * What the screen (RecordDetailFragment) collects, from the states above and the events below.
     */

    val experiences: StateFlow<List<String>> = _recordDetailState.map { it.experiences }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Eagerly starts collecting at construction and keeps running until the scope ends, so the
    // value is current even with no screen attached.
    val tags: StateFlow<List<String>> = _recordDetailState.map { it.labels }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Mirrors rSSItems from the detail state.
    val rssItems: StateFlow<List<RssItem>> = _recordDetailState.map { it.rSSItems }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The patrons' and the similar titles' recommendations, shown in two rows. */
    data class Recommendations(
        val userRecommendations: List<Recommendation>,
        val similarRecommendations: List<Recommendation>
    )

    // Wraps the two lists so the screen gets both rows in one emission.
    val recommendations: StateFlow<Recommendations> = _recordDetailState
        .map { Recommendations(it.userRecommendations, it.similarRecommendations) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Recommendations(emptyList(), emptyList()))

    /** The record's rating detail is the summary the screen draws (RatingDetail under its other name). */
    val ratingsSummary: StateFlow<RatingsSummary?> = _recordDetailState.map { it.ratingDetail }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The record's images with what loading them needs (authorisation header and cookie). */
    data class ImagesCarousel(
        val imageUrls: List<String>,
        val authorizationHeader: String,
        val cookie: String
    )

    // Keeps only the URL of each stream, along with the header and cookie needed to load it.
    val imagesCarousel: StateFlow<ImagesCarousel> = _imagesState
        .map { state -> ImagesCarousel(state.imageStreams.map { it.url }, state.authorizationHeader, state.cookie) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ImagesCarousel(emptyList(), "", ""))

    /** A record to share: its link and the texts of the share message. */
    data class ShareEvent(val url: String, val title: String, val branchKey: String, val branchMedia: String)

    /** A panel to show over the record, or its text alone where it has no panel. */
    data class DialogEvent(val fragment: DialogFragment, val tag: String, val title: String)

    private val _shareEvent = MutableSharedFlow<ShareEvent>()
    val shareEvent: SharedFlow<ShareEvent> = _shareEvent.asSharedFlow()

    private val _navigationEvent = MutableSharedFlow<String>()
    val navigationEvent: SharedFlow<String> = _navigationEvent.asSharedFlow()

    // Has no replay, so an event emitted while nothing is collecting is lost.
    private val _confirmDownloadEvent = MutableSharedFlow<Unit>()
    val confirmDownloadEvent: SharedFlow<Unit> = _confirmDownloadEvent.asSharedFlow()

    // The fully qualified name refers to the package-level ErrorType, not the nested
    // RecordDetailViewModel.ErrorType.
    private val _errorEvent = MutableSharedFlow<velvitro.reader_kotlin.ui.record.ErrorType>()
    val errorEvent: SharedFlow<velvitro.reader_kotlin.ui.record.ErrorType> = _errorEvent.asSharedFlow()

    private val _dialogEvent = MutableSharedFlow<DialogEvent>()
    val dialogEvent: SharedFlow<DialogEvent> = _dialogEvent.asSharedFlow()

    // Bundles one record-info result with the configuration current at that emission; the
    // configuration may be null.
    data class RecordInfoZipper(
        val recordInfoResult: GetRecordInfoUseCase.RecordInfoResult,
        val configuration: Configuration?
    )

    companion object {
        // The size of the short physical item list, used by onViewLessPhysicalClick.
        const val DEFAULT_NUMBER_ITEMS_TO_SHOW: Int = 5
    }

}
