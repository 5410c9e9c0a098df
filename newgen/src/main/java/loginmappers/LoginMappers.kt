package loginmappers

import pj.Patron
import velvitro.reader.domain.ClientLibrary
import velvitro.reader.domain.login.LoginOtk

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
    return configuration.Configuration(
        libraryName = source.libraryName,
        customerKey = source.customerKey,
        locale = source.locale,
        urlPrivacy = source.urlPrivacy,
        urlTerms = source.urlTerms,
        showPositions = source.showPositions,
        isBookClubEnabled = source.bookClubEnabled,
        isLearningEnabled = source.learningEnabled,
        formats = source.formats,
    )
}
