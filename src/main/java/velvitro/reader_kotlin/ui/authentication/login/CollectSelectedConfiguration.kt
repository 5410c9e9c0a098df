package velvitro.reader_kotlin.ui.authentication.login

import pk.Configuration

/**
 * Handle the configuration of the selected library
 */
internal fun collectSelectedConfiguration(model: LoginViewModel, value: Configuration) =
    model.handleConfiguration(value, model._selectedLibrary)
