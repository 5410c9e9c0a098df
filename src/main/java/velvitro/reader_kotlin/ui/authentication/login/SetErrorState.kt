package velvitro.reader_kotlin.ui.authentication.login

import kotlinx.coroutines.flow.update

/**
 * Throws if both message and localizedMessage are null, because of the non-null assertion.
 */
internal fun setErrorState(model: LoginViewModel, throwable: Throwable) {
    model._errorState.update { errorState ->
        errorState.copy(
            loginError = LoginViewModel.LoginError(
                error = (throwable.message ?: throwable.localizedMessage)!!
            )
        )
    }
}
