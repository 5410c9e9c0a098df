/*
 * Converts the answers received at login into domain types: a patron into LoginOtk, a client
 * library into ClientLibrary, and a possibly missing configuration into
 * configuration.Configuration. Every conversion is a field-by-field copy. Only toConfiguration
 * accepts null, which it handles by starting from a default-constructed ak.Configuration.
 */
package loginmappers

import pj.Patron
import velvitro.reader.domain.ClientLibrary
import velvitro.reader.domain.login.LoginOtk

/**
 * The patron's id becomes userId, and both tokens are copied unchanged.
 */
fun toLoginOtk(patron: Patron) = LoginOtk(
    userId = patron.id,
    name = patron.name,
    email = patron.email,
    libraryId = patron.libraryId,
    accessToken = patron.accessToken,
    refreshToken = patron.refreshToken,
)

fun pj.ClientLibrary.toClientLibrary() = ClientLibrary(id, name, logo, url, loginType)

/** No configuration (an empty answer) gives the default one. */
fun ak.Configuration?.toConfiguration(): configuration.Configuration {
    val source = this ?: ak.Configuration()
    // customerKey is used twice: as its own field and again inside Customer together with
    // customerType. Several names change on the way; for example, learningEnabled becomes
    // isLearningEnabled.
    return configuration.Configuration(
        libraryName = source.libraryName,
        customerKey = source.customerKey,
        locale = source.locale,
        urlPrivacy = source.urlPrivacy,
        urlTerms = source.urlTerms,
        showPositions = source.showPositions,
        bookClubEnabled = source.bookClubEnabled,
        bookClubName = source.bookClubName,
        isLearningEnabled = source.learningEnabled,
        customer = configuration.Configuration.Customer(source.customerType, source.customerKey),
        isChatEnabled = source.chatEnabled,
        supportMessage = source.supportMessage,
        experiencesEnabled = source.experiencesEnabled,
        experiencesText = source.experiencesText,
        ttsEnabled = source.ttsEnabled,
        isAccessibilityAvailable = source.accessibilityAvailable,
        customTextEnabled = source.customTextEnabled,
        customText = source.customText,
        maxInvitations = source.maxInvitations,
        formats = source.formats,
        isUnlimited = source.unlimited,
        purchaseSuggestionsEnabled = source.purchaseSuggestionsEnabled,
    )
}
