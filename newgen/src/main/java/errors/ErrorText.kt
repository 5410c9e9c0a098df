/*
 * Holds an error's display text; of prefers the localized message, then the plain message, else
 * empty.
 */
package errors

/** An error's text as a result carries it to the screen (`asString()` gives it). */
class ErrorText(private val text: String) {
    fun asString(): String = text

    companion object {
        fun of(error: Throwable) = ErrorText(error.localizedMessage ?: error.message ?: "")
    }
}
