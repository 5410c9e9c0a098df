/*
 * Adds logException, which records a throwable as a non-fatal error through trackError.
 */
package analytics

/** The event tracking under the name the Java screens resolve (`ServiceLocator.get(AnalyticsManager.class)`); exceptions go in as non-fatal errors. */
open class AnalyticsManager : Analytics() {

    open fun logException(error: Throwable) = trackError(error)
}
