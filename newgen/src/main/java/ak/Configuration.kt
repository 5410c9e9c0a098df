package ak

/** The library's app configuration as `/opac/api/v2/configuration` sends it. */
data class Configuration(
    val libraryName: String = "",
    val customerKey: String = "",
    val customerType: String? = null,
    val locale: String = "",
    val urlPrivacy: String = "",
    val urlTerms: String = "",
    val showPositions: Boolean = false,
    val bookClubEnabled: Boolean = false,
    val bookClubName: String = "",
    val learningEnabled: Boolean = false,
    val chatEnabled: Boolean = false,
    val supportMessage: String = "",
    val experiencesEnabled: Boolean = false,
    val experiencesText: String = "",
    val ttsEnabled: Boolean = false,
    val accessibilityAvailable: Boolean = false,
    val customTextEnabled: Boolean = false,
    val customText: String = "",
    val maxInvitations: Int = 0,
    val formats: List<String> = emptyList(),
    val unlimited: Boolean = false,
    val purchaseSuggestionsEnabled: Boolean = false,
)
