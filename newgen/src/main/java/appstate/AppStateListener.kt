/*
 * Receives network-type changes and the startup notice that AppStateRegistry hands out.
 */
package appstate

/** Told by AppStateRegistry when the network changes and when the app's startup has run. */
interface AppStateListener {
    /** type: a ConnectivityManager.TYPE_* value, or AppStateRegistry.NETWORK_NONE when the connection is lost. */
    fun notifyNetworkChange(type: Int)
    fun onStartup()
}
