/*
 * Reads and fetches the configuration. fetch goes to the remote data source; get maps the
 * preferences' copy through toConfiguration on every call.
 */
package configuration

import app.prefs.HandlePreferences
import loginmappers.toConfiguration
import remote.DataSource

/**
 * The library's configuration: fetched through the data source (which stores the server's answer)
 * and read back from that stored copy; null while none was stored.
 */
class ConfigurationRepository(
    private val dataSource: DataSource,
    private val preferences: HandlePreferences,
) {
    /**
     * from defaults to empty; uid and from are passed to the data source unchanged.
     */
    suspend fun fetch(uid: String, from: String = ""): Configuration = dataSource.getConfiguration(uid, from)

    fun get(): Configuration? = preferences.configuration()?.toConfiguration()

    /**
     * Four aliases of get; each maps the preferences anew, and none keeps a result.
     */
    operator fun invoke() = get()
    fun load() = get()
    fun current() = get()
    fun configuration() = get()
}
