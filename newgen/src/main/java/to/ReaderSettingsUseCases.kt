/*
 * Keeps reader settings as Gson JSON in a private preferences file, plus a keep-screen-on flag.
 * The use cases wrap the store: the settings ones as flows, the screen ones as direct calls.
 */
package to

import al.ReaderSettings
import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The reader's settings and the keep-screen-on switch, kept on the device. */
class ReaderSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("reader_settings", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun settings(): ReaderSettings =
        prefs.getString(SETTINGS, null)?.let { gson.fromJson(it, ReaderSettings::class.java) } ?: ReaderSettings()

    /**
     * apply changes the in-memory values at once and writes to disk later, so a read right after
     * sees the new settings.
     */
    fun saveSettings(settings: ReaderSettings) = prefs.edit().putString(SETTINGS, gson.toJson(settings)).apply()

    /**
     * The screen stays on until the patron turns it off.
     */
    fun keepScreenOn(): Boolean = prefs.getBoolean(KEEP_SCREEN_ON, true)

    fun saveKeepScreenOn(enabled: Boolean) = prefs.edit().putBoolean(KEEP_SCREEN_ON, enabled).apply()

    private companion object {
        const val SETTINGS = "settings"
        const val KEEP_SCREEN_ON = "keep_screen_on"
    }
}

/** The patron's reader settings, for the book of [recordId] as for any other. */
class GetReaderSettings(private val store: ReaderSettingsStore) {
    /**
     * Reads the store each time the flow is collected.
     */
    operator fun invoke(recordId: String): Flow<ReaderSettings> = flow { emit(store.settings()) }
}

/** Keeps the reader settings; emits once kept. */
class UpdateReaderSettings(private val store: ReaderSettingsStore) {
    operator fun invoke(settings: ReaderSettings): Flow<Unit> = flow {
        store.saveSettings(settings)
        // Emits after saveSettings has queued the write.
        emit(Unit)
    }
}

class GetKeepScreenOn(private val store: ReaderSettingsStore) {
    operator fun invoke(): Boolean = store.keepScreenOn()
}

class SetKeepScreenOn(private val store: ReaderSettingsStore) {
    operator fun invoke(enabled: Boolean) = store.saveKeepScreenOn(enabled)
}
