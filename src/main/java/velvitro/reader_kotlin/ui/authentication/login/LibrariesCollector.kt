/*
 * Handles each emission of configuration and library list. When a configuration is present and
 * exactly one library is offered, that library is selected, its external login URL is requested
 * and the configuration is applied; otherwise no selection is made.
 */
package velvitro.reader_kotlin.ui.authentication.login

import androidx.lifecycle.viewModelScope
import configuration.Configuration
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import velvitro.reader.domain.ClientLibrary

private class LibrariesCollector(
    private val model: LoginViewModel,
) : FlowCollector<Pair<Configuration?, List<ClientLibrary>>> {

    override suspend fun emit(value: Pair<Configuration?, List<ClientLibrary>>) {
        value.first?.let {
            if (value.second.size == 1) {
                model._selectedLibrary = value.second.first()
                // Launched rather than awaited, so handleConfiguration runs at once without
                // waiting for the URL request.
                model.viewModelScope.launch {
                    ExternalLoginUrlFetcher(model)()
                }
                model.handleConfiguration(it, model._selectedLibrary)
            }
        }
        // Runs on every emission, even with a null configuration, merging the library list into
        // the current state.
        model._state.update { model.handleLibraries(it, value.second) }
    }
}
