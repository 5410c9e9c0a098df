/*
 * Swallows any failure passed to it, so a caught flow error ends silently with no effect.
 */
package velvitro.reader_kotlin.ui.authentication.login

private object ClientLibrarySsoErrorHandler {

    suspend operator fun invoke(cause: Throwable) {
        // NOP
    }
}
