/*
 * Requests configuration for the first library's URL; an empty library list throws.
 */
package velvitro.reader_kotlin.ui.authentication.login

internal fun fetchDataFlow(model: LoginViewModel) = model.getLibraryConfigurationUseCase
    .getConfiguration(model._state.value.libraries[0].url)
