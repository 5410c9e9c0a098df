/*
 * Checks the connection once per collection and keeps the stored offline mode in step with it.
 * Nothing runs until the flow is collected.
 */
package usecase

import android.content.Context
import datasource.PreferenceDataSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import network.NetworkUtils

/** Reads the connection as it is now and stores the offline mode from it; emits whether the app is online. */
class ConnectivityRefreshUseCase(
    private val context: Context,
    private val preferences: PreferenceDataSource
) {
    fun refresh(): Flow<Boolean> = flow {
        val online = NetworkUtils(context).isConnected()
        // The mode is written before the value is emitted, so a collector always finds it already
        // stored.
        preferences.setOfflineMode(!online)
        emit(online)
    }
}
