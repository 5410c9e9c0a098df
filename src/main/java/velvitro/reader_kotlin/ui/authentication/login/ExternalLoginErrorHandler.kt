/*
 * Reports a failure by logging a fixed analytics event, then passes the cause on to the view
 * model's login error handling.
 */
package velvitro.reader_kotlin.ui.authentication.login

private class ExternalLoginErrorHandler(
    private val model: LoginViewModel,
) {

    suspend operator fun invoke(cause: Throwable) {
        model.analytics.logAnalyticsEvent("EVENT_OTK_UNAVAILABLE")
        model.handleLoginError(cause)
    }
}
