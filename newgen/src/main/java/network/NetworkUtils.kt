package network

/** The device's connection state, for the view models that take it as a dependency. */
class NetworkUtils {
    fun isConnected(): Boolean = velvitro.reader.utils.network.NetworkUtils.isConnected()

    fun isOnline(): Boolean = isConnected()
}
