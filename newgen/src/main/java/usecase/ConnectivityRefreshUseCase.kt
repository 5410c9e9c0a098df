package usecase

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import datasource.PreferenceDataSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Reads the connection as it is now and stores the offline mode from it; emits whether the app is online. */
class ConnectivityRefreshUseCase(
    private val context: Context,
    private val preferences: PreferenceDataSource
) {
    fun refresh(): Flow<Boolean> = flow {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val online = manager?.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        preferences.setOfflineMode(!online)
        emit(online)
    }
}
