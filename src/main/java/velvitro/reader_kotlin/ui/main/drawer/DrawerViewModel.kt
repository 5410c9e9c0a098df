/*
 * Holds the navigation drawer's screen state and turns user actions into state changes. At
 * creation one coroutine reads, in order, the user name, the client library, item visibility, the
 * configuration and the user's groups, and the collector classes of this package write each result
 * into the shared internal state flow. The customer type from the configuration then picks a fixed
 * destination order, and that step reads the visibility already stored, so it must run after the
 * visibility flow. The UI observes state, navigationState and collapsedState, and resets one-shot
 * flags such as showError, photoNeedsToBeUpdated and loadChat by calling the matching method.
 */
package velvitro.reader_kotlin.ui.main.drawer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import configuration.CustomerType
import groups.PostUserHasGroupsUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.NetworkUtils
import velvitro.reader_kotlin.ui.usergroups.models.UserGroupsUi
import repositories.OdiloRepository
import repositories.UserRepository
import usecases.GetConfigurationUseCase
import usecases.GetVisibilityItemsMoreUseCase
import visibility.ShowItems

/**
 * showIntroduction gates the INTRODUCTION entry in every built order; for three of the four
 * customer types the stored visibility must allow it too.
 */
class DrawerViewModel(
    private val repository: UserRepository, private val velvitroRepository: OdiloRepository,
    private val getConfiguration: GetConfigurationUseCase, private val networkUtils: NetworkUtils,
    private val getVisibilityItemsMore: GetVisibilityItemsMoreUseCase,
    private val userHasGroupsUseCase: PostUserHasGroupsUseCase,
    private val showIntroduction: Boolean
) : ViewModel() {


    /**
     * Immutable snapshot the drawer renders; every write goes through copy inside update, so a
     * collector and an action method writing at once each keep the other's fields. itemsOrder
     * stays empty until a configuration is read and its type matches a handled customer type.
     */
    data class DrawerUiState(
        val user: String = "",
        val logoUrl: String = "",
        val clientLibraryName: String = "",
        val showError: Boolean = false,
        val photoNeedsToBeUpdated: Boolean = false,
        val userHasGroups: Boolean = false,
        val userGroups: UserGroupsUi? = null,
        val bookClubName: String = "",
        val customerType: String = "",
        val itemsOrder: List<Destination> = mutableListOf(),
        val itemsShow: ShowItems = ShowItems(),
        val loadChat: Boolean = false,
        val msgSupport: String = ""
    )

    data class NavigationState(val destination: Destination = Destination.BOOKSHELF)

    /**
     * Internal rather than private so the collector classes in this module can write into it;
     * outside readers use state.
     */
    internal val _state: MutableStateFlow<DrawerUiState> = MutableStateFlow(DrawerUiState())
    val state: StateFlow<DrawerUiState> = _state.asStateFlow()

    private val _navigationState: MutableStateFlow<NavigationState> =
        MutableStateFlow(NavigationState())
    val navigationState: StateFlow<NavigationState> = _navigationState.asStateFlow()

    /**
     * Only SUPPORT is checked for connectivity.
     */
    private val checkedDestinations = listOf(Destination.SUPPORT)

    init {
        /**
         * Each collect suspends until its flow completes, so every step waits for the one before
         * and a flow that never completes holds back the later steps. An error in the group flow
         * is swallowed by the empty catch, so the coroutine ends quietly and the group fields keep
         * whatever was last stored.
         */
        viewModelScope.launch {

            repository.getUserName().collect(UserNameCollector(this@DrawerViewModel))

            velvitroRepository.getClientLibrary().collect(LibraryCollector(this@DrawerViewModel))

            // Must finish before the configuration block, because the build methods read
            // itemsShow.introduction from the state set here.
            getVisibilityItemsMore().collect(
                ItemsShowCollector(this@DrawerViewModel)
            )

            /** CONFIGURATIONS **/
            getConfiguration()?.let {
                // A null customer type falls back to the text Default; if getConfiguration returns
                // null, book club name, customer type and item order keep their defaults.
                val type = it.customer.type ?: "Default"
                _state.update { current ->
                    current.copy(
                        bookClubName = it.bookClubName,
                        customerType = type
                    )
                }

                /** DEFINE ITEMS ORDER **/
                buildOptionsItemListOrder(type)
            }

            /** USER GROUPS **/
            userHasGroupsUseCase()
                .catch { }
                .collect(UserGroupsCollector(this@DrawerViewModel))

        }

    }

    /**
     * FUNCTIONS
     * */

    private fun buildOptionsItemListOrder(customerType: String) {
        // Matches the type text against each CustomerType's toString; DEFAULT and LIBRARY share
        // one order, and a type matching none leaves itemsOrder as it was.
        when (customerType) {
            CustomerType.DEFAULT.toString(), CustomerType.LIBRARY.toString() -> {
                buildDefault()
            }
            CustomerType.CORPORATE.toString() -> {
                buildCorporate()
            }
            CustomerType.SCHOOL.toString() -> {
                buildSchool()
            }
            CustomerType.ACADEMIC.toString() -> {
                buildAcademic()
            }
        }
    }

    private fun buildAcademic() {
        val listItem: MutableList<Destination> = mutableListOf(
            Destination.CATALOG, Destination.SEARCH, Destination.BOOKSHELF, Destination.LIST, Destination.BOOK_CLUB,
            Destination.CAREER_PLAN, Destination.HOLD, Destination.EVENTS, Destination.PURCHASE_SUGGESTION, Destination.HISTORY,
            Destination.CHALLENGES, Destination.GAMIFICATION, Destination.STATISTICS, Destination.NOTIFICATIONS,  Destination.ONBOARDING,
            Destination.SETTINGS, Destination.HELP, Destination.SUPPORT, Destination.INFO)

        // Index 14 is ONBOARDING in this 19-entry list, so INTRODUCTION lands right after
        // NOTIFICATIONS; editing the list above moves where it goes.
        if (showIntroduction && state.value.itemsShow.introduction) {
            listItem.add(14, Destination.INTRODUCTION)
        }

        _state.update { it.copy(itemsOrder = listItem) }
    }

    private fun buildSchool() {
        val listItem: MutableList<Destination> = mutableListOf(
            Destination.CATALOG, Destination.SEARCH, Destination.BOOKSHELF,
            Destination.LIST, Destination.BOOK_CLUB, Destination.CAREER_PLAN,
            Destination.EVENTS, Destination.CHALLENGES, Destination.GAMIFICATION,
            Destination.PURCHASE_SUGGESTION, Destination.STATISTICS, Destination.HISTORY,
            Destination.HOLD, Destination.NOTIFICATIONS, Destination.ONBOARDING,
            Destination.SETTINGS, Destination.HELP, Destination.SUPPORT,
            Destination.INFO
        )

        // Only the constructor flag is checked here; index 14 puts INTRODUCTION between
        // NOTIFICATIONS and ONBOARDING.
        if (showIntroduction) {
            listItem.add(14, Destination.INTRODUCTION)
        }

        _state.update { it.copy(itemsOrder = listItem) }
    }

    private fun buildCorporate() {
        val listItem: MutableList<Destination> = mutableListOf(
            Destination.CATALOG, Destination.SEARCH, Destination.BOOKSHELF,
            Destination.LIST, Destination.EVENTS, Destination.BOOK_CLUB,
            Destination.CAREER_PLAN, Destination.CHALLENGES, Destination.GAMIFICATION,
            Destination.HISTORY,Destination.STATISTICS, Destination.PURCHASE_SUGGESTION,
            Destination.NOTIFICATIONS, Destination.HOLD,
            Destination.ONBOARDING, Destination.INVITATION,
            Destination.SETTINGS, Destination.HELP, Destination.SUPPORT,
            Destination.INFO
        )

        // This 20-entry list has HOLD at index 13, so INTRODUCTION goes between NOTIFICATIONS and
        // HOLD rather than before ONBOARDING.
        if (showIntroduction && state.value.itemsShow.introduction) {
            listItem.add(13, Destination.INTRODUCTION)
        }

        _state.update { it.copy(itemsOrder = listItem) }
    }

    private fun buildDefault() {
        val listItem: MutableList<Destination> = mutableListOf(
            Destination.CATALOG, Destination.SEARCH, Destination.BOOKSHELF,
            Destination.LIST, Destination.HOLD, Destination.EVENTS,
            Destination.PURCHASE_SUGGESTION, Destination.HISTORY, Destination.STATISTICS,
            Destination.CHALLENGES, Destination.GAMIFICATION, Destination.NOTIFICATIONS,
            Destination.BOOK_CLUB, Destination.CAREER_PLAN, Destination.ONBOARDING,
            Destination.SETTINGS, Destination.HELP, Destination.SUPPORT,
            Destination.INFO
        )

        // Index 14 places INTRODUCTION between CAREER_PLAN and ONBOARDING; the index must not
        // exceed the list size or add throws.
        if (showIntroduction && state.value.itemsShow.introduction) {
            listItem.add(14, Destination.INTRODUCTION)
        }

        _state.update { it.copy(itemsOrder = listItem) }
    }

    enum class Destination {
        CATALOG, SEARCH, BOOKSHELF, LIST, HISTORY, HOLD, PURCHASE_SUGGESTION, STATISTICS, BOOK_CLUB, INTRODUCTION, ONBOARDING, SHARE, NOTIFICATIONS, CHALLENGES, GAMIFICATION, SETTINGS, HELP, SUPPORT, ACCOUNT, INFO, INVITATION, CAREER_PLAN, EVENTS, NONE,
    }

    fun onChangeCollapseState() {
        _collapsedState.update { !_collapsedState.value }
    }

    fun onDestinationSelected(destination: Destination) {
        // Offline selection of a checked destination only raises showError; the destination is
        // published either way.
        if (checkedDestinations.contains(destination) && !networkUtils.isConnected()) {
            _state.update { it.copy(showError = true) }
        }
        _navigationState.update { it.copy(destination = destination) }
    }

    fun onErrorShown() {
        _state.update { it.copy(showError = false) }
    }

    /**
     * StateFlow skips values equal to its current one, so resetting to NONE after each navigation
     * lets the same destination be selected again and still emit.
     */
    fun onNavigationDone() {
        _navigationState.value = NavigationState(Destination.NONE)
    }

    /**
     * Reads the configuration again on each click; if it is null nothing changes, otherwise the
     * chat flag and message stay set until supportLoaded clears them.
     */
    fun onSupportClicked() {
        getConfiguration()?.let {
            _state.update { current ->
                current.copy(
                    loadChat = it.isChatEnabled,
                    msgSupport = it.supportMessage
                )
            }
        }
    }

    /**
     * photoNeedsToBeUpdated is a one-shot flag: this raises it and onUserPhotoUpdated lowers it.
     */
    fun onUserPhotoChanged() {
        _state.update { it.copy(photoNeedsToBeUpdated = true) }
    }

    fun onUserPhotoUpdated() {
        _state.update { it.copy(photoNeedsToBeUpdated = false) }
    }

    private val _collapsedState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val collapsedState: StateFlow<Boolean> = _collapsedState.asStateFlow()

    /**
     * Resets the chat request set by onSupportClicked so a later state emission does not repeat
     * it.
     */
    fun supportLoaded() {
        _state.update {
            it.copy(
                loadChat = false,
                msgSupport = ""
            )
        }
    }
}
