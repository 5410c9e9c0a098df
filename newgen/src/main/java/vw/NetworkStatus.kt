package vw

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The active network: whether it reaches the internet, and whether it is Wi-Fi. */
object NetworkStatus {
    private fun capabilities(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return manager.getNetworkCapabilities(manager.activeNetwork)
    }

    fun isConnected(context: Context) =
        capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun isWifi(context: Context) = capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
}
