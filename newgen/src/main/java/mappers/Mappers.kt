/*
 * Converts types from other packages into this app's domain types, and turns some domain types
 * back into request bodies such as BookmarkRequest, LastReading, MediaPositionRequest and
 * ExternalLinkEvent. Most functions pass fields by position, so the argument order must match the
 * target constructor's parameters. Mappers on nullable receivers turn an empty answer into a
 * default or empty value instead of failing. Only toPublicList goes through Gson, which rebuilds
 * typed lists from an untyped value.
 */
package mappers

import authors.FollowedAuthor
import com.google.gson.Gson
import devices.DeviceActive
import library.CheckoutLoan
import library.Hold
import library.Notification
import library.PurchaseSuggestion
import okhttp3.ResponseBody
import onboarding.OnboardingResponse
import patrons.PatronsInfo
import patrons.UserPicture
import pj.BookmarkRequest
import pj.Checkout
import pj.DeviceRegistration
import pj.ExternalLinkEvent
import pj.LastReading
import pj.ListeningPosition
import pj.MediaInfo
import pj.MediaPositionRequest
import pj.RecordDetail
import records.Annotation
import records.Bookmark
import records.ExternalLink
import records.FindAwayDataInfo
import records.Loan
import records.MediaItem
import records.Record
import records.RecordInfo
import records.SearchResult as RecordsPage
import rss.RssItem
import userhistory.UserHistory
import userhistory.UserHistoryEntry
import usergroups.UserGroup
import usergroups.UserGroups
import userlists.ListRecord
import userlists.PublicList
import userlists.UserList

/* ---- records ---- */

fun RecordDetail.toRecordBook() = Record(id, title, author, coverUrl, format, description, url, isbn)

/**
 * A favourite without a record becomes a record whose id is the resourceId, with every other field
 * at RecordDetail's defaults.
 */
fun pj.Favorite.toFavorite() = (record ?: RecordDetail(id = resourceId)).toRecordBook()

/** No page (an empty answer) gives no favourites. */
fun pj.FavoritesPage?.toFavorites(): List<Record> = this?.favorites?.map { it.toFavorite() } ?: emptyList()

/**
 * Keeps the total as given; it is not recounted from the mapped records.
 */
fun pj.SearchResult.toSearchResult() = RecordsPage(total, records.map { it.toRecordBook() })

/** No info (an empty answer) gives a record that can be neither borrowed nor held. */
fun pj.RecordInfo?.toRecordInfo(recordId: String): RecordInfo {
    // An empty answer gives pj.RecordInfo's defaults. recordId always comes from the caller, never
    // from the answer.
    val info = this ?: pj.RecordInfo()
    return RecordInfo(
        recordId, info.formats, info.availableCopies, info.totalCopies, info.holds,
        info.canCheckout, info.canHold,
    )
}

/**
 * feedUrl is added from the caller, so every item carries the feed it belongs to.
 */
fun dk.RssRecord.toRssItem(feedUrl: String) = RssItem(rhid, title, description, date, mediaUrl, duration, feedUrl)

fun ExternalLink.toExternalLinkBody() = ExternalLinkEvent(recordId, url, type, date)

fun qj.QuaneRelResources.toFindAwayDataInfo() = FindAwayDataInfo(accountId, consumerKey, fulfillmentId, licenseId)

/* ---- loans and holds ---- */

fun Checkout.toLoanRecord() =
    Loan(id, recordId, title, coverUrl, format, status, startTime, endTime, downloadUrl, renewable)

/**
 * Keeps only what a checkout, return or renewal reports back; the title, cover, start time and
 * renewable flag are dropped.
 */
fun Checkout.toCheckoutLoan() = CheckoutLoan(id, recordId, format, status, endTime, downloadUrl)

fun pj.Hold.toHold() =
    Hold(id, recordId, title, coverUrl, format, status, startTime, endTime, position, available)

/** A new hold: its record's details come with the holds list, not with the request's answer. */
fun pj.HoldRequest.toRequestedHold() =
    Hold(id, recordId, "", "", "", status, startTime, 0, position, false)

fun pj.Notification2.toNotification() = Notification(id, title, message, type, recordId, date, read)

fun wj.Suggestion.toPurchaseSuggestion() = PurchaseSuggestion(id, isbn, title, author, status, date)

/* ---- annotations, bookmarks, positions ---- */

fun uj.Annotation.toAnnotation() =
    Annotation(bookId, color, createdAt, id, format, locator, note, text, type, updatedAt)

/**
 * creator fills both userId and creator, and session comes from the caller; the other fields are
 * copied from the annotation.
 */
fun Annotation.toAnnotationBody(creator: String, session: String) = uj.Annotation(
    id = id, userId = creator, bookId = bookId, format = format, creator = creator, session = session,
    type = type, color = color, text = text, note = note, locator = locator,
    createdAt = createdAt, updatedAt = updatedAt,
)

fun pj.Bookmark.toBookmark() = Bookmark(chapter, createdAt, id, note, mediaId, position, userId)

/**
 * Only userId, position, chapter and note are sent; id, createdAt and mediaId are not included.
 */
fun Bookmark.toBookmarkBody() = BookmarkRequest(userId, position, chapter, note)

/**
 * The position record's own id becomes positionId, while mediaId keeps the medium's id.
 */
fun ListeningPosition.toLastListening() = MediaItem(
    chapter = chapter, date = date, positionId = id, position = position, mediaId = mediaId, userId = userId,
)

/**
 * The answer's position becomes locator and bookId becomes mediaId; toLastUseBody reverses this.
 */
fun LastReading.toLastReading() = MediaItem(
    date = date, format = format, libraryId = libraryId, progress = progress, locator = position,
    mediaId = bookId, session = session, userId = userId,
)

/**
 * Undoes toLastReading for the fields both types carry, passing them by position.
 */
fun MediaItem.toLastUseBody() = LastReading(libraryId, userId, mediaId, format, progress, locator, session, date)

fun MediaItem.toMediaBody() = MediaPositionRequest(userId, position, chapter, session)

/** [userId]'s media item for a part of a record, in the [format] asked for. */
fun MediaInfo.toRecordMediaInfo(userId: String, format: String) = MediaItem(
    chapter = chapter, format = format, mediaId = id, userId = userId, url = url, title = title, duration = duration,
)

/* ---- patron ---- */

fun pj.Patron.toPatronsInfo() =
    PatronsInfo(id, name, email, locale, showRecommendations, autoAcceptHolds, termsAccepted)

/**
 * bytes() reads the whole body into memory and consumes it, so the body cannot be read again. A
 * body without a content type gives a null type.
 */
fun ResponseBody.toUserPicture(userId: String) = UserPicture(userId, contentType()?.toString(), bytes())

fun pj.Device.toDeviceActive() = DeviceActive(active, activationDate, clientCode, deviceId, model, name)

fun DeviceActive.toDeviceRegistration() = DeviceRegistration(deviceId, name, model, clientCode, active)

/** The device is deactivated once the platform no longer holds it active. */
fun pj.Device.toDeactivateResult() = !active

fun rj.FollowedAuthor.toFollowedAuthor() = FollowedAuthor(id, name, date)

fun OnboardingResponse.toOnboardingRequest() = pj.OnboardingResponse(questionId, answerIds)

fun pj.OnboardingResponse.toOnboardingResponse() = OnboardingResponse(questionId, answerIds)

/**
 * Belonged and owned groups are mapped separately, and each keeps its order.
 */
fun pj.UserGroup.toUserGroups() = UserGroups(belongedGroups.map { it.toUserGroup() }, ownedGroups.map { it.toUserGroup() })

private fun pj.Group.toUserGroup() = UserGroup(name, color, membersCount, filters, autoUpdated)

fun sj.UserHistoryPage.toUserHistoryList() = UserHistory(
    items.map { UserHistoryEntry(it.recordId, it.parentRecordId, it.type, it.title, it.coverUrl, it.date, it.progress) },
    page,
    totalPages,
)

/* ---- lists ---- */

/** No list (an empty answer) gives an empty list without id. */
fun pj.UserList?.toUserList(): UserList {
    val list = this ?: pj.UserList()
    // The list's records are mapped with toRecordBook and keep their order.
    return UserList(
        list.id, list.name, list.description, list.privateList, list.selectedCoverIdx, list.owner,
        list.followers, list.records.map { it.toRecordBook() },
    )
}

fun pj.RecordListResult.toRecordInList() = ListRecord(listId, resourceId, size)

/** The public lists come untyped (the converter's JSON tree of an array of lists). */
fun Any?.toPublicList(): PublicList {
    // Serialises the value to a JSON tree and reads it back as an array of lists. For a null value
    // the tree is JSON null, Gson reads that as null, and the result is an empty PublicList. A
    // value that is not shaped like an array makes Gson throw.
    val gson = Gson()
    val lists = gson.fromJson(gson.toJsonTree(this), Array<pj.UserList>::class.java) ?: emptyArray()
    return PublicList(lists.map { it.toUserList() })
}
