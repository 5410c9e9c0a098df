/*
 * Checks account form input, returning only true or false.
 */
package utils

/** Input rules of the account forms. */
object ValidationUtils {
    /** At least 8 characters with a letter and a digit. */
    fun isValidPassword(password: String): Boolean =
        password.length >= 8 && password.any { it.isLetter() } && password.any { it.isDigit() }

    /**
     * Uses the platform's email pattern, so it needs the Android runtime, and the whole string
     * must match.
     */
    fun isValidEmail(email: String): Boolean = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
