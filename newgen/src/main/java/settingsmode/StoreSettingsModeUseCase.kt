package settingsmode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import storage.PreferenceStore

/** Stores the screen mode (true: dark theme) and emits the stored value. */
class StoreSettingsModeUseCase(private val store: PreferenceStore) {
    operator fun invoke(nightMode: Boolean): Flow<Boolean> = flow {
        store.putBoolean("settings_dark_mode", nightMode)
        emit(nightMode)
    }
}
