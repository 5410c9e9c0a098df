/*
 * Reads the patron id from preferences on each collection and fetches patron info only when the id
 * is non-empty. A server error is not caught, so it reaches the collector.
 */
package repositories

import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import remote.DataSource

/** The signed-in patron's data, read from the server. */
class UserRepository(private val dataSource: DataSource, private val preferences: HandlePreferences) {

    /** The patron's name; nothing is emitted while nobody is signed in. */
    fun getUserName(): Flow<String> = flow {
        val patronId = preferences.patronId()
        if (patronId.isNotEmpty()) emit(dataSource.getPatronsInfo(patronId).name)
    }
}
