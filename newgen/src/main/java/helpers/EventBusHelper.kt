/*
 * Keeps subscribers in a locked set; registering twice keeps one entry, and both calls return
 * whether the set changed.
 */
package helpers

/** The screens subscribed to the app's events; a screen leaves when its view goes. */
object EventBusHelper {
    private val subscribers = mutableSetOf<Any>()

    fun register(subscriber: Any) = synchronized(subscribers) { subscribers.add(subscriber) }

    fun unregister(subscriber: Any) = synchronized(subscribers) { subscribers.remove(subscriber) }
}
