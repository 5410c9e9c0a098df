/*
 * Requests configuration for the URL of the model's currently selected library.
 */
package velvitro.reader_kotlin.ui.authentication.login

internal fun fetchSelectedLibraryConfiguration(model: LoginViewModel) = model
    .getLibraryConfigurationUseCase.getConfiguration(model._selectedLibrary.url)
