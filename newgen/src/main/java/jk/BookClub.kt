/*
 * Book club settings and experiences as plain values; every field has a default, so either class
 * can be built empty, with 0 for an unset date.
 */
package jk

/** The book club settings of the library (`/opac/api/v2/ole-configuration`). */
data class BookClubConfiguration(
    val enabled: Boolean = false,
    val url: String = "",
    val clubIds: List<String> = emptyList(),
) {
    fun isEnabled() = enabled
}

/** A book club experience a patron takes part in (`/patrons/{patronID}/experiences`). */
data class BookClubExperience(
    val id: String = "",
    val title: String = "",
    val coverUrl: String = "",
    val url: String = "",
    val startDate: Long = 0,
    val endDate: Long = 0,
)
