/*
 * Publishes accessibility and theme settings as a StateFlow of ViewState values, starting at
 * Initial. getStatus reads the flags synchronously, while notifyThemeChanged stores a new theme
 * mode in a coroutine and reports each emitted result. The nightModeActive field links them: a
 * theme change updates it, and later status reads OR it into the screen-mode flag.
 */
package velvitro.reader_kotlin.ui.settings.viewmodels

import accessibility.GetSettingModeUseCase
import accessibility.IsAccessibilityActiveUseCase
import accessibility.StoreAccessibilityUseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel
import settingsmode.StoreSettingsModeUseCase

class SettingsAccessibilityViewModel(
    uiDispatcher: CoroutineDispatcher,
    private val isAccessibilityActive: IsAccessibilityActiveUseCase,
    private val getSettingMode: GetSettingModeUseCase,
    private val storeAccessibility: StoreAccessibilityUseCase,
    private val storeSettingsMode: StoreSettingsModeUseCase,
    private var nightModeActive: Boolean,
) : ScopedViewModel(uiDispatcher) {

    private val _viewState: MutableStateFlow<ViewState> = MutableStateFlow(ViewState.Initial)
    val viewState: StateFlow<ViewState> = _viewState

    init {
        // Runs during construction, so the scope is set up before notifyThemeChanged can launch.
        initScope()
    }

    fun getStatus() {
        // Screen mode is true if either flag is, e.g. stored mode false and nightModeActive true
        // gives Status(x, true).
        _viewState.value =
            ViewState.Status(isAccessibilityActive(), getSettingMode() || nightModeActive)
    }

    fun notifyThemeChanged(nightMode: Boolean) {
        launch {
            storeSettingsMode(nightMode).collect { value ->
                _viewState.value = ViewState.ThemeChanged(value)
                // Caches the requested mode, not the emitted value, after each emission.
                nightModeActive = nightMode
            }
        }
    }

    fun storeAccessibility(value: Boolean) {
        storeAccessibility.invoke(value)
    }

    sealed class ViewState {
        object Initial : ViewState()
        data class ThemeChanged(val nightMode: Boolean) : ViewState() {
            override fun toString(): String = "ThemeChanged(nightMode=$nightMode)"
        }

        data class Status(
            val isAccessibleActive: Boolean,
            val isScreenMode: Boolean
        ) : ViewState() {
            override fun toString(): String =
                "StatusMode(isAccessibleActive=$isAccessibleActive, isScreenMode=$isScreenMode)"
        }
    }
}
