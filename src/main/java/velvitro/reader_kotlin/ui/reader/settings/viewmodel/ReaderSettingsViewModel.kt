/*
 * Keeps the reader settings screen state in one StateFlow, plus a separate flow for theme-change
 * events. Construction reads accessibility availability, accessible layout and keep-screen-on
 * once. Stored settings load only after initSettings starts collecting them through
 * ConfigurationCollector. Until then currentSettings is null: setters still log analytics, but
 * their copies stay null and nothing is saved. Each setter skips unchanged values, logs an event,
 * replaces the settings through copy, then launches a save whose SettingUpdateCollector sets
 * settingUpdate.
 */
package velvitro.reader_kotlin.ui.reader.settings.viewmodel

import al.ColumnsNumber
import al.FontFamily
import al.FontSize
import al.LineSpacing
import al.Margins
import al.ReaderSettings
import al.ReaderTheme
import al.TextAlignment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import av.Analytics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import to.GetKeepScreenOn
import to.GetReaderSettings
import to.SetKeepScreenOn
import to.UpdateReaderSettings
import tn.ConfigurationRepository
import yo.IsAccessibilityActive

class ReaderSettingsViewModel(
    private val analytics: Analytics,
    private val getReaderSettings: GetReaderSettings,
    private val updateReaderSettings: UpdateReaderSettings,
    private val getConfiguration: ConfigurationRepository,
    internal val isAccessibilityActive: IsAccessibilityActive,
    private val getKeepScreenOn: GetKeepScreenOn,
    private val setKeepScreenOn: SetKeepScreenOn
) : ViewModel() {

    /**
     * A single snapshot of what the settings screen shows. Changes always go through copy inside
     * update, so collectors receive a new value. The showFontsWindow, closeSettingsRequested and
     * settingUpdate flags are raised here and cleared again by their paired methods.
     */
    data class SettingsUiState(
        var currentSettings: ReaderSettings? = null,
        var availableFonts: List<FontFamily> = FontFamily.entries,
        var showFontsWindow: Boolean = false,
        var closeSettingsRequested: Boolean = false,
        var isAccessibleLayoutEnabled: Boolean = false,
        var brightness: Float? = null,
        var keepScreenOn: Boolean = true,
        var settingUpdate: Boolean = false,
        var alignChanged: Boolean = false,
    )

    /**
     * Pairs the chosen theme with the accessible-layout flag as it stood when the event was sent.
     */
    data class NewReaderThemeSelected(
        val readerTheme: ReaderTheme,
        var isAccessibleLayoutEnabled: Boolean,
    )

    /**
     * Internal so the two collectors in this package can write it directly.
     */
    internal val _settingsUiState = MutableStateFlow(SettingsUiState())
    val settingsUiState = _settingsUiState.asStateFlow()

    /**
     * Stays null until the first loaded settings arrive or setReaderTheme runs.
     */
    internal val _onNewThemeSelected = MutableStateFlow<NewReaderThemeSelected?>(null)
    val onNewThemeSelected = _onNewThemeSelected.asStateFlow()

    /**
     * Set by initSettings and passed to getReaderSettings, so getConfiguration has to run after it
     * is assigned.
     */
    private var recordId: String = ""

    /**
     * All three calls are synchronous reads; the settings themselves are not loaded here.
     */
    init {
        checkAccessibilityAvailable()
        checkAccessibleLayoutEnabled()
        getKeepScreenOn()
    }

    /**
     * A missing configuration counts the same as the flag being false: OPEN_DYSLEXIC is then
     * dropped from a mutable copy of the default font list.
     */
    private fun checkAccessibilityAvailable() {
        val canChangeToAccessibilityFont = getConfiguration.current()?.isAccessibilityAvailable == true
        if (!canChangeToAccessibilityFont) {
            _settingsUiState.update {
                it.copy(availableFonts = it.availableFonts.toMutableList().apply {
                    remove(FontFamily.OPEN_DYSLEXIC)
                })
            }
        }
    }

    private fun checkAccessibleLayoutEnabled() {
        _settingsUiState.update { it.copy(isAccessibleLayoutEnabled = isAccessibilityActive.isActive()) }
    }

    /**
     * Collection runs in viewModelScope until the ViewModel is cleared, and every emission is
     * routed through ConfigurationCollector.
     */
    private fun getConfiguration() = viewModelScope.launch {
        getReaderSettings(recordId).collect(ConfigurationCollector(this@ReaderSettingsViewModel))
    }

    private fun getKeepScreenOn() {
        val value = getKeepScreenOn.invoke()
        _settingsUiState.update { it.copy(keepScreenOn = value) }
    }

    /**
     * Must be called before the setters can change or save anything, because they copy
     * currentSettings and skip saving while it is null.
     */
    fun initSettings(recordId: String) {
        this.recordId = recordId
        getConfiguration()
    }

    fun onOpenFontWindow() {
        _settingsUiState.update { it.copy(showFontsWindow = true) }
    }

    fun onFontWindowOpened() {
        _settingsUiState.update { it.copy(showFontsWindow = false) }
    }

    /**
     * When currentSettings is null the comparison is against null, so the call goes on: it logs
     * the event, the copy stays null and no save happens.
     */
    fun onFontFamilySelected(fontFamily: FontFamily) {
        if (fontFamily == _settingsUiState.value.currentSettings?.fontFamily)
            return
        analytics.trackEvent("EVENT_CHANGE_FONT_TYPE")
        _settingsUiState.update {
            it.copy(currentSettings = it.currentSettings?.copy(fontFamily = fontFamily))
        }
        saveUpdatedSetting()
    }

    /**
     * newFontSize is a FontSize ordinal, and out-of-range indices are ignored. For example,
     * current ordinal 2 and new 3 logs an increase; equal ordinals log nothing but still update
     * and save.
     */
    fun onFontSizeUpdated(newFontSize: Int) {
        if (newFontSize !in FontSize.entries.indices)
            return
        val current = _settingsUiState.value.currentSettings?.fontSize?.ordinal
        if (current != null) {
            if (newFontSize > current)
                analytics.trackEvent("EVENT_INCREASE_FONT_SIZE")
            else if (newFontSize < current)
                analytics.trackEvent("EVENT_DECREASE_FONT_SIZE")
        }
        _settingsUiState.update {
            it.copy(currentSettings = it.currentSettings?.copy(
                fontSize = FontSize.entries[newFontSize]
            ))
        }
        saveUpdatedSetting()
    }

    /**
     * Same pattern as onFontSizeUpdated, using LineSpacing ordinals.
     */
    fun onLineSpacingUpdated(newSpacing: Int) {
        if (newSpacing !in LineSpacing.entries.indices)
            return
        val current = _settingsUiState.value.currentSettings?.lineSpacing?.ordinal
        if (current != null) {
            if (newSpacing > current)
                analytics.trackEvent("EVENT_INCREASE_LINE_SPACING")
            else if (newSpacing < current)
                analytics.trackEvent("EVENT_DECREASE_LINE_SPACING")
        }
        _settingsUiState.update {
            it.copy(currentSettings = it.currentSettings?.copy(
                lineSpacing = LineSpacing.entries[newSpacing]
            ))
        }
        saveUpdatedSetting()
    }

    /**
     * Same pattern as onFontSizeUpdated, using Margins ordinals.
     */
    fun onMarginsUpdated(newMargin: Int) {
        if (newMargin !in Margins.entries.indices)
            return
        val current = _settingsUiState.value.currentSettings?.margins?.ordinal
        if (current != null) {
            if (newMargin > current)
                analytics.trackEvent("EVENT_INCREASE_MARGINS")
            else if (newMargin < current)
                analytics.trackEvent("EVENT_DECREASE_MARGINS")
        }
        _settingsUiState.update {
            it.copy(currentSettings = it.currentSettings?.copy(
                margins = Margins.entries[newMargin]
            ))
        }
        saveUpdatedSetting()
    }

    fun setReaderTheme(theme: ReaderTheme) {
        if (theme == _settingsUiState.value.currentSettings?.readerTheme)
            return
        // Themes other than these four change without an analytics event.
        when (theme) {
            ReaderTheme.WHITE -> analytics.trackEvent("EVENT_WHITE_BACKGROUND")
            ReaderTheme.BLACK -> analytics.trackEvent("EVENT_BLACK_BACKGROUND")
            ReaderTheme.SEPIA -> analytics.trackEvent("EVENT_SEPIA_BACKGROUND")
            ReaderTheme.DARK_GRAY -> analytics.trackEvent("EVENT_GREY_BACKGROUND")
            else -> {}
        }
        _settingsUiState.update {
            it.copy(currentSettings = it.currentSettings?.copy(readerTheme = theme))
        }

        // Uses the accessible-layout flag stored at construction, whereas ConfigurationCollector
        // asks isAccessibilityActive again.
        _onNewThemeSelected.value = NewReaderThemeSelected(
            readerTheme = theme,
            isAccessibleLayoutEnabled = _settingsUiState.value.isAccessibleLayoutEnabled,
        )

        saveUpdatedSetting()
    }

    /**
     * Any value other than SINGLE is logged as two columns.
     */
    fun onColumnNumberSelected(columnsNumber: ColumnsNumber) {
        if (columnsNumber == _settingsUiState.value.currentSettings?.columnsNumber) {
            return
        }

        if (columnsNumber == ColumnsNumber.SINGLE) {
            analytics.trackEvent("EVENT_ONE_COLUMN")
        } else {
            analytics.trackEvent("EVENT_TWO_COLUMNS")
        }

        _settingsUiState.update {
            it.copy(
                currentSettings = it.currentSettings?.copy(
                    columnsNumber = columnsNumber
                )
            )
        }

        saveUpdatedSetting()
    }

    /**
     * There is no equality check, and the value is persisted through setKeepScreenOn rather than
     * saveUpdatedSetting.
     */
    fun onKeepScreenOnToggleChanged(enabled: Boolean) {
        analytics.trackEvent(if (enabled) "EVENT_KEEP_SCREEN_ON" else "EVENT_DONT_KEEP_SCREEN_ON")
        _settingsUiState.update { it.copy(keepScreenOn = enabled) }
        setKeepScreenOn(enabled)
    }

    fun onShowPercentageEnabled(enabled: Boolean) {
        if (enabled == _settingsUiState.value.currentSettings?.showPercentage) {
            return
        }

        if (enabled) {
            analytics.trackEvent("EVENT_PAGINATION_PERCENTAGE")
        } else {
            analytics.trackEvent("EVENT_PAGINATION_PAGES")
        }

        _settingsUiState.update {
            it.copy(
                currentSettings = it.currentSettings?.copy(
                    showPercentage = enabled
                )
            )
        }

        // Passing false makes the collector write settingUpdate as false instead of raising it.
        saveUpdatedSetting(settingUpdate = false)
    }

    /**
     * Input is on a 0..255 scale, so 128 gives about 0.502. The value is not clamped.
     */
    fun onSetCurrentBrightness(intValue: Int) {
        val floatValue = intValue / 255.0F
        onSetBrightness(floatValue)
    }

    /**
     * Input is a percentage, so 50 gives 0.5. The value is not clamped.
     */
    fun onSetBrightness(intValue: Int) {
        val floatValue = intValue / 100.0F
        onSetBrightness(floatValue)
    }

    fun onBrightnessDown() {
        // The event is logged even when brightness is still null and nothing changes.
        analytics.trackEvent("EVENT_DECREASE_BRIGHTNESS")
        val currentValue = _settingsUiState.value.brightness ?: return
        // Floors at 0. For example, 0.03 becomes 0 and 0.5 becomes 0.45.
        onSetBrightness(if (currentValue < BRIGHTNESS_STEP) 0F else currentValue - BRIGHTNESS_STEP)
    }

    fun onBrightnessUp() {
        analytics.trackEvent("EVENT_INCREASE_BRIGHTNESS")
        val currentValue = _settingsUiState.value.brightness ?: return
        // Caps at 1. For example, 0.97 becomes 1 and 0.5 becomes 0.55.
        onSetBrightness(if (currentValue >= 1 - BRIGHTNESS_STEP) 1F else currentValue + BRIGHTNESS_STEP)
    }

    /**
     * Both public Int overloads end here after converting to a float.
     */
    private fun onSetBrightness(floatValue: Float) {
        _settingsUiState.update {
            it.copy(brightness = floatValue)
        }
    }

    fun onCloseSettings() {
        _settingsUiState.update { it.copy(closeSettingsRequested = true) }
    }

    fun onSettingsClosed() {
        _settingsUiState.update { it.copy(closeSettingsRequested = false) }
    }

    /**
     * The UI calls this after reacting to a raised settingUpdate flag.
     */
    fun resetSettingUpdate() {
        _settingsUiState.update { it.copy(settingUpdate = false) }
    }

    /**
     * currentSettings is read inside the launched coroutine, and nothing is saved when it is null.
     * Every Unit emitted by updateReaderSettings writes the given flag through
     * SettingUpdateCollector.
     */
    private fun saveUpdatedSetting(settingUpdate: Boolean = true) = viewModelScope.launch {
        _settingsUiState.value.currentSettings?.let { updateReaderSettings(it)
            .collect(SettingUpdateCollector(this@ReaderSettingsViewModel, settingUpdate))
        }
    }

    fun onTextAlignmentChanged(alignment: TextAlignment) {
        if (_settingsUiState.value.currentSettings?.textAlignment == alignment) {
            return
        }

        // The when is exhaustive over the three alignments, so adding one requires an event name
        // here.
        analytics.trackEvent(
            when (alignment) {
                TextAlignment.LEFT -> "EVENT_TEXT_ALIGN_LEFT"
                TextAlignment.JUSTIFY -> "EVENT_TEXT_ALIGN_JUSTIFIED"
                TextAlignment.DEFAULT -> "EVENT_TEXT_ALIGN_DEFAULT"
            }
        )
        // alignChanged is raised together with the new alignment in the same update.
        _settingsUiState.update {
            it.copy(
                currentSettings = it.currentSettings?.copy(
                    textAlignment = alignment,
                ),
                alignChanged = true,
            )
        }

        saveUpdatedSetting()
    }

    companion object {
        /**
         * Each step is 5% of the 0..1 range, so twenty steps cover it fully.
         */
        const val BRIGHTNESS_STEP = 0.05F
    }
}
