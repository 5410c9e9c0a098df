/*
 * Maps each PreferenceDataSource getter and setter onto one named key in PreferenceStore, and each
 * getter supplies its own default. Library info is stored as a JSON string. The rating and
 * recommendation counters share a key name and are kept apart by a prefix. Pending
 * show-recommendations is tri-state, with an absent key meaning null.
 */
package preferences

import datasource.LibraryInfo
import datasource.PreferenceDataSource
import org.json.JSONObject
import storage.PreferenceStore
import java.util.Locale

class PreferenceDataSourceImpl(private val store: PreferenceStore) : PreferenceDataSource {

    /**
     * Falls back to the device locale's language code when none was chosen.
     */
    override fun getAppLanguage(): String = store.getString("settings_language_code", Locale.getDefault().language)

    override fun isDarkModeEnabled(): Boolean = store.getBoolean("settings_dark_mode", false)

    /**
     * An empty string means no library is stored; keys missing from the JSON come back as "" or
     * false through the opt readers.
     */
    override fun getLibraryInfo(): LibraryInfo? = store.getString("library_info", "").takeIf { it.isNotEmpty() }?.let {
        val json = JSONObject(it)
        LibraryInfo(json.optString("id"), json.optString("name"), json.optString("url"), json.optBoolean("chatEnabled"))
    }

    override fun setAppStarted(started: Boolean) = store.putBoolean("app_started", started)

    /**
     * Example: counter("app_starts", true) gives "rate_app_starts", and with false it gives
     * "recommend_app_starts".
     */
    private fun counter(name: String, forRate: Boolean) = (if (forRate) "rate_" else "recommend_") + name

    override fun getAppStarts(forRate: Boolean): Int = store.getInt(counter("app_starts", forRate), 0)
    override fun setAppStarts(count: Int, forRate: Boolean) = store.putInt(counter("app_starts", forRate), count)

    override fun getResourcesOpened(forRate: Boolean): List<String> = store.getStringList(counter("resources_opened", forRate))
    override fun setResourcesOpened(resources: List<String>, forRate: Boolean) =
        store.putStringList(counter("resources_opened", forRate), resources)

    /**
     * Defaults to true, so the patron is asked until they opt out.
     */
    override fun canRateApp(): Boolean = store.getBoolean("user_wants_to_rate_app", true)
    override fun setUserWantsToRateApp(wants: Boolean) = store.putBoolean("user_wants_to_rate_app", wants)

    override fun canRecommendApp(): Boolean = store.getBoolean("user_wants_to_recommend_app", true)
    override fun setUserWantsToRecommendApp(wants: Boolean) = store.putBoolean("user_wants_to_recommend_app", wants)

    override fun getLastNotificationUpdateApp(): String = store.getString("last_notification_update_app", "")
    override fun setLastNotificationUpdateApp(date: String) = store.putString("last_notification_update_app", date)

    override fun getPendingLanguage(): String = store.getString("pending_settings_language", "")
    override fun setPendingLanguage(language: String) = store.putString("pending_settings_language", language)

    /**
     * An absent key returns null rather than false, so "never set" is kept apart from a stored
     * false.
     */
    override fun getPendingShowRecommendations(): Boolean? =
        if (store.contains("pending_Settings_show_recommendations")) store.getBoolean("pending_Settings_show_recommendations", false) else null

    /**
     * Setting null removes the key, which makes the getter return null again.
     */
    override fun setPendingShowRecommendations(show: Boolean?) =
        if (show == null) store.remove("pending_Settings_show_recommendations") else store.putBoolean("pending_Settings_show_recommendations", show)

    override fun getPendingReadNotifications(): List<String> = store.getStringList("pending_read_notifications")
    override fun setPendingReadNotifications(ids: List<String>) = store.putStringList("pending_read_notifications", ids)

    override fun isOfflineMode(): Boolean = store.getBoolean("offline_mode", false)
    override fun setOfflineMode(offline: Boolean) = store.putBoolean("offline_mode", offline)

    /**
     * Defaults to true when nothing is stored.
     */
    override fun isStreamingEnabled(): Boolean = store.getBoolean("streaming_enabled", true)
}
