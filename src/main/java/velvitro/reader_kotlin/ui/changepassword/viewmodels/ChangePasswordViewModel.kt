/*
 * Checks the password fields on the calling thread and then changes the password through the data
 * source in a coroutine. The outcome is published through stateUI as Idle, Loading, Confirmed,
 * Error or Message. The patron id and access token come from preferences at the moment of the
 * call.
 */
package velvitro.reader_kotlin.ui.changepassword.viewmodels

import app.prefs.HandlePreferences
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import network.NetworkUtils
import remote.DataSource
import utils.ValidationUtils
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel

/** Checks the new password and changes it on the server for the signed-in patron. */
class ChangePasswordViewModel(
    uiDispatcher: CoroutineDispatcher,
    private val dataSource: DataSource,
    private val preferences: HandlePreferences,
    private val networkUtils: NetworkUtils,
) : ScopedViewModel(uiDispatcher) {

    /**
     * Errors found before the request (empty, mismatch, format) and one for a failed request while
     * online.
     */
    enum class ErrorState { EmptyPassword, InvalidFormat, ChangeFailed, PasswordMismatch }

    sealed class StateUi {
        object Idle : StateUi()
        object Loading : StateUi()
        object Confirmed : StateUi()
        data class Error(val error: ErrorState) : StateUi()
        /** A failure to show as it is; null or empty when there is no connection. */
        data class Message(val message: String?) : StateUi()
    }

    /**
     * Starts as Idle; every savePassword call overwrites it, first with the check result and then
     * with the request outcome.
     */
    private val _stateUI = MutableStateFlow<StateUi>(StateUi.Idle)
    val stateUI: StateFlow<StateUi> = _stateUI

    init {
        // Makes sure the scope is active, so launch works on a fresh instance.
        initScope()
    }

    /** [storedCurrent]: the current password the login flow already holds; it stands for an empty field. */
    fun savePassword(current: String, new: String, confirm: String, storedCurrent: String?) {
        // An empty current-password field falls back to the stored one; if both are missing, the
        // next check reports EmptyPassword.
        val currentPassword = current.ifEmpty { storedCurrent.orEmpty() }
        // Checks run in this order, so empty fields are reported before a mismatch, and a mismatch
        // before a bad format. For example, "abc" against "abd" gives PasswordMismatch even if
        // "abc" would fail the format check.
        _stateUI.value = when {
            currentPassword.isEmpty() || new.isEmpty() || confirm.isEmpty() -> StateUi.Error(ErrorState.EmptyPassword)
            new != confirm -> StateUi.Error(ErrorState.PasswordMismatch)
            !ValidationUtils.isValidPassword(new) -> StateUi.Error(ErrorState.InvalidFormat)
            else -> StateUi.Loading
        }
        // Only a state that passed every check goes on to the request; an error state stays as it
        // is.
        if (_stateUI.value != StateUi.Loading) return
        // Runs on the UI dispatcher of the base scope and is cancelled with it.
        launch {
            // Any exception from the call becomes a failure. When online it is shown as
            // ChangeFailed; when offline it is shown as Message(null), which the screen treats as
            // no connection.
            _stateUI.value = runCatching {
                dataSource.changePassword(
                    new, currentPassword, preferences.patronId(), preferences.token()?.accessToken().orEmpty()
                )
            }.fold(
                onSuccess = { StateUi.Confirmed },
                onFailure = { if (networkUtils.isConnected()) StateUi.Error(ErrorState.ChangeFailed) else StateUi.Message(null) }
            )
        }
    }
}
