/*
 * Contract for stored settings, offered mostly as matching get and set pairs. The forRate flag
 * picks one of two separate sets of app-start and opened-resource counts behind the same four
 * methods, so rating and recommending are tracked apart.
 */
package datasource

/** The user's and app's stored settings and counters (implemented by preferences.PreferenceDataSourceImpl). */
interface PreferenceDataSource {
    /** A language tag such as "es" or "pt-BR"; the device language when none was chosen. */
    fun getAppLanguage(): String
    fun isDarkModeEnabled(): Boolean
    /**
     * This can return null, so callers must check it before reading the library.
     */
    fun getLibraryInfo(): LibraryInfo?
    fun setAppStarted(started: Boolean)

    /** forRate: the rate-the-app counters; otherwise the recommend-the-app ones. */
    fun getAppStarts(forRate: Boolean): Int
    fun setAppStarts(count: Int, forRate: Boolean)
    fun getResourcesOpened(forRate: Boolean): List<String>
    fun setResourcesOpened(resources: List<String>, forRate: Boolean)
    fun canRateApp(): Boolean
    fun setUserWantsToRateApp(wants: Boolean)
    fun canRecommendApp(): Boolean
    fun setUserWantsToRecommendApp(wants: Boolean)

    /** The "yyyy/MM/dd" day the update check last ran; empty when never. */
    fun getLastNotificationUpdateApp(): String
    /**
     * Takes the same yyyy/MM/dd form that the getter returns.
     */
    fun setLastNotificationUpdateApp(date: String)

    /** Settings changed without a connection, still to be sent; empty / null when none. */
    fun getPendingLanguage(): String
    fun setPendingLanguage(language: String)
    /**
     * A null result means no pending choice, which is not the same as a pending false.
     */
    fun getPendingShowRecommendations(): Boolean?
    fun setPendingShowRecommendations(show: Boolean?)

    /** Notifications read without a connection, still to be marked read on the server. */
    fun getPendingReadNotifications(): List<String>
    fun setPendingReadNotifications(ids: List<String>)

    fun isOfflineMode(): Boolean
    fun setOfflineMode(offline: Boolean)

    /** Whether audiobooks stream instead of playing from a download. */
    fun isStreamingEnabled(): Boolean
}
