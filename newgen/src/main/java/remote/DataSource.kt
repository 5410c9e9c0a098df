/*
 * Declares every server call the app makes as a suspend function, grouped by area: sign-in and
 * patron settings, records with loans and holds, favourites and lists, reading positions and
 * annotations, statistics and challenges, and notifications with the book club. Only signatures
 * live here. Callers in this document either wrap these calls in flows whose catch turns a thrown
 * error into an OnError result, or let the error reach their collector.
 */
package remote

import authors.FollowedAuthor
import bookclub.BookClubCarousel
import carousel.Carousel
import challenges.Challenge
import challenges.ChallengeType
import challenges.ChallengeUnit
import configuration.Configuration
import devices.DeviceActive
import invitations.Invitation
import library.CheckoutLoan
import library.Hold
import library.Notification
import library.PurchaseSuggestion
import onboarding.OnboardingResponse
import patrons.PatronsInfo
import patrons.UserPicture
import ranking.Badge
import ranking.RankingValue
import ranking.ScoreDetails
import records.Annotation
import records.Bookmark
import records.ExternalLink
import records.FindAwayDataInfo
import records.Loan
import records.MediaItem
import records.Record
import records.RecordInfo
import records.SearchResult
import rss.RssItem
import statistics.Statistics
import userhistory.UserHistory
import usergroups.UserGroups
import userlists.ListRecord
import userlists.PublicList
import userlists.UserList
import velvitro.reader.domain.ClientLibrary
import velvitro.reader.domain.login.LoginOtk

/** The server side of the app's data (implemented by datasource.RetrofitDataSource). */
interface DataSource {

    /* login, patron and devices */
    suspend fun loginOtk(email: String, password: String, selfLibrary: String?): LoginOtk
    /**
     * jwt is nullable, so an external sign-in can be requested with only the login type and url.
     */
    suspend fun loginExternal(loginType: String, url: String, jwt: String?): LoginOtk
    suspend fun getClientLibraries(email: String): List<ClientLibrary>
    suspend fun getConfiguration(uid: String, from: String): Configuration
    suspend fun notifyValidateCode(url: String)

    /** url: the user's identifier (e-mail or card) for the password-reset form. */
    suspend fun sendRecoverPassword(url: String)
    suspend fun changePassword(newPassword: String, currentPassword: String, uuid: String, oauthToken: String)
    suspend fun putDeleteAccount(uid: String): LoginOtk
    /**
     * UserRepository calls this only when a patron id is stored, and reads just the name from the
     * answer.
     */
    suspend fun getPatronsInfo(uid: String): PatronsInfo
    suspend fun getUserPicture(uid: String): UserPicture
    suspend fun getUserGroups(uid: String): UserGroups
    suspend fun setLocale(locale: String)
    suspend fun sendShowRecommendations(show: Boolean)
    suspend fun setAutoAcceptHolds(autoAcceptHolds: Boolean)
    suspend fun setTermsAccepted(termsAccepted: Boolean, userId: String)
    suspend fun getDeviceActive(context: String, deviceId: String): List<DeviceActive>
    /**
     * Returns a Boolean rather than the updated device list.
     */
    suspend fun putDeactivateDevice(device: DeviceActive): Boolean

    /* records, loans and holds */
    suspend fun getRecord(id: String): Record
    /**
     * GetRecordInfoUseCase passes null for issueDate unless one issue of a newspaper or magazine
     * is wanted. The answer's formats and canCheckout feed the record's formats and canLoan.
     */
    suspend fun getRecordInfo(recordId: String, issueDate: String?): RecordInfo
    suspend fun getRecordMediaInfo(uid: String, resourceId: String, format: String): List<MediaItem>
    suspend fun getHtmlFiles(id: String): String
    /**
     * RSSRepository passes a record id as url and its page offset as lastRead, so page two of 20
     * episodes is (id, 20, 20).
     */
    suspend fun getRssItem(url: String, limit: Int, lastRead: Int): List<RssItem>
    suspend fun getCarrousel(userId: String, site: String): List<Carousel>
    suspend fun getSearchByFilter(
        startIndex: Int,
        size: Int,
        query: String,
        type: String,
        filterAvailable: Boolean,
        filterFree: Boolean,
        sortOrder: String
    ): SearchResult
    suspend fun postExternalLink2(externalLink: ExternalLink): Boolean
    /**
     * issueDate is nullable here and in the RSS variant below, which also names the podcast item
     * to lend.
     */
    suspend fun checkoutLoan(id: String, issueDate: String?, patronId: String): CheckoutLoan
    suspend fun checkoutLoanRss(id: String, rssPodcastId: String, issueDate: String?, patronId: String): CheckoutLoan
    /**
     * Takes the record id as an Int, unlike checkoutLoan's String id, so a caller holding a String
     * must convert it.
     */
    suspend fun returnCheckoutLoan(recordId: Int, format: String): CheckoutLoan
    /**
     * patronId is nullable here, while the checkout calls require one.
     */
    suspend fun renewLoan(patronId: String?, reservationId: String, days: Int): Loan
    suspend fun getLoansRecords(userId: String): List<Loan>
    /**
     * Both paging bounds are nullable; GetRecordInfoUseCase passes null for both when checking
     * whether a record is on hold.
     */
    suspend fun getHolds(offset: Int?, limit: Int?): List<Hold>
    suspend fun requestHold(id: String, issueDate: String?, from: String): Hold
    suspend fun cancelHolds(userId: String): Hold
    /**
     * The result is nullable, so a caller must handle a title for which no ids come back.
     */
    suspend fun getQuaneRelDataInfo(id: String): FindAwayDataInfo?
    suspend fun getQuaneRelSession(patronId: String): String

    /* favourites, lists and authors */
    suspend fun getFavorites(userId: String, page: Int, pageSize: Int): List<Record>
    /**
     * Deleting answers with a list of records instead of a status, and so does deleting all
     * favourites.
     */
    suspend fun deleteFavorite(userId: String, recordId: String): List<Record>
    suspend fun deleteAllFavorites(userId: String): List<Record>
    suspend fun getList(id: Int): UserList
    suspend fun getUserLists(uid: String, pageSize: Int, totalPages: Int): List<UserList>
    suspend fun getPublicList(offset: Int, limit: Int, sortOrder: List<String>): PublicList
    suspend fun postUserList(userId: String, listName: String, listDescription: String, privateList: Boolean): UserList
    suspend fun putUserList(
        userId: String,
        listId: Int,
        listName: String,
        listDescription: String,
        selectedCoverIndex: Int,
        listPrivate: Boolean
    ): UserList
    suspend fun deleteUserList(userId: String, listId: Int): UserList
    suspend fun postRecordToList(userId: String, userListId: Int, recordId: String): ListRecord
    /**
     * The record id is an Int here but a String in postRecordToList, so the caller converts
     * between them.
     */
    suspend fun deleteRecordFromList(userId: String, listId: Int, recordId: Int): ListRecord
    suspend fun getFollowedUserLists(userId: String, offset: Int, limit: Int): List<UserList>
    suspend fun postFollowUserList(userId: String, userListId: Int): UserList
    suspend fun deleteUnFollowUserList(patronId: String, userListId: Int): UserList
    suspend fun getFollowedAuthors(userId: String): List<FollowedAuthor>
    /**
     * Takes a list of author ids, so several authors can be unfollowed in one call; the answer is
     * a list of followed authors.
     */
    suspend fun unFollowAuthor(patronId: String, authorIds: List<String>): List<FollowedAuthor>
    suspend fun unFollowAllAuthors(patronId: String): List<FollowedAuthor>
    suspend fun getPurchaseSuggestions(userId: String): List<PurchaseSuggestion>
    suspend fun deletePurchaseSuggestion(userId: String, suggestionId: Int): PurchaseSuggestion

    /* reading and listening */
    suspend fun getLastReading(uid: String, resourceId: String, formatTypes: List<String>): List<MediaItem>
    suspend fun postLastUses2(mediaItem: MediaItem)
    suspend fun getLastListening(userId: String, resourceId: String): MediaItem
    suspend fun putLastMedia2(session: MediaItem)
    suspend fun postBookmark(bookmark: Bookmark): Bookmark?
    suspend fun deleteBookmark(bookmark: Bookmark): Bookmark?
    suspend fun getAnnotationsFromBookId(uid: String, recordId: String, format: String): List<Annotation>
    suspend fun postAnnotation(annotation: Annotation, creator: String, session: String): Boolean
    suspend fun deleteAnnotation2(annotation: Annotation)
    /**
     * Both ids are Ints here, while most record calls use String ids. The answer maps String keys
     * to Float values.
     */
    suspend fun getProgress(uid: Int, resourceId: Int): HashMap<String, Float>
    /**
     * Takes a list of ISBNs and one time value, and answers with a map of String keys to Long
     * values.
     */
    suspend fun getConsumptionTime(isbnList: List<String>, time: Long): HashMap<String, Long>
    suspend fun getUserHistoryList(pageSize: Int, totalPages: Int): UserHistory

    /* statistics, challenges and ranking */
    suspend fun getEbookStatistics(id: String): Statistics
    suspend fun getAudioStatistics(id: String): Statistics
    suspend fun getVideoStatistics(id: String): Statistics
    suspend fun getScormStatistics(id: String): Statistics
    suspend fun getChallengesActive(): List<Challenge>
    suspend fun getActiveChallengesForUser(uid: String): List<Challenge>
    suspend fun getChallengesHistory(userId: String, filter: String?, page: Int, limit: Int): List<Challenge>
    suspend fun postAddChallenge(
        userId: String,
        language: String,
        challengeType: ChallengeType,
        endDate: Long,
        target: Int,
        progressUnit: ChallengeUnit,
    ): Challenge
    suspend fun deleteChallenge(userId: String, challengeId: Int): Boolean
    /**
     * Values in the returned map may be null, so each must be checked before use.
     */
    suspend fun getRanking(uid: String): HashMap<String, RankingValue?>
    suspend fun getScoreDetails(userId: String, idOforganization: String): ScoreDetails
    suspend fun getBadges(userId: String): List<Badge>

    /* notifications, invitations, onboarding, book club */
    suspend fun getNotifications(from: Int, pageSize: Int): List<Notification>
    suspend fun getNotificationsUnread(): List<Notification>
    suspend fun postNotificationRead(ids: List<String>): Boolean
    suspend fun deleteNotifications(ids: List<String>): Boolean
    suspend fun getInvitations(): List<Invitation>
    suspend fun sendInvitations(emails: List<String>): List<Invitation>
    suspend fun forwardInvitation(invitationId: Int): Boolean
    suspend fun getOnboardingResponse(patronId: String): List<OnboardingResponse>
    suspend fun sendOnboardingResponse(patronId: String, onboardingResponses: List<OnboardingResponse>): List<OnboardingResponse>
    suspend fun postSkipResponse2(patronId: String)
    /**
     * Overloaded with the next call, which adds the patron id; Kotlin picks the form by the
     * arguments given.
     */
    suspend fun getBookClubUrl(username: String): String
    suspend fun getBookClubUrl(username: String, patronId: String): String
    /**
     * Its entries are what RecordAdapter lists, one title per row.
     */
    suspend fun getBookClubCarousel(patronId: String): List<BookClubCarousel>
}
