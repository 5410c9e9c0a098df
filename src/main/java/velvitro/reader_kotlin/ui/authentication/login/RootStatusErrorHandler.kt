/*
 * Ignores any failure passed to it, so root status errors end silently.
 */
package velvitro.reader_kotlin.ui.authentication.login

private object RootStatusErrorHandler {

    suspend operator fun invoke(cause: Throwable) {
        // ignore error
    }
}
