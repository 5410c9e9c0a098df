/*
 * Implements the app's remote data source by sending each call to a Retrofit service taken from
 * RetrofitDb and turning the response into a domain object with a mapper function. Request bodies
 * are built here as Gson JsonObject or JsonArray values or as plain HashMaps, depending on the
 * endpoint. HandlePreferences is the only shared state. It supplies the stored patron id and OAuth
 * token, and it receives a copy of the catalog response and the configuration. Most methods pass
 * service errors straight to the caller, but a few check `isSuccessful` and either return false or
 * throw `ResponseException` or `SendInvitationException`.
 */
package datasource

import android.net.Uri

import addchallenge.AddChallengeRequest

import app.prefs.HandlePreferences
import app.utils.UrlUtils

import authors.FollowedAuthor

import bookclub.BookClubCarousel

import carousel.Carousel

import carouselmappers.toCarousel

import challengemappers.toChallenge

import challenges.Challenge
import challenges.ChallengeType
import challenges.ChallengeUnit

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import configuration.Configuration

import devices.DeviceActive

import invitationmappers.toInvitation

import invitations.Invitation

import library.CheckoutLoan
import library.Hold
import library.Notification
import library.PurchaseSuggestion

import loginmappers.toClientLibrary
import loginmappers.toConfiguration
import loginmappers.toLoginOtk

import mappers.toAnnotation
import mappers.toAnnotationBody
import mappers.toBookmark
import mappers.toBookmarkBody
import mappers.toCheckoutLoan
import mappers.toDeactivateResult
import mappers.toDeviceActive
import mappers.toDeviceRegistration
import mappers.toExternalLinkBody
import mappers.toFavorite
import mappers.toFavorites
import mappers.toFindAwayDataInfo
import mappers.toFollowedAuthor
import mappers.toHold
import mappers.toLastListening
import mappers.toLastReading
import mappers.toLastUseBody
import mappers.toLoanRecord
import mappers.toMediaBody
import mappers.toNotification
import mappers.toOnboardingRequest
import mappers.toOnboardingResponse
import mappers.toPatronsInfo
import mappers.toPublicList
import mappers.toPurchaseSuggestion
import mappers.toRecordBook
import mappers.toRecordInList
import mappers.toRecordInfo
import mappers.toRecordMediaInfo
import mappers.toRequestedHold
import mappers.toRssItem
import mappers.toSearchResult
import mappers.toUserGroups
import mappers.toUserHistoryList
import mappers.toUserList
import mappers.toUserPicture

import network.RetrofitDb

import nubeplayer.QuaneRelSessionRequest

import velvitro.reader.domain.ClientLibrary
import velvitro.reader.domain.login.LoginOtk
import velvitro.reader.utils.network.exceptions.ResponseException
import velvitro.reader_kotlin.ui.commons.models.SendInvitationException

import okhttp3.ResponseBody

import onboarding.OnboardingResponse

import ranking.RankingValue

import rankingmappers.toBadge
import rankingmappers.toRanking
import rankingmappers.toScoreDetails

import records.Annotation
import records.Bookmark
import records.ExternalLink
import records.FindAwayDataInfo
import records.Loan
import records.MediaItem
import records.Record
import records.RecordInfo

import remote.DataSource

import rss.RssItem

import sendinvitations.InvitationRequest

import statistics.Statistics
import statistics.StatisticsType

import statisticsmappers.toEbookStatistics
import statisticsmappers.toStatistics

import userlists.ListRecord
import userlists.PublicList
import userlists.UserList

/**
 * Keeps no state of its own besides the two dependencies. Each method asks `retrofitDb` for its
 * service at call time. Methods that take no patron argument use `handlePreferences.patronId()`,
 * while the others use the id they are given.
 */
class RetrofitDataSource(
    private val retrofitDb: RetrofitDb,
    private val handlePreferences: HandlePreferences,
) : DataSource {

    /**
     * Sends the ISBN list and the time for the stored patron, then folds the returned entries into
     * an ISBN to time map. For example, entries (A, 10) and (B, 5) give {A=10, B=5}.
     */
    override suspend fun getConsumptionTime(isbnList: List<String>, time: Long): HashMap<String, Long> {
        val map = hashMapOf<String, Long>()
        val historyService = retrofitDb.historyService()
        val patron = handlePreferences.patronId()
        // Gson turns a `List<String>` into a JSON array, so the cast holds. An empty list is sent
        // as `[]`.
        val isbnJson = Gson().toJsonTree(isbnList) as JsonArray
        val listConsumptionTime = historyService.getConsumptionTime(patron, time, isbnJson)
        listConsumptionTime.forEach {
            // Each entry maps the ISBN to the time. If ISBNs repeat in the response, the later entry
            // overwrites the earlier one. An empty response gives an empty map.
            map[it.isbn] = it.time
        }
        return map
    }

    /**
     * Uses the shared `toStatistics` mapper and tags the result VIDEO. The SCORM and audio methods
     * below follow the same pattern with their own type.
     */
    override suspend fun getVideoStatistics(id: String) : Statistics {
        val video = retrofitDb.statisticsService().getStatisticsVideo(id)
        return toStatistics(video, StatisticsType.VIDEO)

    }

    /**
     * The login body depends on `loginType`: a refresh token for "OAUTH2", otherwise the query
     * parameters of `url`. `jwt` is passed through as is, even when null.
     */
    override suspend fun loginExternal(loginType: String, url: String, jwt: String?): LoginOtk {

        val body = JsonObject()
        when (loginType) {
            "OAUTH2" -> {
                val tokenOAuth = handlePreferences.token()
                // If no token is stored, the safe call yields null, and Gson's `addProperty`
                // stores it as JSON null, so the "refresh" key is still sent.
                body.addProperty("refresh", tokenOAuth?.refreshToken())
            }
            else -> {
                // Each key/value pair that `UrlUtils.splitQuery` returns for the parsed url
                // becomes a string property of the body.
                val map = UrlUtils.splitQuery(Uri.parse(url))
                for ((key, value) in map) {
                    body.addProperty(key, value)
                }
            }
        }
        return toLoginOtk(retrofitDb.retrofitService().postExternalLogin(loginType, jwt, body))

    }

    override suspend fun getDeviceActive(context: String, deviceId: String): List<DeviceActive> {
        // The service takes the device id first and the context second, the reverse of this
        // method's parameters.
        val devices = retrofitDb.deactivateService().getRegistrationDevice(deviceId, context)
        return devices.map { it.toDeviceActive() }
    }

    override suspend fun putLastMedia2(session: MediaItem){
        // The media and position ids go as separate arguments, and the whole item is also mapped
        // into the request body.
        retrofitDb.nubePlayerService().putLastMedia(session.mediaId, session.positionId, session.toMediaBody())
    }

    override suspend fun setAutoAcceptHolds(autoAcceptHolds: Boolean) {
        val body = JsonObject()
        // The flag is sent as the string "true" or "false", unlike `sendShowRecommendations`,
        // which sends a JSON boolean.
        body.addProperty("autoAcceptHolds", autoAcceptHolds.toString())
        retrofitDb.patronsService().putPatronsAutoAcceptHold(handlePreferences.patronId(), body)
    }

    override suspend fun getChallengesActive(): List<Challenge> {
        val challenges = retrofitDb.challengesService().getActiveChallenges()
        return challenges.map { it.toChallenge() }
    }

    /**
     * Reports failure as false instead of throwing, so callers must check the result.
     */
    override suspend fun postAnnotation(
        annotation: Annotation,
        creator: String,
        session: String
    ): Boolean {
        val annotationBody = annotation.toAnnotationBody(creator, session)
        val response = retrofitDb.partnerLibraryService().postAnnotation(annotationBody)
        return response.isSuccessful
    }

    override suspend fun loginOtk(email: String, password: String, selfLibrary: String?) : LoginOtk {
        // A null or empty `selfLibrary` both pick the call without a library.
        return if (selfLibrary == null || selfLibrary.isEmpty()) {
            toLoginOtk(retrofitDb.retrofitService().loginOtk(email, password))
        } else {
            toLoginOtk(retrofitDb.retrofitService().loginOtkWithLibrary(email, password, selfLibrary))
        }
    }

    /**
     * Succeeds only when the server returns exactly one invitation per email. Any other outcome
     * throws.
     */
    override suspend fun sendInvitations(emails: List<String>): List<Invitation>{
        val response = retrofitDb.retrofitService().sendInvitation(InvitationRequest(emails))
        // For example, with 3 emails and 2 returned invitations, the else branch throws an
        // exception carrying the server's errors and the 2 mapped invitations. A null invitation
        // list also throws, with an empty invitation list.
        if(response.invitations != null && response.invitations.count() == emails.size) {
            return response.invitations.map { it.toInvitation() }
        } else {
            val exception = SendInvitationException()
            // A missing error list becomes an empty list, so `failedEmails` is never null.
            exception.failedEmails = response.errors ?: listOf()
            val resultInvitations = response.invitations?.map {
                it.toInvitation()
            } ?: listOf()
            exception.invitations = resultInvitations

            throw exception
        }
    }

    override suspend fun getNotificationsUnread(): List<Notification> {
        val notifications = retrofitDb.notificationsService().getNotificationUnreadList(handlePreferences.patronId())
        return notifications.map { it.toNotification() }
    }

    override suspend fun deleteUnFollowUserList(patronId: String, userListId: Int): UserList {
        // Calls the unfollow endpoint and maps the list wrapped in its `.list` field, not the
        // response itself.
        return retrofitDb.followService().postUnFollowUserList(patronId, userListId).list.toUserList()
    }

    override suspend fun sendRecoverPassword(url: String) {
        val response = retrofitDb.retrofitService().sendRecoverPass(url)

        // A non-successful response is surfaced as a `ResponseException` carrying the error body
        // text (read once: a body can be read only once).
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()?.string()
            // When the error body is null, the message and the payload given to the exception are
            // both null, unlike `deleteChallenge`, which uses an empty string.
            throw ResponseException(errorBody, errorBody)
        }
    }

    override suspend fun unFollowAuthor(
        patronId: String,
        authorIds: List<String>
    ): List<FollowedAuthor> {
        // The author ids are sent together in one request, and the server's remaining or returned
        // authors are mapped, not the input ids.
        val response = retrofitDb.followService().postUnFollowAuthor(patronId, authorIds)
        return response.map { it.toFollowedAuthor() }
    }

    override suspend fun sendOnboardingResponse(
        patronId: String,
        onboardingResponses: List<OnboardingResponse>
    ): List<OnboardingResponse> {
        // Each response is converted to its request form. The returned list is the server's
        // answer, mapped back, not the input list.
        val response = retrofitDb.onboardingService().postResponse(patronId, onboardingResponses.map { it.toOnboardingRequest() })
        return response.map { it.toOnboardingResponse() }
    }

    override suspend fun getOnboardingResponse(patronId: String): List<OnboardingResponse> {
        val response = retrofitDb.onboardingService().getResponse(patronId)
        return response.map { it.toOnboardingResponse() }
    }

    override suspend fun sendShowRecommendations(show: Boolean) {
        val body = JsonObject()
        // Sent to the same user info endpoint as locale, terms and password changes, each carrying
        // only its own keys.
        body.addProperty("showRecommendations", show)
        retrofitDb.patronsService().putUserInfo(handlePreferences.patronId(), body)
    }

    override suspend fun getHolds(offset: Int?, limit: Int?): List<Hold> {
        // `offset` and `limit` may be null and are passed through unchanged.
        return retrofitDb.holdService().getHolds(handlePreferences.patronId(), offset, limit).map { it.toHold() }
    }

    override suspend fun getEbookStatistics(id: String) : Statistics {
        val ebook = retrofitDb.statisticsService().getStatisticsEbook(id)
        return ebook.toEbookStatistics()
    }

    /**
     * The device id identifies the registration, and the whole device is mapped into the request
     * body.
     */
    override suspend fun putDeactivateDevice(device: DeviceActive) = retrofitDb.deactivateService().putRegistrationDevice(device.deviceId, device.toDeviceRegistration()).toDeactivateResult()

    override suspend fun getScormStatistics(id: String) : Statistics {
        val scorm = retrofitDb.statisticsService().getStatisticsScorm(id)
        return toStatistics(scorm, StatisticsType.SCORM)
    }

    /**
     * Builds the checkout body from the stored patron id, the `patronId` argument under "from",
     * and an optional issue date. The presence of a stored token then picks the service overload.
     */
    override suspend fun checkoutLoan(id: String, issueDate: String?, patronId: String): CheckoutLoan {
        val bodyMap = hashMapOf<String, String>()
        val accessToken = handlePreferences.token()

        // `== true` skips both a null and an empty date. For example, "" sends no "issueDate" key.
        if (issueDate?.isNotEmpty() == true) {
            bodyMap["issueDate"] = issueDate
        }
        bodyMap["patronId"] = handlePreferences.patronId()
        bodyMap["from"] = patronId

        // With a stored token, its access token is passed as an extra first argument. Without one,
        // the token-less overload is used.
        return if (accessToken != null) {

            retrofitDb.retrofitService()
                .postCheckoutLoan(accessToken.accessToken(), id, bodyMap).toCheckoutLoan()
        } else {
            retrofitDb.retrofitService().postCheckoutLoan(id, bodyMap).toCheckoutLoan()
        }
    }

    /**
     * A null response gives null instead of throwing.
     */
    override suspend fun getQuaneRelDataInfo(id: String): FindAwayDataInfo? {
        val response = retrofitDb.quaneRelService().getQuaneRelResources(id)
        return response?.toFindAwayDataInfo()
    }

    override suspend fun getPublicList(offset: Int, limit: Int, sortOrder: List<String>): PublicList {
        // The sort keys are sent as a JSON array in the given order.
        val sortJson = Gson().toJsonTree(sortOrder) as JsonArray
        return retrofitDb.userListService().getPublicList(offset, limit, sortJson).toPublicList()
    }

    override suspend fun renewLoan(patronId: String?, reservationId: String, days: Int): Loan {
        // A null or empty `patronId` picks the two-argument renew call, so the renewal is made
        // without a patron.
        val response = if(patronId.isNullOrEmpty()){
            retrofitDb.retrofitService().postCheckOutRenew(reservationId, days)
        }
        else {
            retrofitDb.retrofitService().postCheckOutRenew(patronId, reservationId, days)
        }
        return response.toLoanRecord()
    }

    override suspend fun deleteBookmark(bookmark: Bookmark): Bookmark? {

        // A bookmark without a medium id makes no request and returns null. A null id is treated the
        // same as an empty one.
        val mediaId = bookmark.mediaId ?: ""
        return if (mediaId.isEmpty()) null else { retrofitDb.nubePlayerService().deleteBookmark(mediaId, bookmark.id).toBookmark() }
    }

    override suspend fun getAudioStatistics(id: String) : Statistics {
        val audio = retrofitDb.statisticsService().getStatisticsAudio(id)
        return toStatistics(audio, StatisticsType.AUDIO)
    }

    /**
     * Same body and token handling as `checkoutLoan`, with `rssPodcastId` passed as an extra path
     * argument.
     */
    override suspend fun checkoutLoanRss(id: String, rssPodcastId: String, issueDate: String?, patronId: String): CheckoutLoan {
        val bodyMap = hashMapOf<String, String>()
        val accessToken = handlePreferences.token()

        if (issueDate?.isNotEmpty() == true) {
            bodyMap["issueDate"] = issueDate
        }
        bodyMap["patronId"] = handlePreferences.patronId()
        bodyMap["from"] = patronId

        return if (accessToken != null) {
            retrofitDb.retrofitService()
                .postCheckoutLoanRss(accessToken.accessToken(), id, rssPodcastId, bodyMap)
                .toCheckoutLoan()
        } else {
            retrofitDb.retrofitService().postCheckoutLoanRss(id, rssPodcastId, bodyMap).toCheckoutLoan()
        }
    }

    override suspend fun deleteNotifications(ids: List<String>): Boolean {
        val idsBody = Gson().toJsonTree(ids) as JsonArray
        // Returns the service's Boolean as is, and the ids go as a JSON array.
        return retrofitDb.notificationsService().deleteNotifications(handlePreferences.patronId(), idsBody)
    }

    /**
     * Uses the given `userId` instead of the stored patron id, so this can run for a user other
     * than the stored patron.
     */
    override suspend fun setTermsAccepted(termsAccepted: Boolean, userId: String) {
        val body = JsonObject()
        body.addProperty("termsAccepted", termsAccepted)
        retrofitDb.patronsService().putUserInfo(userId, body)
    }

    /**
     * Returns the favorites list the service sends back after the deletion, mapped item by item.
     */
    override suspend fun deleteFavorite(userId: String, recordId: String)=
        retrofitDb.retrofitService().deleteFavoriteRecord(userId, recordId).map { it.toFavorite() }


    override suspend fun deleteAllFavorites(userId: String) =
        retrofitDb.retrofitService().deleteAllFavorites(userId).map { it.toFavorite() }


    /**
     * Returns true on success and throws otherwise, so it never returns false.
     */
    override suspend fun deleteChallenge(userId: String, challengeId: Int): Boolean {
        val response = retrofitDb.challengesService().deleteChallenge(userId, challengeId)

        return if (response.isSuccessful) {
            true
        } else {
            // A missing error body becomes "", so the exception always carries a non-null string.
            val errorBody = response.errorBody()?.string() ?: ""
            throw ResponseException(errorBody, errorBody)
        }
    }

    override suspend fun deletePurchaseSuggestion(
        userId: String,
        suggestionId: Int
    ): PurchaseSuggestion =
        retrofitDb.retrofitService().deletePurchaseSuggestion(userId, suggestionId).toPurchaseSuggestion()


    override suspend fun deleteRecordFromList(
        userId: String,
        listId: Int,
        recordId: Int
    ): ListRecord {
        return retrofitDb.userListService().deleteRecordFromList(
            userId, listId, recordId
        ).toRecordInList()
    }

    override suspend fun deleteUserList(userId: String, listId: Int): UserList {
        return retrofitDb.userListService()
            .deleteUserList(userId, listId).toUserList()
    }

    override suspend fun getHtmlFiles(id: String): String {
        // Passes the record id with three fixed string arguments, treats the result as a JSON
        // object and returns its "redirect" member as a string.
        val html = retrofitDb.libraryService().getHTMLFiles(id, "HTML", "no", "yes") as JsonObject
        return html.get("redirect").asString
    }

    override suspend fun getScoreDetails(userId: String, idOforganization: String) =
        retrofitDb.retrofitService().getScoreDetail(userId, idOforganization).toScoreDetails()

    /**
     * Drops every item whose `rhid` is empty before mapping, and gives each item the feed `url`.
     * For example, 5 items with one empty `rhid` give 4 results.
     */
    override suspend fun getRssItem(url: String, limit: Int, lastRead: Int): List<RssItem> {
        val rssItems =
            retrofitDb.retrofitService().getRssItems(url, limit, lastRead).items
                .filter { rssItem -> rssItem.rhid.isNotEmpty() }
                .map { rssItem -> rssItem.toRssItem(url) }
        return rssItems
    }

    override suspend fun putUserList(
        userId: String,
        listId: Int,
        listName: String,
        listDescription: String,
        selectedCoverIndex: Int,
        listPrivate: Boolean
    ): UserList {
        // The cover index is sent under the key "selectedCoverIdx", and the privacy flag under
        // "privateList".
        val bodyMap = hashMapOf<String, Any>()

        bodyMap["listName"] = listName
        bodyMap["listDescription"] = listDescription
        bodyMap["privateList"] = listPrivate
        bodyMap["selectedCoverIdx"] = selectedCoverIndex

        return retrofitDb.userListService().putUserList(
            userId, listId, bodyMap
        ).toUserList()
    }

    override suspend fun forwardInvitation(invitationId: Int) =
        retrofitDb.retrofitService().forwardInvitation(invitationId).forwarded > 0

    override suspend fun postNotificationRead(ids: List<String>): Boolean {
        val idsBody = Gson().toJsonTree(ids) as JsonArray
        return retrofitDb.notificationsService().postNotificationRead(handlePreferences.patronId(), idsBody)
    }

    /**
     * Builds the query map from an optional filter plus paging.
     */
    override suspend fun getChallengesHistory(userId: String, filter: String?, page: Int, limit: Int): List<Challenge> {
        val queryMap = hashMapOf<String, String>()

        // "own" sends personal=true, any other non-null filter sends personal=false, and a null
        // filter leaves "personal" out.
        filter?.let {
            if (it == "own")
                queryMap["personal"] = "true"
            else
                queryMap["personal"] = "false"
        }
        // Paging values are sent as strings, with `limit` under "pageSize".
        queryMap["page"] = page.toString()
        queryMap["pageSize"] = limit.toString()
        // A null challenge list in the response gives an empty list.
        return retrofitDb.challengesService().getHistoryChallenges(userId, queryMap).challenges?.map {
            it.toChallenge()
        } ?: listOf()
    }

    override suspend fun getAnnotationsFromBookId(
        uid: String,
        recordId: String,
        format: String
    ) =
        retrofitDb.partnerLibraryService().getAnnotationsFromBookId(uid, recordId, format)
            .map { it.toAnnotation() }

    override suspend fun getBadges(userId: String) =
        retrofitDb.retrofitService().getBadges(userId).map { it.toBadge() }


    override suspend fun getBookClubUrl(username: String, patronId: String):String {
        // The body is read as a string, and a null body gives "". Reading consumes the body, so it
        // can be read only once.
        val response = retrofitDb.bookClubService().getBookClubUrl(username, patronId)
        val responseBody = response.body() as ResponseBody?
        return responseBody?.string() ?: ""
    }



    /**
     * Fetches the carousels for the user and site, stores a copy, then maps.
     */
    override suspend fun getCarrousel(userId: String, site: String): List<Carousel> {
        val catalogResponse = retrofitDb.retrofitService().getCarrousel(userId, site)
        // The raw response is cached before mapping.
        handlePreferences.putString("CatalogResponse", Gson().toJson(catalogResponse))
        return catalogResponse.map { it.toCarousel() }
    }

    override suspend fun getFavorites(userId: String, page: Int, pageSize: Int) =
        retrofitDb.retrofitService().getFavorites(userId, page, pageSize).toFavorites()


    override suspend fun getFollowedAuthors(userId: String) =
        retrofitDb.followService().getFollowedAuthors(userId).map { it.toFollowedAuthor() }


    override suspend fun getInvitations() =
        retrofitDb.retrofitService().getInvitations().map { it.toInvitation() }


    override suspend fun getLastListening(userId: String, resourceId: String) =
        retrofitDb.nubePlayerService().getLastListening(resourceId, userId).toLastListening()


    override suspend fun getLastReading(
        uid: String,
        resourceId: String,
        formatTypes: List<String>
    ) =
        retrofitDb.partnerLibraryService().getLastReading(uid, resourceId, formatTypes).toList()
            .map { it.toLastReading() }


    override suspend fun getList(id: Int) =
        retrofitDb.userListService().getList(id).toUserList()


    override suspend fun getPatronsInfo(uid: String) =
        retrofitDb.patronsService().getUserInfo(uid).toPatronsInfo()


    override suspend fun getProgress(uid: Int, resourceId: Int): HashMap<String, Float> {
        val map = hashMapOf<String, Float>()
        val listProgress = retrofitDb.historyService().getProgress(uid, resourceId)

        listProgress.forEach {
            // Key and value are taken in the opposite order to `getConsumptionTime`. Here the id is
            // the key and the Float progress the value. If keys repeat, the last entry wins.
            map[it.id] = it.progress
        }

        return map
    }


    override suspend fun getPurchaseSuggestions(userId: String) =
        retrofitDb.retrofitService().getPurchaseSuggestions(userId)
            .map { it.toPurchaseSuggestion() }


    /**
     * Always returns a map with exactly four keys. A missing section maps to null instead of being
     * left out.
     */
    override suspend fun getRanking(uid: String): HashMap<String, RankingValue?> {
        val response = retrofitDb.retrofitService().getRanking(uid)
        return hashMapOf<String, RankingValue?>().apply {
            // Every section is converted with the response's shared `points` value. For example, a
            // null `platformMonth` still gives the entry "platformMonth" -> null.
            put("platformAllTime", response.platformAllTime?.toRanking(response.points))
            put("platformMonth", response.platformMonth?.toRanking(response.points))
            put("centerAllTime", response.centerAllTime?.toRanking(response.points))
            put("centerMonth", response.centerMonth?.toRanking(response.points))
        }
    }


    override suspend fun getRecordMediaInfo(uid: String, resourceId: String, format: String) =
        retrofitDb.retrofitService().getRecordMediaInfo(uid, resourceId, format).toList()
            .map { it.toRecordMediaInfo(uid, format) }


    override suspend fun getSearchByFilter(
        startIndex: Int,
        size: Int,
        query: String,
        type: String,
        filterAvailable: Boolean,
        filterFree: Boolean,
        sortOrder: String
    ) =
        retrofitDb.retrofitService().getSearchByFilter(
            startIndex,
            size,
            query,
            type,
            filterAvailable,
            filterFree,
            sortOrder
        ).toSearchResult()


    override suspend fun getUserGroups(uid: String) =
        retrofitDb.userGroupsService().getUserGroups(uid).toUserGroups()


    override suspend fun getUserHistoryList(
        pageSize: Int,
        totalPages: Int
    ) =
        retrofitDb.historyService().getUserHistoryList(pageSize, totalPages).toUserHistoryList()
 

    override suspend fun getUserLists(uid: String, pageSize: Int, totalPages: Int) =
        retrofitDb.userListService().getUserLists(uid, pageSize, totalPages)
            .map { it.toUserList() }


    override suspend fun getUserPicture(uid: String) =
        retrofitDb.retrofitService().getUserPicture(uid).toUserPicture(uid)

    override suspend fun postRecordToList(userId: String, userListId: Int, recordId: String) =
        retrofitDb.userListService().postRecordToList(
            userId, userListId, hashMapOf("resourceId" to recordId)
        ).toRecordInList()

    override suspend fun getConfiguration(uid: String, from: String) : Configuration {

        // An empty `from` picks the plain configuration call. Otherwise `from` is sent to the
        // variant with sessions.
        val configuration = if (from.isEmpty()) {
            retrofitDb.retrofitService().getConfiguration(uid)
        } else {

            retrofitDb.retrofitService().getConfigurationWithSessions(uid, from)
        }

        // The raw configuration is saved before mapping, so the stored copy is the unmapped
        // response. If the request throws, nothing is saved.
        handlePreferences.saveConfiguration(configuration)
        return configuration.toConfiguration()
    }

    override suspend fun postAddChallenge(
        userId: String,
        language: String,
        challengeType: ChallengeType,
        endDate: Long,
        target: Int,
        progressUnit: ChallengeUnit,
    ) =
        retrofitDb.challengesService().postAddChallenge(
            userId, AddChallengeRequest(
                language,
                type = challengeType.name,
                target = target,
                unit = progressUnit.name,
                endDate = endDate,
            )
        ).toChallenge()

    override suspend fun postLastUses2(mediaItem: MediaItem) {
        val session = mediaItem.session
        // A media item whose session is empty is not reported, so no request is made.
        if (session.isNotEmpty()) {
            retrofitDb.partnerLibraryService().postLastUses(mediaItem.toLastUseBody())
        }
    }

    override suspend fun requestHold(
        id: String,
        issueDate: String?,
        from: String
    ): Hold {
        // Same body keys as `checkoutLoan`: the stored patron id, the `from` argument and an
        // optional non-empty issue date.
        val bodyMap = HashMap<String, String>()
        val token = handlePreferences.token()
        bodyMap["patronId"] = handlePreferences.patronId()
        bodyMap["from"] = from
        if (issueDate?.isNotEmpty() == true) {
            bodyMap["issueDate"] = issueDate
        }

        // Without a stored token the token-less overload is used. Otherwise the access token is
        // passed first.
        return if(token == null) {
            retrofitDb.holdService()
                .requestHold(id, bodyMap)
                .toRequestedHold()
        } else {
            retrofitDb.holdService()
                .requestHold(token.accessToken(), id, bodyMap)
                .toRequestedHold()
        }
    }

    override suspend fun postBookmark(bookmark: Bookmark): Bookmark? {

        // No medium id means nothing is posted and null is returned, matching `deleteBookmark`.
        val mediaId = bookmark.mediaId ?: ""
        return if (mediaId.isEmpty()) null else {
            retrofitDb.nubePlayerService()
                .postBookmark(mediaId, bookmark.toBookmarkBody()).toBookmark()
        }
    }

    override suspend fun setLocale(locale: String) {
        val body = JsonObject()
        body.addProperty("locale", locale)
        // Updates the stored patron's info with only the "locale" key.
        retrofitDb.patronsService().putUserInfo(handlePreferences.patronId(), body)
    }

    override suspend fun getNotifications(from: Int, pageSize: Int) =
        retrofitDb.notificationsService().getNotificationList(handlePreferences.patronId(), from, pageSize)
            .map {
            it.toNotification()
        }

    override suspend fun returnCheckoutLoan(recordId: Int, format: String) =
        retrofitDb.libraryService().postReturnCheckout(recordId, format)
            .toCheckoutLoan()


    override suspend fun postUserList(
        userId: String,
        listName: String,
        listDescription: String,
        privateList: Boolean
    ) =
        retrofitDb.userListService().postUserList(
            userId, hashMapOf<String, Any>().apply {
                put("listName", listName)
                put("listDescription", listDescription)
                put("privateList", privateList)
                // New lists are always sent with cover index 0, since there is no cover parameter
                // here.
                put("selectedCoverIdx", 0)
            }
        ).toUserList()


    override suspend fun getActiveChallengesForUser(uid: String) =
        retrofitDb.challengesService().getActiveChallenges(uid).map { it.toChallenge() }


    override suspend fun postFollowUserList(userId: String, userListId: Int) =
        retrofitDb.followService().postFollowUserList(userId, userListId).list.toUserList()


    /**
     * Requests the deletion of the account of [uid] by revoking its user area access.
     */
    override suspend fun putDeleteAccount(uid: String): LoginOtk {
        val body = JsonObject()
        // The body holds only "userAreaAccess": false, and the response is parsed with the login
        // mapper.
        body.addProperty("userAreaAccess", false)
        return toLoginOtk(retrofitDb.retrofitService().putDeleteAccount(uid, body))
    }

    override suspend fun changePassword(
        newPassword: String,
        currentPassword: String,
        uuid: String,
        oauthToken: String
    ) {
        val body = JsonObject()
        body.addProperty("currentPassword", currentPassword)
        body.addProperty("newPassword", newPassword)
        // The OAuth token travels in the body under "session", next to both passwords, and the
        // update goes to `uuid`'s user info.
        body.addProperty("session", oauthToken)

        retrofitDb.patronsService().putUserInfo(uuid, body)
    }

    override suspend fun unFollowAllAuthors(patronId: String) =
        retrofitDb.followService().postUnFollowAllAuthors(patronId).map { it.toFollowedAuthor() }


    override suspend fun getQuaneRelSession(patronId: String): String {
        // The patron id is wrapped in a one-element array with a fixed second argument. Only the
        // session key of the response is returned.
        val quaneRelSessionRequest = QuaneRelSessionRequest(arrayOf(patronId), "Nubeplayer")
        return retrofitDb.quaneRelService().getQuaneRelSession(quaneRelSessionRequest).sessionKey
    }

    override suspend fun getLoansRecords(userId: String) =
        retrofitDb.retrofitService().getCheckoutLoans(userId).map { it.toLoanRecord() }


    override suspend fun cancelHolds(userId: String) =
        retrofitDb.holdService().cancelHold(userId).toHold()


    /**
     * The body is empty unless a non-empty issue date is given. `recordId` is also passed to the
     * mapper.
     */
    override suspend fun getRecordInfo(recordId: String, issueDate: String?): RecordInfo {
        val bodyMap = hashMapOf<String, String>()
        if (issueDate?.isNotEmpty() == true) {
            bodyMap["issueDate"] = issueDate
        }
        return retrofitDb.retrofitService().getRecordInfo(recordId, bodyMap)
            .toRecordInfo(recordId)
    }

    override suspend fun getFollowedUserLists(userId: String, offset: Int, limit: Int) =
        retrofitDb.followService().getFollowedUserList(userId, offset, limit)
            .lists.map {
                // Each followed entry is unwrapped to its list before it is mapped to a `UserList`.
                it.list.toUserList()
            }


    override suspend fun getRecord(id: String): Record {
        val response = retrofitDb.retrofitService().getRecordBook(id)
        return response.toRecordBook()
    }

    override suspend fun getClientLibraries(email: String): List<ClientLibrary> {
        // Fetches the client libraries that match the email, each mapped to a `ClientLibrary`.
        val response = retrofitDb.retrofitService().getClientLibrariesFilter(email)
        return response.map { it.toClientLibrary() }
    }

    /**
     * Overload without a patron id, with the same body reading: a null body gives "".
     */
    override suspend fun getBookClubUrl(username: String):String {
        val response = retrofitDb.bookClubService().getBookClubUrl(username)
        val responseBody = response.body() as ResponseBody?
        return responseBody?.string() ?: ""
    }

    override suspend fun postExternalLink2(externalLink: ExternalLink): Boolean {
        val body = externalLink.toExternalLinkBody()
        // Returns the service's Boolean unchanged.
        return retrofitDb.retrofitService().postExternalLink(body)
    }

    override suspend fun deleteAnnotation2(annotation: Annotation) {
        // Deletes by annotation id alone, and any response is ignored.
        retrofitDb.partnerLibraryService().deleteAnnotation(annotation.id)
    }

    override suspend fun postSkipResponse2(patronId: String) {
        // Sends the skip for the given patron, and the result is not returned.
        retrofitDb.onboardingService().postSkipResponse(patronId)
    }

    override suspend fun getBookClubCarousel(patronId: String): List<BookClubCarousel> {
        // The service result is returned as is, without a mapper.
        return retrofitDb.bookClubService().getBookClubCarousel(patronId)
    }

    override suspend fun notifyValidateCode(url: String) {
        // The url is passed as is, and the result is discarded.
        retrofitDb.retrofitService().notifyValidateCode(url)
    }
}
