/*
 * Wraps the list calls of DataSource as cold flows. Each invoke builds a flow that does nothing
 * until it is collected. At that point it reads the patron id from HandlePreferences where one is
 * needed, makes one call and emits the single answer. Server errors are not caught here, so they
 * end the flow with their exception. The use cases share only the injected data source and
 * preferences.
 */
package listusecases

import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import remote.DataSource
import userlists.UserList

// The use cases of a patron's list: each runs its server call once, for the signed-in patron.

class GetUserListUseCase(private val dataSource: DataSource) {
    operator fun invoke(listId: Int): Flow<UserList> = flow { emit(dataSource.getList(listId)) }
}

/** Whether the signed-in patron follows the list (among the lists the patron follows). */
class IsUserListFollowedUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    operator fun invoke(listId: Int): Flow<Boolean> = flow {
        // Asks for the followed lists with 0 and FOLLOWED_LIMIT as the page arguments. Only lists
        // in that one answer count, so a list the answer leaves out reads as not followed. An
        // empty answer gives false.
        emit(dataSource.getFollowedUserLists(preferences.patronId(), 0, FOLLOWED_LIMIT).any { it.id == listId })
    }

    private companion object {
        const val FOLLOWED_LIMIT = 1000
    }
}

class FollowUserListUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    /** Follows the list, or stops following it when [follow] is false. */
    operator fun invoke(listId: Int, follow: Boolean): Flow<UserList> = flow {
        val patronId = preferences.patronId()
        // Both branches emit the list as the server returns it after the change.
        emit(if (follow) dataSource.postFollowUserList(patronId, listId) else dataSource.deleteUnFollowUserList(patronId, listId))
    }
}

class DeleteUserListUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    operator fun invoke(listId: Int): Flow<UserList> = flow { emit(dataSource.deleteUserList(preferences.patronId(), listId)) }
}

/** Takes the records out of the list one by one; emits the ids taken out. */
class DeleteRecordsFromListUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    operator fun invoke(listId: Int, recordIds: List<Int>): Flow<List<Int>> = flow {
        val patronId = preferences.patronId()
        // Sends one request per id, in order, and sends duplicate ids again. If one request fails,
        // the flow ends with that exception and nothing is emitted. The emitted value is the input
        // list itself, so an empty input makes no calls and emits an empty list.
        recordIds.forEach { dataSource.deleteRecordFromList(patronId, listId, it) }
        emit(recordIds)
    }
}

class UpdateUserListUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    /**
     * Name, description, cover index and privacy go to the server as given. The flow emits the
     * list the server returns.
     */
    operator fun invoke(listId: Int, name: String, description: String, selectedCoverIndex: Int, private: Boolean): Flow<UserList> =
        flow { emit(dataSource.putUserList(preferences.patronId(), listId, name, description, selectedCoverIndex, private)) }
}

/** The signed-in patron's id, to tell the patron's own lists from those of others. */
class GetPatronIdUseCase(private val preferences: HandlePreferences) {
    /**
     * A plain call, not a flow: it reads the stored id every time it is invoked.
     */
    operator fun invoke(): String = preferences.patronId()
}
