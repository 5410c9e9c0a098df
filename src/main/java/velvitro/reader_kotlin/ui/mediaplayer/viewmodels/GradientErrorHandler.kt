package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

/**
 * Any failure while loading the gradient is dropped and leaves the state unchanged.
 */
private fun gradientErrorHandler(e: Throwable) {
	// Errors are ignored.
}
