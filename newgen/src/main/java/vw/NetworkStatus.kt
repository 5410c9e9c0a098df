/*
 * Connection checks that build a new NetworkUtils on every call and keep no state.
 */
package vw

import android.content.Context
import network.NetworkUtils

/** The active network: whether it reaches the internet, and whether it is Wi-Fi. */
object NetworkStatus {
    fun isConnected(context: Context) = NetworkUtils(context).isConnected()

    fun isWifi(context: Context) = NetworkUtils(context).isWifiConnected()
}
