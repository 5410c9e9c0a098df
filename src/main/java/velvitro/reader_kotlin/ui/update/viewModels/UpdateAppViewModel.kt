/*
 * Drives in-app updates through the Play Core AppUpdateManager and exposes the outcome to the UI
 * as a StateFlow of UpdateState. On creation it collects a flag from canCheckAppUpdate, and each
 * true value queries update info. Two success listeners on that query record today's date and sort
 * the result into flexible, immediate or unsupported-version states. The UI starts a flow by
 * passing the AppUpdateInfo carried in UpdateAvailable, plus a result launcher, to a start method,
 * and finishes a flexible install with onCompleteUpdate.
 */
package velvitro.reader_kotlin.ui.update.viewModels

import android.content.IntentSender
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import usecases.CanCheckAppUpdate
import usecases.StoreLastNotificationUpdateApp
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class UpdateAppViewModel(
    private val appUpdateManager: AppUpdateManager,
    private val canCheckAppUpdate: CanCheckAppUpdate,
    private val storeLastNotificationUpdateApp: StoreLastNotificationUpdateApp
) : ViewModel() {
    companion object {
        /**
         * Minimum staleness in days for a flexible update to register the install listener; a
         * version 14 days stale does not qualify, but 15 does.
         */
        private const val DAYS_AVAILABLE = 15
    }

    /**
     * Assigned in checkAvailableVersion; the unregister calls below use whichever listener was
     * assigned last.
     */
    private lateinit var installStateUpdatedListener: InstallStateUpdatedListener

    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Normal)
    val updateState = _updateState.asStateFlow()

    init {
        // Runs on construction, so the check starts as soon as the view model exists.
        checkForUpdate()
    }

    private fun checkAvailableVersion() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // A new listener is built on each check, replacing the previous reference; it reacts only
        // to the DOWNLOADED status.
        installStateUpdatedListener =
            InstallStateUpdatedListener { state ->
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    notifyUserStatus()
                }
            }

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            val date = sdf.format(Date())

            storeLastNotificationUpdateApp.save(date = date)

            // A null staleness counts as 0 days, which never reaches DAYS_AVAILABLE.
            val clientVersionStalenessDays = appUpdateInfo.clientVersionStalenessDays() ?: 0

            val updateFlexible = UpdateType.FLEXIBLE

            // Set before the checks, so a successful query leaves UpdateAvailable with FLEXIBLE
            // unless a later branch or listener writes another state.
            _updateState.value =
                UpdateState.UpdateAvailable(
                    updateType = updateFlexible,
                    appUpdateInfo = appUpdateInfo
                )

            if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) &&
                (clientVersionStalenessDays >= DAYS_AVAILABLE)
            ) {
                appUpdateManager.registerListener(installStateUpdatedListener)

                _updateState.value =
                    UpdateState.UpdateAvailable(
                        updateType = updateFlexible,
                        appUpdateInfo = appUpdateInfo
                    )
            } else if (
                (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) &&
                // Versions above this code trigger the unsupported version notice
                (appUpdateInfo.availableVersionCode() > 55090)
            ) {
                _updateState.value = UpdateState.NotifyUnsupportedVersion
            }
        }

        // A second success listener on the same task; its writes to _updateState compete with
        // those of the first listener.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                notifyUserStatus()
            }

            // An update already started by the developer is reported as IMMEDIATE so the UI can
            // resume it.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                _updateState.value =
                    UpdateState.UpdateAvailable(
                        updateType = UpdateType.IMMEDIATE,
                        appUpdateInfo = appUpdateInfo
                    )
            }
        }
    }

    private fun checkForUpdate() =
        viewModelScope.launch {
            // Each emitted true triggers a fresh query; an error from the flow is caught, emits
            // nothing and ends collection.
            canCheckAppUpdate.flow()
                .catch { e ->
                }.collect { canCheckAppUpdate ->
                    if (canCheckAppUpdate) {
                        checkAvailableVersion()
                    }
                }
        }

    private fun notifyUserStatus() {
        // Reached when a download finishes, through either the install listener or the info task;
        // the listener is removed after the first DOWNLOADED.
        _updateState.value = UpdateState.NotifyUnsupportedVersion
        appUpdateManager.unregisterListener(installStateUpdatedListener)
    }

    fun onCompleteUpdate() {
        // Installs the downloaded flexible update; Play Core restarts the app to apply it.
        appUpdateManager.completeUpdate()
    }

    fun onStartAppUpdateFlexible(
        appUpdateInfo: AppUpdateInfo,
        resultLauncher: ActivityResultLauncher<IntentSenderRequest>
    ) {
        try {
            // The launcher receives the user's answer; if the intent cannot be sent, the install
            // listener is removed instead.
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                resultLauncher,
                AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
            )
        } catch (intentSender: IntentSender.SendIntentException) {
            appUpdateManager.unregisterListener(installStateUpdatedListener)
        }
    }

    fun onStartAppUpdateImmediate(
        appUpdateInfo: AppUpdateInfo,
        resultLauncher: ActivityResultLauncher<IntentSenderRequest>
    ) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                resultLauncher,
                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
            )
        } catch (intentSender: IntentSender.SendIntentException) {
            appUpdateManager.unregisterListener(installStateUpdatedListener)
        }
    }

    /**
     * UpdateAvailable carries the AppUpdateInfo that the start methods need, so the UI can pass it
     * straight back.
     */
    sealed class UpdateState {
        data object Normal : UpdateState()

        data object NotifyUpdateCompleted : UpdateState()

        data object NotifyUnsupportedVersion : UpdateState()

        data class UpdateAvailable(
            val updateType: UpdateType,
            val appUpdateInfo: AppUpdateInfo
        ) : UpdateState()
    }

    enum class UpdateType {
        FLEXIBLE,
        IMMEDIATE
    }
}
