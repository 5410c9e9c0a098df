/*
 * Reacts to app-update states. It warns when the Android version is unsupported, starts a flexible
 * or immediate in-app update through the activity's launcher, or prompts the user to finish a
 * completed update. Any other state is ignored.
 */
package velvitro.reader_kotlin.ui.main

import appupdate.UpdateHelper
import dialogs.showAlertDialog
import es.velvitro.odiloapp.R
import velvitro.reader_kotlin.ui.update.viewModels.UpdateAppViewModel.UpdateState
import velvitro.reader_kotlin.ui.update.viewModels.UpdateAppViewModel.UpdateType

suspend fun MainActivity.observeUpdateState() {
    updateAppViewModel.updateState.collect { state ->
        when {
            // Singleton states are matched by equality. UpdateAvailable is matched by type because
            // it carries the update info and update type.
            state == UpdateState.NotifyUnsupportedVersion -> {
                // The message's placeholder is filled with the app label loaded through the
                // package manager.
                showAlertDialog(
                    this,
                    isHtml = false,
                    title = getString(R.string.ALERT_TITLE_ATTENTION),
                    message = getString(
                        R.string.ERROR_UNSUPPORTED_ANDROID_VERSION,
                        applicationInfo.loadLabel(packageManager).toString()
                    )
                )
            }
            
            state is UpdateState.UpdateAvailable -> {
                // Update types other than FLEXIBLE and IMMEDIATE are ignored.
                when (state.updateType) {
                    UpdateType.FLEXIBLE -> updateAppViewModel.onStartAppUpdateFlexible(
                        state.appUpdateInfo,
                        updateAppLauncher
                    )
                    UpdateType.IMMEDIATE -> updateAppViewModel.onStartAppUpdateImmediate(
                        state.appUpdateInfo,
                        updateAppLauncher
                    )
                    else -> { }
                }
            }
            
            state == UpdateState.NotifyUpdateCompleted -> {
                // onCompleteUpdate runs only when the prompt invokes its callback, not when the
                // prompt is first shown.
                UpdateHelper.showCompleteUpdatePrompt(this) {
                    updateAppViewModel.onCompleteUpdate()
                }
            }
        }
    }
}
