/*
 * Reads and writes one boolean in PreferenceStore; both use the key REQUESTED, so the getter reads
 * what the setter stores.
 */
package notifications

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import storage.PreferenceStore

/** Whether the notification permission was already asked for. */
class GetNotificationPermissionAlreadyRequested(private val store: PreferenceStore) {
    /**
     * A cold flow: the store is read on each collect, and an unset flag reads false.
     */
    operator fun invoke(): Flow<Boolean> = flow { emit(store.getBoolean(REQUESTED, false)) }
}

class SetNotificationPermissionRequested(private val store: PreferenceStore) {
    operator fun invoke(requested: Boolean) = store.putBoolean(REQUESTED, requested)
}

private const val REQUESTED = "notification_permission_requested"
