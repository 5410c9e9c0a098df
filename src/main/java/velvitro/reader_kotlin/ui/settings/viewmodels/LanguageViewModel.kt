/*
 * Starts from the language the preferences report. On a choice, it stores the code locally, shows
 * it at once, then sends it to the server in the background.
 */
package velvitro.reader_kotlin.ui.settings.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import datasource.PreferenceDataSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import remote.DataSource
import storage.PreferenceStore

/** The app's language: kept on the device and sent to the patron's profile (kept as pending when that fails). */
class LanguageViewModel(
    private val preferences: PreferenceDataSource,
    private val store: PreferenceStore,
    private val dataSource: DataSource,
) : ViewModel() {

    data class UiState(val language: String = "")

    private val _uiState = MutableStateFlow(UiState(preferences.getAppLanguage()))
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    fun onLanguageSelected(code: String) {
        store.putString(LANGUAGE, code)
        _uiState.value = UiState(code)
        viewModelScope.launch {
            // A failed send, whatever its cause, stores the code as the pending language instead;
            // the local choice is kept.
            runCatching { dataSource.setLocale(code) }.onFailure { preferences.setPendingLanguage(code) }
        }
    }

    private companion object {
        const val LANGUAGE = "settings_language_code"
    }
}
