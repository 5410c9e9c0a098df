/*
 * Keeps the notification settings screen's state in a StateFlow, fed by the system notification
 * setting and a stored flag that records whether permission was already requested. A permission
 * request collects that stored flag in the view model's scope. Each value is written into the
 * state together with a flag that asks the UI to show the request, and the UI clears that flag
 * through onNotificationPermissionRequestHandled. Checking the system setting logs an analytics
 * event only when the value differs from the current state.
 */
package velvitro.reader_kotlin.ui.settings.viewmodels

import analytics.Analytics
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import notifications.GetNotificationPermissionAlreadyRequested
import notifications.SetNotificationPermissionRequested
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel

class SettingsNotificationsViewModel(
  private val notificationManager: NotificationManagerCompat,
  private val getNotificationPermissionAlreadyRequested: GetNotificationPermissionAlreadyRequested,
  private val setNotificationPermissionRequested: SetNotificationPermissionRequested,
  private val analytics: Analytics,
  uiDispatcher: CoroutineDispatcher,
) : ScopedViewModel(uiDispatcher) {

  /**
   * Defaults treat permission as already requested and notifications as off until real values
   * arrive.
   */
  data class NotificationsState(
    val notificationsAlreadyRequested: Boolean = true,
    val areNotificationsEnabled: Boolean = false,
    val requestNotificationPermissionRequested: Boolean = false
  )

  private val _notificationsState = MutableStateFlow(NotificationsState())
  val notificationsState = _notificationsState.asStateFlow()

  private fun areNotificationsAlreadyRequested() {
    launch {
      getNotificationPermissionAlreadyRequested
        .invoke()
        .catch {
          // Errors are ignored; the state stays unchanged.
        }
        .collect(NotificationStateCollector())
    }
  }

  fun areNotificationsEnabled() {
    val notificationsEnabled = notificationManager.areNotificationsEnabled()
    // Comparing before the update means only changes are logged: from the initial false, a first
    // check returning true logs the ON event, while one returning false logs nothing.
    if (notificationsEnabled != _notificationsState.value.areNotificationsEnabled) {
      val eventName = if (notificationsEnabled) "EVENT_NOTIFICATIONS_ON" else "EVENT_NOTIFICATIONS_OFF"
      analytics.logEvent(eventName)
    }
    _notificationsState.update { state ->
      state.copy(
        areNotificationsEnabled = notificationsEnabled
      )
    }
  }

  fun onNotificationPermissionRequest() {
    areNotificationsAlreadyRequested()
  }

  fun onNotificationPermissionRequestHandled() {
    _notificationsState.update { state ->
      state.copy(
        requestNotificationPermissionRequested = false
      )
    }
  }

  fun setNotificationPermissionRequested() {
    // The flag is stored first, then mirrored into the state so the UI need not wait for the
    // stored flag to be read again.
    setNotificationPermissionRequested.invoke(true)
    _notificationsState.update { state ->
      state.copy(notificationsAlreadyRequested = true)
    }
  }

  private inner class NotificationStateCollector : FlowCollector<Boolean> {
    override suspend fun emit(notificationAlreadyRequested: Boolean) {
      updateEnabledState(notificationAlreadyRequested)
    }

    private suspend fun updateEnabledState(notificationAlreadyRequested: Boolean) {
      // Every emitted value also raises the request flag, which stays set until
      // onNotificationPermissionRequestHandled clears it.
      _notificationsState.update { state ->
        state.copy(
          notificationsAlreadyRequested = notificationAlreadyRequested,
          requestNotificationPermissionRequested = true
        )
      }
    }
  }
}
