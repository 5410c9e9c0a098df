/*
 * Builds the login request flow from the entered credentials, the login options, selected library
 * and user type, device details and the app project id; any failure in the flow is routed to
 * LoginErrorHandler instead of propagating to the collector.
 */
package velvitro.reader_kotlin.ui.authentication.login

import android.os.Build
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.flow.catch

private class LoginUseCaseFetcher(
    private val model: LoginViewModel,
) {

    operator fun invoke() =
        model.velvitroLoginUseCase(
            username = model.getIdText().value?.trim().orEmpty(),
            password = model.getPasswordText().value.orEmpty(),
            loginOptionsLibrary = model._loginOptionsLibrary,
            // falls back to the first listed library while none has been selected yet
            selectedLibrary = try {
                model._selectedLibrary
            } catch (e: UninitializedPropertyAccessException) {
                // If the state's library list is also empty, this index throws
                // IndexOutOfBoundsException.
                model._state.value.libraries[0]
            },
            deviceName = Build.MODEL,
            deviceId = model.deviceId,
            deviceUserAgent = Build.MANUFACTURER + " " + Build.MODEL,
            selectedUserType = model._selectedUserType,
            project = FirebaseApp.getInstance().options.projectId,
        ).catch { LoginErrorHandler(model, it)() }
}
