/* Stand-in for the Readium Kotlin toolkit 2.x (readium-shared), which no registry here serves. */
package org.readium.r2.shared

/** Marks the toolkit's API that may still change. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalReadiumApi
