package configuration

/** The library's app configuration. */
data class Configuration(
    val libraryName: String = "",
    val customerKey: String = "",
    val locale: String = "",
    val urlPrivacy: String = "",
    val urlTerms: String = "",
    val showPositions: Boolean = false,
    val isBookClubEnabled: Boolean = false,
    val isLearningEnabled: Boolean = false,
    val formats: List<String> = emptyList(),
)
