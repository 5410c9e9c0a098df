/*
 * Answers point questions about the active network through ConnectivityManager and pushes changes
 * to listeners through one shared callback. Instance checks read the capabilities on each call, so
 * their answers are never cached. The companion's listener list and callback are shared by every
 * instance. The callback lives while at least one listener is registered: the first register
 * creates it and the last unregister removes it.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.prefs.AppPreferences
import connectivity.ConnectivityListener
import velvitro.reader.base.view.App
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The device's network state and the patron's Wi-Fi-only choice; the companion tells registered
 * listeners of network changes (status: [STATUS_NONE], [STATUS_WIFI] or [STATUS_MOBILE]).
 */
class NetworkUtils(private val context: Context) {

    fun isWifiOnlyEnabled(): Boolean = AppPreferences.getInstance().isDownloadWifiOnly()

    /**
     * Null capabilities make the answer false.
     */
    fun isWifiConnected(): Boolean =
        capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /**
     * INTERNET means the network claims internet access, not that the access has been checked to
     * work.
     */
    fun isConnected(): Boolean =
        capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /** The patron allows only Wi-Fi and the device is not on Wi-Fi. */
    fun isWifiRequired(): Boolean = isWifiOnlyEnabled() && !isWifiConnected()

    /** Downloads must wait for Wi-Fi (the patron allows only Wi-Fi and the device is not on it). */
    val isMobileNetworkRestricted: Boolean get() = isWifiRequired()

    companion object {
        const val STATUS_NONE = 0
        const val STATUS_WIFI = 1
        const val STATUS_MOBILE = 2

        // Copy-on-write lets the callback walk the list on the system's thread while register and
        // unregister change it.
        private val listeners = CopyOnWriteArrayList<ConnectivityListener>()
        private var callback: ConnectivityManager.NetworkCallback? = null

        private fun manager(context: Context) =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        private fun capabilities(context: Context): NetworkCapabilities? =
            manager(context).let { it.getNetworkCapabilities(it.activeNetwork) }

        // Any network that is not Wi-Fi, such as cellular or ethernet, counts as STATUS_MOBILE.
        private fun status(capabilities: NetworkCapabilities?) = when {
            capabilities == null -> STATUS_NONE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> STATUS_WIFI
            else -> STATUS_MOBILE
        }

        @Synchronized
        fun register(listener: ConnectivityListener) {
            // addIfAbsent keeps a listener registered twice from being told twice.
            listeners.addIfAbsent(listener)
            // Only the first listener creates and registers the callback.
            if (callback != null) return
            callback = object : ConnectivityManager.NetworkCallback() {
                // onAvailable carries no status; the network's kind reaches listeners through
                // onCapabilitiesChanged.
                override fun onAvailable(network: Network) {
                    listeners.forEach { it.notifyNetworkAvailable() }
                }

                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    listeners.forEach { it.notifyNetworkChange(status(capabilities)) }
                }

                override fun onLost(network: Network) {
                    listeners.forEach { it.notifyNetworkChange(STATUS_NONE) }
                }
            }.also { manager(App.getContext()).registerDefaultNetworkCallback(it) }
        }

        @Synchronized
        fun unregister(listener: ConnectivityListener) {
            listeners.remove(listener)
            if (listeners.isNotEmpty()) return
            // Reached only when the last listener leaves; the next register makes a new callback.
            callback?.let { manager(App.getContext()).unregisterNetworkCallback(it) }
            callback = null
        }
    }
}
