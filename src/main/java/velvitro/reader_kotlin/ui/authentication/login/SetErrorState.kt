package velvitro.reader_kotlin.ui.authentication.login

import kotlinx.coroutines.flow.update

/**
 * Falls back to the throwable's string form if both message and localizedMessage are null.
 */
internal fun setErrorState(model: LoginViewModel, throwable: Throwable) {
    model._errorState.update { errorState ->
        errorState.copy(
            loginError = LoginViewModel.LoginError(
                error = throwable.message ?: throwable.localizedMessage ?: throwable.toString()
            )
        )
    }
}
