package reading

/**
 * A place in a book as the app stores it (last reading, annotations): the resource's href and
 * type, its title, and how far into it and into the whole book the place is.
 */
data class Locations(
    val href: String,
    val type: String = "",
    val title: String? = null,
    val progression: Progression? = null,
) {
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
        progression = null
    }
}
