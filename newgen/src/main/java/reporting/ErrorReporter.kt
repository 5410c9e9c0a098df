/*
 * Writes the code under one preference key, so a new report replaces any earlier one not yet
 * shown.
 */
package reporting

import storage.PreferenceStore

/**
 * Keeps a player's error (a player.PlayerError ordinal) as the player screen's pending alert, so the
 * screen shows it when it next connects.
 */
class ErrorReporter(private val store: PreferenceStore) {

    fun report(code: Int) = store.putInt(KEY_PENDING_ALERT, code)

    companion object {
        const val KEY_PENDING_ALERT = "pending_media_player_alert"
    }
}
