/*
 * Wraps a one-shot value behind a handled flag; every taking accessor goes through
 * getContentIfNotHandled, so whichever is called first takes the value.
 */
package event

/**
 * A value handed once from a view model to its screen (a navigation, a dialog, a message). The
 * first reader takes it (getContentIfNotHandled and its other names); later readers get null, so a
 * screen that observes again after a configuration change does not act twice. peekContent and
 * content read it without taking it.
 */
open class Event<out T>(private val data: T) {

    /**
     * Readable from outside but set only by taking the content; it never goes back to false.
     */
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return data
    }

    fun contentIfNotHandled(): T? = getContentIfNotHandled()

    @get:JvmName("takeContentIfNotHandled")
    val contentIfNotHandled: T?
        get() = getContentIfNotHandled()

    fun getExclusiveEvent(): T? = getContentIfNotHandled()

    fun peekContent(): T = data

    val content: T
        get() = data
}
