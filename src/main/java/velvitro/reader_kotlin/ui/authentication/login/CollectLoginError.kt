/*
 * Forwards a login error unchanged to the model's own error handling.
 */
package velvitro.reader_kotlin.ui.authentication.login

internal fun collectLoginError(model: LoginViewModel, error: Throwable) {
    model.handleLoginError(error)
}
