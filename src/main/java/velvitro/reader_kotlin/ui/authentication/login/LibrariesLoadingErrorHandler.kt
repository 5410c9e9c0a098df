/*
 * Ignores any failure passed to it; invoking it does nothing.
 */
package velvitro.reader_kotlin.ui.authentication.login

private object LibrariesLoadingErrorHandler {

    suspend operator fun invoke(cause: Throwable) {
        // NOP
    }
}
