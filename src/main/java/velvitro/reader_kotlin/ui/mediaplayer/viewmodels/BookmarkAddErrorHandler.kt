package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

/**
 * Any failure while adding a bookmark is dropped and leaves the state unchanged.
 */
internal fun bookmarkAddErrorHandler(e: Throwable) {
	// Errors are ignored.
}
