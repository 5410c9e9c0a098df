package velvitro.reader_kotlin.ui.authentication.login

/**
 * Selection failures leave the current state untouched.
 */
internal fun ignoreSelectLibraryError(throwable: Throwable) { /* The error is ignored. */
}
