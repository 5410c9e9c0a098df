/*
 * Deletes one notification through the data source and exposes the outcome as a StateFlow, which
 * starts at Initial and can be reset to it.
 */
package velvitro.reader_kotlin.ui.notification.viewmodels

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import remote.DataSource
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel

/** Deletes the notification shown in the detail screen. */
class NotificationContentViewModel(
    uiDispatcher: CoroutineDispatcher,
    private val dataSource: DataSource,
) : ScopedViewModel(uiDispatcher) {

    sealed class UiState {
        object Initial : UiState()
        data class DeleteResult(val success: Boolean) : UiState()
    }

    private val _viewState = MutableStateFlow<UiState>(UiState.Initial)
    val viewState: StateFlow<UiState> = _viewState

    init {
        initScope()
    }

    fun notifyDeleteNotification(notificationId: String) {
        launch {
            // An exception counts as a failed delete, so the result is always a DeleteResult.
            val deleted = runCatching { dataSource.deleteNotifications(listOf(notificationId)) }.getOrDefault(false)
            _viewState.value = UiState.DeleteResult(deleted)
        }
    }

    fun initUiState() {
        // A StateFlow gives its current value to each new collector and skips values equal to it,
        // so resetting lets a later equal DeleteResult reach collectors again.
        _viewState.value = UiState.Initial
    }
}
