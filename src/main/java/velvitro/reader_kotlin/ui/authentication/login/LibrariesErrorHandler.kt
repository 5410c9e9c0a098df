/*
 * Handles a failure only by printing its stack trace; nothing is rethrown.
 */
package velvitro.reader_kotlin.ui.authentication.login

private object LibrariesErrorHandler {

    suspend operator fun invoke(cause: Throwable) {
        cause.printStackTrace()
    }
}
