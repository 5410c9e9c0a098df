package logging

import timber.log.Timber

/** The app's debug log under its two names: Timber's static calls (`Logger.d(message)`), planted trees decide where lines go. */
typealias Logger = Timber

typealias AppLogger = Timber

/** An error line under the given tag. */
fun logError(tag: String, message: String) = Timber.tag(tag).e(message)
