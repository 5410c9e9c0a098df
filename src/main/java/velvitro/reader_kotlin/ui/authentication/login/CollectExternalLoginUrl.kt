/*
 * Stores the received external login URL on the model, replacing earlier values.
 */
package velvitro.reader_kotlin.ui.authentication.login

internal fun collectExternalLoginUrl(model: LoginViewModel, value: String) {
    model._externalLoginUrl = value
}
