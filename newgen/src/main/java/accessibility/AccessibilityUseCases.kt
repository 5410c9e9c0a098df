/*
 * Reads and writes two device-stored flags through PreferenceStore under fixed keys; both read as
 * false until something is stored.
 */
package accessibility

import storage.PreferenceStore

/** The user's accessibility setting (the app's accessible mode), kept on the device. */
class IsAccessibilityActiveUseCase(private val store: PreferenceStore) {
    operator fun invoke(): Boolean = store.getBoolean(ACCESSIBILITY, false)
}

class StoreAccessibilityUseCase(private val store: PreferenceStore) {
    /**
     * Writes the flag that IsAccessibilityActiveUseCase reads, under the same key.
     */
    operator fun invoke(active: Boolean) = store.putBoolean(ACCESSIBILITY, active)
}

/** The stored screen mode: true for the dark theme. */
class GetSettingModeUseCase(private val store: PreferenceStore) {
    operator fun invoke(): Boolean = store.getBoolean(DARK_MODE, false)
}

/**
 * Renaming a key makes values already stored under it read as false.
 */
internal const val ACCESSIBILITY = "settings_accessibility"
internal const val DARK_MODE = "settings_dark_mode"
