/*
 * Each generate() call returns a new random (version 4) UUID string.
 */
package zu

import java.util.UUID

/** New ids for what the app creates before the platform knows it (annotations). */
class IdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
