/*
 * Each ReaderSettings value that arrives republishes the reader theme event with the current
 * accessibility status, then stores the settings as the screen's current settings.
 */
package velvitro.reader_kotlin.ui.reader.settings.viewmodel

import al.ReaderSettings
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConfigurationCollector(
    private val model: ReaderSettingsViewModel,
) : FlowCollector<ReaderSettings> {

    override suspend fun emit(value: ReaderSettings) {
        // The theme event is sent before the UI state changes, so its consumers see the new theme
        // first.
        model._onNewThemeSelected.value = ReaderSettingsViewModel.NewReaderThemeSelected(
            readerTheme = value.readerTheme,
            isAccessibleLayoutEnabled = model.isAccessibilityActive.isActive(),
        )
        model._settingsUiState.update { it.copy(currentSettings = value) }
    }
}
