/*
 * Fetches the patron's groups once per collection, reading the patron id from the preferences at
 * that time.
 */
package groups

import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import remote.DataSource
import usergroups.UserGroups

/** The signed-in patron's groups, from the server. */
class PostUserHasGroupsUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    operator fun invoke(): Flow<UserGroups> = flow { emit(dataSource.getUserGroups(preferences.patronId())) }
}
