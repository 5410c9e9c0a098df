/*
 * Resolves the external login URL for the currently selected library and stores it on the view
 * model.
 */
package velvitro.reader_kotlin.ui.authentication.login

import kotlinx.coroutines.flow.catch

internal class ExternalLoginUrlFetcher(
    private val model: LoginViewModel,
) {

    suspend operator fun invoke() {
        // A request is made only when the library has a non-null sso; otherwise the URL is reset
        // to an empty string.
        if (model._selectedLibrary.sso != null) {
            // Sends the preferred configuration value, or the fallback when the preferred one is
            // empty; errors go to the SSO handler, which leaves the stored URL unchanged.
            model.getExternalLoginUrlUseCase(
                model._selectedLibrary,
                model.loginConfiguration.preferredValue().ifEmpty { model.loginConfiguration.fallbackValue() },
            ).catch { ClientLibrarySsoErrorHandler(it) }
                .collect(ExternalLoginUrlCollector(model))
        } else {
            model._externalLoginUrl = ""
        }
    }
}
