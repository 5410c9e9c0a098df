/*
 * Gives NetworkUtils a connectivity-package name and declares the two callbacks that listeners
 * implement to hear of network changes.
 */
package connectivity

/** The network monitor is network.NetworkUtils (its companion registers the listeners). */
typealias ConnectivityMonitor = network.NetworkUtils

/** Told of network changes; status is one of network.NetworkUtils' STATUS_ values. */
interface ConnectivityListener {
    fun notifyNetworkAvailable()
    fun notifyNetworkChange(status: Int)
}
