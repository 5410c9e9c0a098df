/*
 * Drives the main screen by holding its UI state, its navigation state and a root-status event,
 * all updated from use-case flows run in viewModelScope. Foregrounding sends pending statistics
 * and bookmarks, then loads essential data; when that load completes, introductory screens are
 * re-evaluated so at most one of malfunction, what's new, onboarding or introduction is flagged.
 * Deep-link URLs from resume, new intents, creation or banner clicks all pass through
 * openDeepLink, which sets destination fields or starts book-club and logout requests. Most flows
 * drop their errors through empty catch blocks. The screen calls the done/dismiss methods to reset
 * flags and trigger the next check.
 */
package velvitro.reader_kotlin.ui.main

import android.net.Uri
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cp.IsPossibleAutoLogin
import dp.ShouldShowWhatsNew
import hk.RootStatus
import timber.log.Timber
import java.net.URL
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lo.DeactivateExternalUserUseCase
import lo.GetActivationStatusUseCase
import lo.GetDeepLinkingInfoUseCase
import lo.GetEssentialDataUseCase
import lo.GetIntroductionFlagUseCase
import lo.GetOnboardingFlagUseCase
import lo.GetRecordUseCase
import lo.SendPendingBookmarksUseCase
import lo.SendPendingStatisticsUseCase
import lo.StoreIntroductionUseCase
import mp.DeviceIdentifier
import mr.Event
import velvitro.reader.domain.login.UserInfo
import pk.Configuration
import tn.ClearAllDataUser
import tn.GetDeviceRootStatus
import tn.GetMalfunctionAlreadyShown
import vn.GetBookClubUrlUseCase
import vn.UpdateBookClubConfiguration
import wn.GetLocalLoansRecords
import xk.Novelties

/**
 * The constructor takes only use cases and helpers; the one piece of work started at construction
 * is the root-status check in init.
 */
class MainViewModel(
    private val sendPendingStatisticsUseCase: SendPendingStatisticsUseCase,
    private val sendPendingBookmarksUseCase: SendPendingBookmarksUseCase,
    private val getEssentialDataUseCase: GetEssentialDataUseCase,
    private val getOnboardingFlagUseCase: GetOnboardingFlagUseCase,
    private val getIntroductionFlagUseCase: GetIntroductionFlagUseCase,
    private val getActivationStatusUseCase: GetActivationStatusUseCase,
    private val shouldShowWhatsNew: ShouldShowWhatsNew,
    private val getDeepLinkingInfoUseCase: GetDeepLinkingInfoUseCase,
    private val deactivateExternalUserUseCase: DeactivateExternalUserUseCase,
    private val getLocalLoansRecords: GetLocalLoansRecords,
    private val novelties: Novelties,
    private val clearAllDataUser: ClearAllDataUser,
    private val getDeviceRootStatus: GetDeviceRootStatus,
    private val storeIntroductionUseCase: StoreIntroductionUseCase,
    private val isPossibleAutoLogin: IsPossibleAutoLogin,
    private val updateBookClubConfiguration: UpdateBookClubConfiguration,
    private val getMalfunctionAlreadyShown: GetMalfunctionAlreadyShown,
    private val getBookClubUrlUseCase: GetBookClubUrlUseCase,
    private val getRecordUseCase: GetRecordUseCase,
) : ViewModel() {

    /**
     * Marks which account items are missing; missingDataFlow starts at null, and
     * onMissingDataFinished replaces it with this all-false instance.
     */
    data class MissingData(
        val password: Boolean = false,
        val email: Boolean = false,
        val termsAndConditions: Boolean = false
    )

    /**
     * Idle is the resting value; onCreateView sets NoLoans or WithLoans from the local loans, and
     * onNavigationDone returns it to Idle.
     */
    sealed class NavigationState {
        object NoLoans : NavigationState()
        object WithLoans : NavigationState()
        object Idle : NavigationState()
    }

    /**
     * Assigned from the second value of each essential-data emission; reading it before the first
     * emission throws UninitializedPropertyAccessException.
     */
    lateinit var userInfo: UserInfo

    private val _state = MutableStateFlow(MainViewModel.MainUiState())
    val state = _state.asStateFlow()

    private val _navigationState = MutableStateFlow<MainViewModel.NavigationState>(MainViewModel.NavigationState.Idle)
    val navigationState = _navigationState.asStateFlow()

    private val _missingDataFlow = MutableStateFlow<MainViewModel.MissingData?>(null)
    val missingDataFlow = _missingDataFlow.asStateFlow()

    /**
     * These latches keep a screen from being flagged twice. Only introductionAlreadyShown is
     * reset, by goingToForeground; the others stay set for the ViewModel's lifetime.
     */
    private var introductionAlreadyShown = false
    private var newsAlreadyShown = false
    private var onboardingAlreadyShown = false
    private var passwordAlreadyChanged = false

    private val _rootStatusEvent = MutableLiveData<Event<RootStatus>>()
    val rootStatusEvent: LiveData<Event<RootStatus>> = _rootStatusEvent

    init {
        getDeviceRootStatus()
    }

    /**
     * True from the start to the completion of checkEssentialData's flow, so
     * checkIntroductoryScreens calls made meanwhile return early and the check runs once, on
     * completion.
     */
    private var checkingEssentialData = false

    /**
     * Reruns of the introductory check are tied to this load: onCompletion fires on success, on a
     * swallowed error and on cancellation, clearing the flag first so the follow-up check is not
     * skipped.
     */
    private suspend fun checkEssentialData(isRefreshLibraryRecords: Boolean = true) {
        getEssentialDataUseCase.execute(
            isNavigatingToAnErrorScreen = true,
            isRefreshLibraryRecords = isRefreshLibraryRecords,
        )
            .onStart { checkingEssentialData = true }
            .catch { }
            .onCompletion {
                checkingEssentialData = false
                checkIntroductoryScreens()
            }
            .collect { (configuration, user) ->
                userInfo = user
                // Only the configuration is copied into state; the introductory flags are computed
                // afterwards by checkIntroductoryScreens.
                _state.update { it.copy(configuration = configuration) }
            }
    }

    /**
     * Loads essential data again with default arguments and, for each emission, recomputes the
     * four screen flags from the onboarding, introduction and what's-new use cases.
     */
    private fun checkIntroductoryScreens() = viewModelScope.launch {
        if (checkingEssentialData) return@launch
        getEssentialDataUseCase.execute()
            .catch { }
            .collect { essentialData ->
                userInfo = essentialData.second
                _state.value = checkState(
                    _state.value,
                    getOnboardingFlagUseCase.execute(),
                    getIntroductionFlagUseCase.execute(),
                    shouldShowWhatsNew.execute(),
                )
            }
    }

    // Only one introductory screen is shown at a time: malfunction, then what's new, then onboarding, then introduction
    private suspend fun checkState(
        state: MainUiState,
        showOnboarding: Boolean,
        introductionFlags: GetIntroductionFlagUseCase.IntroductionFlags,
        showWhatsNew: Boolean,
    ): MainUiState {
        // Example: with a malfunction not yet shown, what's new and onboarding both true, only
        // showMalfunction is true. Once getMalfunctionAlreadyShown reports true, the next check
        // flags what's new, and after that is latched, onboarding.
        val shouldShowMalfunction =
            introductionFlags.isMalfunction && !getMalfunctionAlreadyShown()

        val shouldShowWhatsNewNews =
            showWhatsNew && !shouldShowMalfunction && !newsAlreadyShown

        val shouldShowOnboarding =
            showOnboarding && !shouldShowWhatsNewNews && !shouldShowMalfunction && !onboardingAlreadyShown

        // Introduction also needs isMalfunction to be false, so a malfunction flag blocks it even
        // after the malfunction screen has been shown.
        val shouldShowIntroduction =
            introductionFlags.showIntroduction && !introductionFlags.isMalfunction &&
                !shouldShowOnboarding && !shouldShowWhatsNewNews && !shouldShowMalfunction &&
                !introductionAlreadyShown

        // Each latch becomes true once its screen is flagged and is never set false here.
        onboardingAlreadyShown = shouldShowOnboarding || onboardingAlreadyShown
        introductionAlreadyShown = shouldShowIntroduction || introductionAlreadyShown
        newsAlreadyShown = shouldShowWhatsNewNews || newsAlreadyShown

        // The introduction configuration is stored only when the introduction is being flagged,
        // and the store flow is collected to completion before the new state is returned.
        introductionFlags.introductionConfiguration?.let {
            if (shouldShowIntroduction)
                storeIntroductionUseCase.execute(introductionConfiguration = it)
                    .collect { }
        }

        return state.copy(
            showContentPreferences = shouldShowOnboarding,
            showIntroduction = shouldShowIntroduction,
            showWhatsNew = shouldShowWhatsNewNews,
            showMalfunction = shouldShowMalfunction,
        )
    }

    /**
     * Runs once per ViewModel from init; each emitted status is wrapped in an Event and posted to
     * rootStatusEvent.
     */
    private fun getDeviceRootStatus() = viewModelScope.launch {
        getDeviceRootStatus.execute()
            .catch { }
            .collect { rootStatus ->
                _rootStatusEvent.value = Event(rootStatus)
            }
    }

    private fun getMalfunctionAlreadyShown() = getMalfunctionAlreadyShown.execute()

    /**
     * Statistics are sent before essential data is checked, in one coroutine. Clearing
     * introductionAlreadyShown lets the introduction be flagged again on every foreground.
     */
    fun goingToForeground(isRefreshLibraryRecords: Boolean = true) {
        viewModelScope.launch {
            introductionAlreadyShown = false
            sendPendingStatistics()
            checkEssentialData(isRefreshLibraryRecords = isRefreshLibraryRecords)
        }
    }

    /**
     * Each non-null URL emitted by the deep-linking use case is routed through openDeepLink; the
     * Job is returned so the caller can cancel the collection.
     */
    fun onResume(): Job = viewModelScope.launch {
        getDeepLinkingInfoUseCase.execute().collect { url ->
            url?.let {
                openDeepLink(it.toString())
            }
        }
    }

    private fun extractParams(url: String): String {
        val uri = URL(url)
        return uri.query ?: ""
    }


    private fun openDeepLink(data: String) {
        val p: Pattern = Pattern.compile("(\\d+)(?!.*\\d)")
        val m: Matcher = p.matcher(data)
        // Branches are tried in order: /results, then /join-experience/, then any URL with a
        // digit, and only a digit-free URL can reach the //logout branch.
        when {
            data.contains("/results") -> {
                _state.update { it.copy(searchParams = extractParams(data)) }
            }
            data.contains("/join-experience/") -> {
                val uri = Uri.parse(data)
                // Assumes a path shaped like /x/{bookClubId}/join-experience/{experienceId}. A
                // shorter path is ignored.
                val bookClubId = uri.pathSegments.getOrNull(1) ?: return
                val experienceId = uri.pathSegments.getOrNull(3) ?: return
                // Loading is cleared when the record lookup fails, finds no record, or when the
                // book-club URL is emitted.
                _state.update { it.copy(showLoading = true) }

                viewModelScope.launch {
                    getRecordUseCase.execute(bookClubId)
                        .catch {
                            _state.update { state ->
                                state.copy(showLoading = false)
                            }
                        }
                        .collect { recordEntity ->
                            if (recordEntity == null) {
                                _state.update { state ->
                                    state.copy(showLoading = false)
                                }
                            } else {
                                // Missing URL or experience name values become "", the MainUiState
                                // defaults.
                                getBookClubUrlUseCase.execute(
                                    bookClubId,
                                    experienceId
                                ).collect { experienceWithUrl ->
                                    _state.update { state ->
                                        state.copy(
                                            experienceDestinationUrl = experienceWithUrl?.bookClubUrl
                                                ?: "",
                                            experienceName = experienceWithUrl?.experiences?.get(
                                                0
                                            )?.end
                                                ?: "",
                                            showLoading = false,
                                        )
                                    }
                                }
                            }
                        }
                }
            }
            // Within this branch, a URL that has neither /list/ nor /info leaves the state
            // unchanged.
            m.find() -> {
                val match: String = m.group()

                when {
                    data.contains("/list/") ->
                        _state.update { it.copy(listIdDestination = match) }

                    data.contains("/info") ->
                        _state.update { it.copy(recordIdDestination = match) }
                }
            }
            data.contains("//logout") -> {
                _state.update { it.copy(showLoading = true) }

                viewModelScope.launch {
                    // Arguments are the device model, manufacturer plus model, and the device id;
                    // each emission clears the loading flag.
                    deactivateExternalUserUseCase.execute(
                        Build.MODEL,
                        "${Build.MANUFACTURER} ${Build.MODEL}",
                        DeviceIdentifier.getDeviceId()
                    ).collect {
                        _state.update {
                            it.copy(showLoading = false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Statistics and bookmarks are sent one after the other; a failure in the first is swallowed
     * so the bookmarks are still sent.
     */
    private suspend fun sendPendingStatistics() {
        sendPendingStatisticsUseCase.execute()
            .catch { }
            .collect { }
        sendPendingBookmarksUseCase.execute()
            .catch { }
            .collect { }
    }

    fun goingToBackground() {
        viewModelScope.launch { sendPendingStatistics() }
    }

    /**
     * An empty string means no dialog, matching userLogout, which maps a null message to "".
     */
    fun logoutDialogShown() = _state.update { it.copy(showLogoutDialog = "") }

    fun navigationToSplashCompleted() =
        _state.update { it.copy(navigateToLogin = false, showLoading = false) }

    /**
     * The user's data is cleared first, then navigateToLogin is raised;
     * navigationToSplashCompleted lowers it again.
     */
    fun onAcceptDeviceDeactivation() {
        clearAllDataUser.execute()
        _state.update {
            it.copy(navigateToLogin = true)
        }
    }

    /**
     * Re-evaluates the introductory screens after the password change.
     */
    fun onChangePasswordCompleted() {
        passwordAlreadyChanged = true
        checkIntroductoryScreens()
    }

    /**
     * Without a deep link and not coming from the splash to loans, the local loans decide
     * navigation: null or empty gives NoLoans, any other list WithLoans. A deep link opens only
     * when auto-login is possible, otherwise login is requested. Every call ends with a foreground
     * pass that does not refresh library records.
     */
    fun onCreateView(
        isFromSplashToLoans: Boolean,
        data: String?
    ) {
        if (!isFromSplashToLoans && data == null) {
            viewModelScope.launch {
                getLocalLoansRecords.execute()
                    .catch { }
                    .collect { loans ->
                        when {
                            loans.isNullOrEmpty() -> _navigationState.value =
                                MainViewModel.NavigationState.NoLoans
                            else -> {
                                if (loans.size == 1) {
                                    _navigationState.value =
                                        MainViewModel.NavigationState.WithLoans
                                } else {
                                    _navigationState.value =
                                        MainViewModel.NavigationState.WithLoans
                                }
                            }
                        }
                    }
            }
        } else {
            if (data != null) {
                if (isPossibleAutoLogin.execute()) openDeepLink(data)
                else _state.update { it.copy(navigateToLogin = true) }
            }
        }
        goingToForeground(false)
    }

    /**
     * Restores activeDevice to its default true.
     */
    fun onDeactivationAlertShown() =
        _state.update {
            it.copy(activeDevice = true)
        }

    /**
     * Resets every deep-link destination field to its default, so later state emissions carry no
     * pending destination.
     */
    fun onDeepLinkNavigationDone() =
        _state.update {
            it.copy(
                listIdDestination = "",
                recordIdDestination = "",
                experienceId = "",
                experienceDestinationUrl = "",
                experienceName = "",
                searchParams = null,
                showLoading = false
            )
        }

    fun onExperienceBannerClick(url: String) {
        openDeepLink(url)
    }

    fun onIntroductoryIsClosed() {
        checkIntroductoryScreens()
    }

    /**
     * Publishing an all-false MissingData separates a finished flow from the initial null before
     * screens are re-checked.
     */
    fun onMissingDataFinished() {
        _missingDataFlow.value = MainViewModel.MissingData()
        checkIntroductoryScreens()
    }

    fun onNavigationDone() {
        _navigationState.value = MainViewModel.NavigationState.Idle
    }

    fun onNewIntent(dataString: String) {
        openDeepLink(dataString)
    }

    fun onOnboardingNavigationDone() {
        Timber.d("mainstate onboardingDone")
        _state.update { it.copy(showContentPreferences = false) }
        checkIntroductoryScreens()
    }

    /**
     * Only the flag of the screen that closed is cleared; no new introductory check is started
     * here.
     */
    fun onShowIntroductionDone(isMalfunction: Boolean) {
        Timber.d("mainstate introductionDone")
        _state.update {
            if (isMalfunction) it.copy(showMalfunction = false)
            else it.copy(showIntroduction = false)
        }
    }

    /**
     * checkIntroductoryScreens starts its own coroutine, so this launch only wraps that start.
     */
    fun onWhatsNewDismiss() {
        viewModelScope.launch { checkIntroductoryScreens() }
    }

    /**
     * Replaces the whole state with defaults plus the login flag, dropping configuration and any
     * pending destinations.
     */
    fun userLogout(failureMessage: String?) {
        _state.value = MainViewModel.MainUiState(
            navigateToLogin = true,
            showLogoutDialog = failureMessage ?: ""
        )
    }

    /**
     * The defaults describe the idle screen: no navigation, no dialog, no introductory screen, an
     * active device and empty destinations.
     */
    data class MainUiState(
        val navigateToLogin: Boolean = false,
        val showLogoutDialog: String = "",
        val configuration: Configuration? = null,
        val showContentPreferences: Boolean = false,
        val showIntroduction: Boolean = false,
        val showWhatsNew: Boolean = false,
        val activeDevice: Boolean = true,
        val showMalfunction: Boolean = false,
        val listIdDestination: String = "",
        val recordIdDestination: String = "",
        val experienceId: String = "",
        val experienceDestinationUrl: String = "",
        val experienceName: String = "",
        val searchParams: String? = null,
        val userPhoto: String = "",
        val showLoading: Boolean = false,
    )
}
