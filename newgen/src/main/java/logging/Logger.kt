package logging

import timber.log.Timber

/** An error line under the given tag. */
fun logError(tag: String, message: String) = Timber.tag(tag).e(message)
