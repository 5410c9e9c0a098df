/*
 * Requests the notification permission when the settings state marks it as required but not
 * granted, then reports the request as handled.
 */
package velvitro.reader_kotlin.ui.main

import android.Manifest
import kotlinx.coroutines.flow.FlowCollector
import velvitro.reader_kotlin.ui.settings.viewmodels.SettingsNotificationsViewModel.NotificationsState

class PermissionStateCollector(private val activity: MainActivity):
    FlowCollector<NotificationsState> {
    
    override suspend fun emit(value: NotificationsState) = handlePermissionState(value)
    
    private suspend fun handlePermissionState(state: NotificationsState) {
        if (state.isRequired) {
            if (!state.isGranted) {
                activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // The request is reported as handled whenever the permission is required, granted or
            // not. For a launched request, this happens right after launch returns, before the
            // user answers.
            activity.settingsNotificationsViewModel.onNotificationPermissionRequestHandled()
        }
    }
}
