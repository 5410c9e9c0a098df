/*
 * Keeps one process-wide list of listeners. initialize() must run once with a context before any
 * network change is reported. It registers a default-network callback that turns transports into a
 * ConnectivityManager type and passes it to dispatchNetwork. notifyStartup() only reaches
 * listeners registered by the time it is called.
 */
package appstate

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the app-state listeners. initialize() watches the default network and tells every
 * listener its type when it changes; notifyStartup() tells them the startup has run.
 */
object AppStateRegistry {
    const val NETWORK_NONE = -1

    /**
     * Copy-on-write, so listeners can register or unregister while a dispatch iterates its
     * snapshot, without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<AppStateListener>()
    private var lastType: Int? = null
    private var initialized = false

    fun initialize(context: Context) {
        if (initialized) return
        // Set before the service lookup, so a context without a ConnectivityManager is not retried
        // on later calls.
        initialized = true
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                dispatchNetwork(
                    when {
                        // The order of the checks decides mixed transports: a network with both
                        // Wi-Fi and cellular reports TYPE_WIFI, and one with none of the three
                        // gives TYPE_DUMMY.
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectivityManager.TYPE_WIFI
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectivityManager.TYPE_MOBILE
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectivityManager.TYPE_ETHERNET
                        else -> ConnectivityManager.TYPE_DUMMY
                    }
                )
            }

            override fun onLost(network: Network) = dispatchNetwork(NETWORK_NONE)
        })
    }

    fun register(listener: AppStateListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unregister(listener: AppStateListener) {
        listeners.remove(listener)
    }

    fun notifyStartup() = listeners.forEach { it.onStartup() }

    /** A repeat of the last type is not passed on. */
    private fun dispatchNetwork(type: Int) {
        // Capability updates that keep the same transport arrive here again and stop at this
        // check.
        if (lastType == type) return
        lastType = type
        listeners.forEach { it.notifyNetworkChange(type) }
    }
}
