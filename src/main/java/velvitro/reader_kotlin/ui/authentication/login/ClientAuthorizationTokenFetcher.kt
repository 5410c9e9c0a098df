/*
 * Callable wrapper that forwards each invocation to the view model's client authorization token
 * request.
 */
package velvitro.reader_kotlin.ui.authentication.login

private class ClientAuthorizationTokenFetcher(
    private val model: LoginViewModel,
) {

    operator fun invoke() = model.getClientAuthorizationToken()
}
