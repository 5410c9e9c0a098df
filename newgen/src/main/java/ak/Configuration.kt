package ak

/** The library's app configuration as `/opac/api/v2/configuration` sends it. */
data class Configuration(
    val libraryName: String = "",
    val customerKey: String = "",
    val locale: String = "",
    val urlPrivacy: String = "",
    val urlTerms: String = "",
    val showPositions: Boolean = false,
    val bookClubEnabled: Boolean = false,
    val learningEnabled: Boolean = false,
    val formats: List<String> = emptyList(),
)
