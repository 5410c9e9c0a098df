/*
 * Reports a login failure by logging a fixed analytics event and the error, then hands the cause
 * to the view model's error handling.
 */
package velvitro.reader_kotlin.ui.authentication.login

internal class LoginErrorHandler(
    private val model: LoginViewModel,
    private val cause: Throwable,
) {

    suspend operator fun invoke() {
        model.analytics.logAnalyticsEvent("EVENT_OTK_UNAVAILABLE")
        model.analytics.logAnalyticsError(Throwable(cause))
        model.handleLoginError(cause)
    }
}
