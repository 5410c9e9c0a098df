/*
 * Handles a configuration against the first library in state; throws when empty.
 */
package velvitro.reader_kotlin.ui.authentication.login

import pk.Configuration

internal fun collectConfiguration(model: LoginViewModel, value: Configuration) =
    model.handleConfiguration(value, model._state.value.libraries[0])
