/*
 * A titled carousel of a given type and the records it shows.
 */
package carousel

import records.Record

data class Carousel(val id: String, val title: String, val type: String, val records: List<Record>)
