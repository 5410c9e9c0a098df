package sync

import datasource.PreferenceDataSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import remote.DataSource

/** Sends what was done without a connection (notifications read offline); emits how many were sent. */
class OfflineSyncUseCase(
    private val dataSource: DataSource,
    private val preferences: PreferenceDataSource
) {
    fun sync(): Flow<Int> = flow {
        val ids = preferences.getPendingReadNotifications()
        if (ids.isNotEmpty() && dataSource.postNotificationRead(ids)) {
            // Ids read while this request ran stay pending.
            preferences.setPendingReadNotifications(preferences.getPendingReadNotifications() - ids.toSet())
            emit(ids.size)
        } else {
            emit(0)
        }
    }
}
