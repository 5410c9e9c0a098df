/*
 * Holds a place and its progression in plain data that Gson stores as JSON. Progression has
 * mutable fields, and a copy of Locations shares the same Progression object.
 */
package reading

/**
 * A place in a book as the app stores it (last reading, annotations): the resource's href and
 * type, its title, how far into it and into the whole book the place is, and the text around it.
 */
data class Locations(
    val href: String,
    val type: String = "",
    val title: String? = null,
    val progression: Progression? = null,
    val fragments: List<String> = emptyList(),
    val text: LocationText? = null,
) {
    /**
     * Gives back the same Progression object as progression, not a copy.
     */
    val progressionInfo: Progression? get() = progression
}

/** How far in: within the resource, within the whole book, and the position number. */
data class Progression(
    var progression: Double? = null,
    var totalProgression: Double? = null,
    var position: Int? = null,
) {
    /** Forgets the progression within the resource, keeping the book-wide one. */
    fun reset() {
        // Changes this object in place, so every Locations sharing it, including copies, loses the
        // within-resource value.
        progression = null
    }
}

/** The text of a place: what comes before, the text itself and what follows. */
data class LocationText(val before: String? = null, val highlight: String? = null, val after: String? = null)
