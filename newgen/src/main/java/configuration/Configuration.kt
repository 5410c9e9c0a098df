/*
 * Holds the library settings in one immutable data class. Every field has a default, so
 * Configuration() is valid: every feature is off, every text is empty, maxInvitations is 0 and
 * formats is empty. ConfigurationRepository hands out instances of it, and the members below add
 * further names over the same fields.
 */
package configuration

/**
 * The library's app configuration (domain side). The customer block is read under three names
 * (`customer`, `customerInfo`, `libraryInfo`), the client and app-settings blocks carry the same type.
 */
data class Configuration(
    val libraryName: String = "",
    val customerKey: String = "",
    val locale: String = "",
    val urlPrivacy: String = "",
    val urlTerms: String = "",
    val showPositions: Boolean = false,
    val bookClubEnabled: Boolean = false,
    val bookClubName: String = "",
    val isLearningEnabled: Boolean = false,
    val customer: Customer = Customer(),
    val isChatEnabled: Boolean = false,
    val supportMessage: String = "",
    val experiencesEnabled: Boolean = false,
    val experiencesText: String = "",
    val ttsEnabled: Boolean = false,
    val isAccessibilityAvailable: Boolean = false,
    val customTextEnabled: Boolean = false,
    val customText: String = "",
    val maxInvitations: Int = 0,
    val formats: List<String> = emptyList(),
    val isUnlimited: Boolean = false,
    val purchaseSuggestionsEnabled: Boolean = false,
) {
    /** The customer's type as the server names it ("Default", "Library", ...) and its key. */
    data class Customer(val type: String? = null, val key: String? = null)

    /**
     * All four accessors return the same customer object, so copy(customer = ...) changes what
     * each of them returns.
     */
    val customerInfo: Customer get() = customer
    val libraryInfo: Customer get() = customer
    val client: Customer get() = customer
    val appSettings: Customer get() = customer

    /**
     * Call forms of existing properties that return the same values for callers that use function
     * syntax.
     */
    fun isBookClubEnabled() = bookClubEnabled
    fun bookClubName() = bookClubName
    fun isTtsEnabled() = ttsEnabled
    fun isCustomTextEnabled() = customTextEnabled
    fun customText() = customText
}
