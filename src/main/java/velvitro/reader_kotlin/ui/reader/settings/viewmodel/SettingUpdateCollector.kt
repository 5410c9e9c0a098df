/*
 * Each completion signal from a settings save writes the flag it was built with into the screen's
 * settingUpdate field.
 */
package velvitro.reader_kotlin.ui.reader.settings.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingUpdateCollector(
    private val model: ReaderSettingsViewModel,
    private val settingUpdate: Boolean
): FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        model._settingsUiState.update { it.copy(settingUpdate = settingUpdate) }
    }
}
