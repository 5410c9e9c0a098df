/*
 * Owns the notification adapter and reacts to its three callbacks. Results go out as one-shot
 * events on a replaying SharedFlow, and delete failures go out as a LiveData. Selection runs in a
 * loop: the adapter reports a mode change, this starts or finishes the action mode, and destroying
 * the action mode takes the adapter out of selection mode. Server calls run in this view model's
 * scope, and any exception counts as a false result.
 */
package velvitro.reader_kotlin.ui.notification.viewmodels

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import es.velvitro.odiloapp.R
import event.Event
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import library.Notification
import remote.DataSource
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel
import velvitro.reader_kotlin.ui.notification.adapters.NotificationAdapter
import velvitro.reader_kotlin.ui.notification.domain.UiNotification
import java.lang.ref.WeakReference

/**
 * The patron's notifications: the list (through [getAdapter], which keeps the selection), opening
 * one (marked read on the server), marking all read and deleting (all, or the ones selected). While
 * the list is in selection mode an action mode on the activity shows the count and the delete
 * action; closing it ends selection mode.
 */
class NotificationViewModel(
    uiDispatcher: CoroutineDispatcher,
    private val dataSource: DataSource,
) : ScopedViewModel(uiDispatcher) {

    sealed class UiState {
        object Idle : UiState()
        object Loading : UiState()
        data class Loaded(val isSuccess: Boolean, val isEmpty: Boolean) : UiState()
        data class ShowNotification(val notification: UiNotification) : UiState()
        data class ConfirmDelete(val notifications: List<UiNotification>) : UiState()
        object SelectionCompleted : UiState()
        data class AllSelected(val isSelected: Boolean) : UiState()
        data class SelectionMode(val isActive: Boolean) : UiState()
    }

    // Every state is kept for a collector that comes later; the Event wrapper hands it out once.
    private val _viewState = MutableSharedFlow<Event<UiState>>(
        replay = 1, extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val viewState: SharedFlow<Event<UiState>> = _viewState

    private val _showError = ErrorLiveData()
    val showError: LiveData<Unit> = _showError

    /**
     * The adapter calls back into this view model through these references; every caller of
     * getAdapter gets this same instance.
     */
    private val adapter = NotificationAdapter(::onNotificationClicked, ::onSelectionChanged, ::onSelectionModeChanged)
    /**
     * Held weakly so the view model does not keep a destroyed activity alive; with no activity the
     * action mode is not started.
     */
    private var activity: WeakReference<AppCompatActivity>? = null
    private var actionMode: ActionMode? = null
    private var needsPreselect = false

    init {
        initScope()
    }

    fun getAdapter(): NotificationAdapter = adapter

    fun setActivity(activity: AppCompatActivity) {
        this.activity = WeakReference(activity)
    }

    /** With preselection, the first load that finds notifications opens the first one. */
    fun setNeedsPreselect(needsPreselect: Boolean) {
        this.needsPreselect = needsPreselect
    }

    fun loadData() {
        emit(UiState.Loading)
        launch {
            // A failed request loads an empty list, which gives Loaded(isSuccess = false, isEmpty
            // = true).
            val result = runCatching { dataSource.getNotifications(0, PAGE_SIZE) }
            val notifications = result.getOrDefault(emptyList()).map { it.toUi() }
            // Replacing the items drops the old selection. In selection mode the adapter then
            // reports an empty selection, which emits AllSelected(false) and SelectionMode(false).
            adapter.setItems(notifications)
            emit(UiState.Loaded(result.isSuccess, notifications.isEmpty()))
            if (needsPreselect && notifications.isNotEmpty()) {
                // Cleared before opening, so later reloads never open a notification on their own.
                needsPreselect = false
                onNotificationClicked(notifications.first())
            }
        }
    }

    fun initUiState() = emit(UiState.Idle)

    fun markedAllRead() {
        val unread = adapter.items().filter { it.unread }
        if (unread.isEmpty()) return
        launch {
            val marked = runCatching { dataSource.postNotificationRead(unread.map { it.notificationId }) }.getOrDefault(false)
            // Rows change locally only when the server confirms; a failure changes nothing and
            // shows nothing.
            if (marked) {
                unread.forEach { it.unread = false }
                adapter.notifyDataSetChanged()
            }
        }
    }

    fun deleteAllNotifications() = delete(adapter.items())

    fun notifyCancelNotifications(notifications: List<UiNotification>) = delete(notifications)

    /** A hidden screen leaves selection mode. */
    fun notifyOnHiddenChanged(hidden: Boolean) {
        if (hidden) actionMode?.finish()
    }

    /** The view is gone: selection mode ends and the activity is let go. */
    fun onDestroyView() {
        actionMode?.finish()
        activity = null
    }

    private fun delete(notifications: List<UiNotification>) {
        if (notifications.isEmpty()) return
        launch {
            val deleted = runCatching { dataSource.deleteNotifications(notifications.map { it.notificationId }) }.getOrDefault(false)
            // Finished whatever the outcome, which also clears the selection and emits
            // SelectionCompleted; only a successful delete reloads.
            actionMode?.finish()
            if (deleted) loadData() else _showError.post()
        }
    }

    private fun onNotificationClicked(notification: UiNotification) {
        if (notification.unread) {
            launch {
                val marked = runCatching { dataSource.postNotificationRead(listOf(notification.notificationId)) }.getOrDefault(false)
                if (marked) {
                    notification.unread = false
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // Emitted at once, before read marking ends; the state holds the same object, so its
        // unread flag may change afterwards.
        emit(UiState.ShowNotification(notification))
    }

    private fun onSelectionChanged(selected: List<UiNotification>) {
        actionMode?.title = selected.size.toString()
        // All selected needs at least one row and every row: 3 of 3 gives true, 2 of 3 false, 0 of
        // 0 false.
        emit(UiState.AllSelected(selected.isNotEmpty() && selected.size == adapter.itemCount))
        // Follows the count, not the adapter's mode: selection mode with nothing marked emits
        // SelectionMode(false).
        emit(UiState.SelectionMode(selected.isNotEmpty()))
    }

    private fun onSelectionModeChanged(active: Boolean) {
        // Only one action mode at a time; a repeated activation keeps the existing one.
        if (active && actionMode == null) {
            actionMode = activity?.get()?.startSupportActionMode(selectionCallback)
        } else if (!active) {
            actionMode?.finish()
        }
    }

    private val selectionCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.toolbar_delete_title_list_cab, menu)
            mode.title = adapter.selected().size.toString()
            return true
        }

        // Returns false because nothing in the menu changes after creation.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId != R.id.action_delete) return false
            val selected = adapter.selected()
            // Only asks for confirmation; nothing is deleted here and the action mode stays open.
            if (selected.isNotEmpty()) emit(UiState.ConfirmDelete(selected))
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Cleared before the adapter is reset, so the adapter's mode callback finds no action
            // mode to finish and the loop ends.
            actionMode = null
            adapter.setSelectionMode(false)
            emit(UiState.SelectionCompleted)
        }
    }

    private fun emit(state: UiState) {
        // With replay, spare buffer and DROP_OLDEST, tryEmit never fails; in a burst the oldest
        // buffered states are dropped.
        _viewState.tryEmit(Event(state))
    }

    /** Hands an error to the observer once: a view observing later does not show it again. */
    private class ErrorLiveData : MutableLiveData<Unit>() {
        private var pending = false

        fun post() {
            pending = true
            value = Unit
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in Unit>) {
            super.observe(owner) { if (pending) { pending = false; observer.onChanged(it) } }
        }
    }

    /**
     * Each load builds new row objects, so their selection and unread flags start again from the
     * server's data.
     */
    private fun Notification.toUi() = UiNotification(id, title, message, date, !read, false)

    companion object {
        // The server sends the whole list; the size asked for is only an upper bound.
        private const val PAGE_SIZE = 100
    }
}
