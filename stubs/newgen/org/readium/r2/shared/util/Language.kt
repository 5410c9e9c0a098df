/* Stand-in for the Readium Kotlin toolkit 2.x (readium-shared, org.readium.r2.shared.util.Language). */
package org.readium.r2.shared.util

import java.util.Locale

/** A language by its BCP 47 code. */
data class Language(val code: String) {
    val locale: Locale get() = Locale.forLanguageTag(code)

    override fun toString(): String = code
}
