/*
 * Returns whatever the model's client authorization token getter produces for login.
 */
package velvitro.reader_kotlin.ui.authentication.login

internal fun fetchAuthorizationToken(model: LoginViewModel) = model.getClientAuthorizationToken.getToken()
