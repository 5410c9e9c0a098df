/*
 * Loads one list through GetUserListUseCase and spreads it, through showList, over a set of
 * LiveData fields that the layout binds to. The last list shown is kept in userListUi, which the
 * follow toggle, record deletion, the share text and the owner test all read. Because of that,
 * loadData must run before these do anything. Each action runs a use-case flow in viewModelScope
 * and reports its result once on the viewState channel: Loading, Loaded, Error, ListDeleted,
 * FollowUpdated, ItemsDeleted or ShowMessage. Whether the patron owns the list is worked out again
 * on every read, by comparing the list's owner with getPatronId. It decides the menu options, the
 * add button, selection mode and whether the follow state is loaded.
 */
package velvitro.reader_kotlin.ui.lists.viewmodels

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import es.velvitro.odiloapp.R
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import listusecases.DeleteRecordsFromListUseCase
import listusecases.DeleteUserListUseCase
import listusecases.FollowUserListUseCase
import listusecases.GetPatronIdUseCase
import listusecases.GetUserListUseCase
import listusecases.IsUserListFollowedUseCase
import timber.log.Timber
import userlists.UserList
import velvitro.reader_kotlin.ui.commons.models.Option
import velvitro.reader_kotlin.ui.lists.models.UserListItemUi
import velvitro.reader_kotlin.ui.lists.models.UserListsUi

/**
 * One list of a patron: its header (name, privacy, size, followers, description) and records.
 * The owner may edit it, select and remove records and delete it; another patron may follow it.
 * A public list can be shared. [viewState] hands each outcome to the screen once.
 */
class UserListDetailViewModel(
    private val getUserList: GetUserListUseCase,
    private val isUserListFollowed: IsUserListFollowedUseCase,
    private val followUserList: FollowUserListUseCase,
    private val deleteUserList: DeleteUserListUseCase,
    private val deleteRecordsFromList: DeleteRecordsFromListUseCase,
    private val getPatronId: GetPatronIdUseCase,
) : ViewModel() {

    /**
     * Results for the screen to handle once each, such as showing a spinner, closing the screen or
     * showing a message.
     */
    sealed class UiState {
        data class Loaded(val userList: UserListsUi) : UiState()
        object Loading : UiState()
        object Error : UiState()
        object ListDeleted : UiState()
        data class FollowUpdated(val isFollowed: Boolean) : UiState()
        data class ItemsDeleted(val listId: Int, val itemIds: List<Int>?) : UiState()
        data class ShowMessage(val message: String) : UiState()
    }

    /**
     * Buffered, so states sent while no one collects wait until the screen collects. Each state is
     * received by one collector only.
     */
    private val states = Channel<UiState>(Channel.BUFFERED)
    val viewState: Flow<UiState> = states.receiveAsFlow()

    /**
     * The header and content fields below are set together by showList; the visibility ones hold
     * View.VISIBLE or View.GONE.
     */
    private val _title = MutableLiveData<String>()
    val title: LiveData<String> = _title
    private val _private = MutableLiveData<Boolean>()
    val private: LiveData<Boolean> = _private
    private val _elements = MutableLiveData<Int>()
    val elements: LiveData<Int> = _elements
    private val _visibilityFollowers = MutableLiveData<Int>()
    val visibilityFollowers: LiveData<Int> = _visibilityFollowers
    private val _followers = MutableLiveData<Int>()
    val followers: LiveData<Int> = _followers
    private val _visibilityDescription = MutableLiveData<Int>()
    val visibilityDescription: LiveData<Int> = _visibilityDescription
    private val _description = MutableLiveData<String>()
    val description: LiveData<String> = _description
    private val _records = MutableLiveData<List<UserListItemUi>>()
    val records: LiveData<List<UserListItemUi>> = _records
    private val _visibilityElements = MutableLiveData<Int>()
    val visibilityElements: LiveData<Int> = _visibilityElements
    private val _visibilityEmptyElements = MutableLiveData<Int>()
    val visibilityEmptyElements: LiveData<Int> = _visibilityEmptyElements
    private val _visibilityAddElements = MutableLiveData<Int>()
    val visibilityAddElements: LiveData<Int> = _visibilityAddElements
    /**
     * Left unset for the owner; for other patrons it is set by loadFollowed and by
     * followOrUnFollow.
     */
    private val _followed = MutableLiveData<Boolean>()
    val followed: LiveData<Boolean> = _followed
    private val _visibilityShared = MutableLiveData<Int>()
    val visibilityShared: LiveData<Int> = _visibilityShared
    /**
     * Stays unset until showShareActionInUserLists is called.
     */
    private val _showShareOnToolbar = MutableLiveData<Boolean>()
    val showShareOnToolbar: LiveData<Boolean> = _showShareOnToolbar
    /**
     * Starts false; showList sets it to whether the patron owns the list.
     */
    private val _selectableMode = MutableLiveData(false)
    val selectableMode: LiveData<Boolean> = _selectableMode

    /**
     * Changed only inside this class, by showList and followOrUnFollow.
     */
    var userListUi: UserListsUi? = null
        private set

    /** The owner's options: edit the list (1), select records (2), delete the list (3). */
    val menuOptions: List<Option>
        get() = if (isOwner()) listOf(
            Option(1, R.string.LISTS_EDIT_LIST, 0),
            Option(2, R.string.LISTS_SELECT_ITEMS, 0),
            Option(3, R.string.LISTS_DELETE_LIST, 0)
        ) else emptyList()

    /** The name and description of the list, as the share sheet sends them. */
    val sharedMessageList: String
        get() = userListUi?.let { listOf(it.name, it.description).filter(String::isNotBlank).joinToString("\n") }.orEmpty()

    /**
     * Sends Loading first. Then every list the use case emits refreshes the fields and sends
     * Loaded, and an error is logged and sent as Error.
     */
    fun loadData(listId: Int) {
        viewModelScope.launch {
            states.send(UiState.Loading)
            getUserList(listId)
                .catch {
                    Timber.e(it)
                    states.send(UiState.Error)
                }
                .collect { list ->
                    showList(list.toUi(), list.toItems())
                    // Non-null here because showList has just set it.
                    states.send(UiState.Loaded(userListUi!!))
                    // The follow state is loaded only for lists of other patrons; for the owner,
                    // followed stays unset.
                    if (!isOwner()) loadFollowed(listId)
                }
        }
    }

    /**
     * Replaces the header with the list the screen passes in while keeping the records shown now,
     * so the element count comes from that list, not from the records.
     */
    fun onListUpdated(list: UserListsUi) {
        showList(list, _records.value.orEmpty())
    }

    /** Asks again where the share action goes: on the toolbar once the list is known. */
    fun showShareActionInUserLists() {
        // False before a list is loaded, so the share action is not placed on the toolbar.
        _showShareOnToolbar.value = userListUi != null
    }

    fun followOrUnFollow() {
        // Does nothing before a list is loaded.
        val list = userListUi ?: return
        // An unset followed state counts as not followed, so the first tap follows.
        val follow = _followed.value != true
        viewModelScope.launch {
            followUserList(list.id, follow)
                .catch { states.send(UiState.ShowMessage(it.message.orEmpty())) }
                .collect {
                    // Adjusts the count from the list captured when the tap happened. For example,
                    // 5 followers become 6 on follow, and 0 stays 0 on unfollow.
                    val followers = maxOf(0, list.followers + if (follow) 1 else -1)
                    // Keeps userListUi in step, so the next toggle counts from the new figure.
                    userListUi = list.copy(followers = followers)
                    _followers.value = followers
                    _followed.value = follow
                    states.send(UiState.FollowUpdated(follow))
                }
        }
    }

    fun notifyDeleteList(listId: Int) {
        viewModelScope.launch {
            states.send(UiState.Loading)
            // Sends Loading first; on success ListDeleted, on error the error is logged and sent
            // as Error.
            deleteUserList(listId)
                .catch {
                    Timber.e(it)
                    states.send(UiState.Error)
                }
                .collect { states.send(UiState.ListDeleted) }
        }
    }

    fun notifyDeleteItems(resourceIds: List<Int>, listId: Int) {
        viewModelScope.launch {
            states.send(UiState.Loading)
            // Removes the given records on the server; the ids it returns decide what disappears
            // from the screen.
            deleteRecordsFromList(listId, resourceIds)
                .catch {
                    Timber.e(it)
                    states.send(UiState.Error)
                }
                .collect { removed ->
                    val remaining = _records.value.orEmpty().filter { it.id !in removed }
                    // Skipped when no list is loaded, but ItemsDeleted is still sent.
                    userListUi?.let { showList(it.copy(elements = remaining.size), remaining) }
                    states.send(UiState.ItemsDeleted(listId, removed))
                }
        }
    }

    /**
     * An error is only logged, so the follow state keeps its earlier value.
     */
    private fun loadFollowed(listId: Int) {
        viewModelScope.launch {
            isUserListFollowed(listId)
                .catch { Timber.e(it) }
                .collect { _followed.value = it }
        }
    }

    /**
     * Sets every header and content field from one list, so they always describe the same list.
     */
    private fun showList(list: UserListsUi, records: List<UserListItemUi>) {
        // Must be set before the isOwner calls below, since isOwner reads it.
        userListUi = list
        _title.value = list.name
        _private.value = list.isPrivate
        _elements.value = list.elements
        _followers.value = list.followers
        _visibilityFollowers.value = visibleIf(!list.isPrivate)
        _description.value = list.description
        // A blank description hides the description area.
        _visibilityDescription.value = visibleIf(list.description.isNotBlank())
        _records.value = records
        _visibilityElements.value = visibleIf(records.isNotEmpty())
        _visibilityEmptyElements.value = visibleIf(records.isEmpty())
        _visibilityAddElements.value = visibleIf(isOwner())
        // Private lists hide both the followers count and sharing.
        _visibilityShared.value = visibleIf(!list.isPrivate)
        _selectableMode.value = isOwner()
    }

    /**
     * Compared anew on every call, so a different userListUi can change the result.
     */
    private fun isOwner(): Boolean = userListUi?.owner == getPatronId()

    private fun visibleIf(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    private fun UserList.toUi() =
        UserListsUi(id, name, description, privateList, selectedCoverIndex, owner, followers, records.size)

    private fun UserList.toItems() = records.map { record ->
        UserListItemUi(id = record.id.toIntOrNull() ?: 0, listId = id, recordId = record.id, title = record.title, coverUrl = record.coverUrl)
    }
}
