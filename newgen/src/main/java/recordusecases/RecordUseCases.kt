/*
 * Record screen use cases, each a cold Flow that makes its server calls when collected. Through
 * catch, an exception thrown upstream becomes an OnError result instead of failing the collector.
 * GetRecordInfoUseCase joins the catalogue record, the platform's state, the loan flow and the
 * holds into one RecordInfo and derives its actions. GetRecordUpdatableInfoUseCase gathers
 * ratings, reviews and recommendations, and the others each make one call. Patron-specific calls
 * read the patron id from HandlePreferences when the flow is collected, so a sign-in change
 * applies to the next collection.
 */
package recordusecases

import app.prefs.HandlePreferences
import bookmodel.BookRecord
import bookmodel.BookResource
import errors.ErrorText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import loan.GetLoanByRecordId
import mappers.toRssItem
import network.RetrofitDb
import recordinfomodel.RatingDetail
import recordinfomodel.Recommendation
import recordinfomodel.RecordInfo
import recordinfomodel.RecordType
import recorditems.Review
import remote.DataSource
import rss.AccessibilityAction
import velvitro.reader.library.model.dao.enums.BookInfoFormat
import velvitro.reader.utils.network.exceptions.ResponseException

/**
 * A record with the patron's state of it: the catalogue record, its loan and hold state (from the
 * platform's record info, the patron's loans and holds) and, for an RSS record, the item chosen.
 */
class GetRecordInfoUseCase(
    private val dataSource: DataSource,
    private val retrofitDb: RetrofitDb,
    private val getLoanByRecordId: GetLoanByRecordId,
) {
    /**
     * recordInfo defaults to null and only Success overrides it, so a caller can read it from any
     * result without checking the type.
     */
    sealed class RecordInfoResult {
        open val recordInfo: RecordInfo? = null

        object Loading : RecordInfoResult()
        object OnConnectionRestored : RecordInfoResult()
        data class OnError(val error: ErrorText) : RecordInfoResult()
        data class Success(override val recordInfo: RecordInfo) : RecordInfoResult()
    }

    /** The tag a record lent to several patrons at once carries (searched as a use type). */
    val simultaneousUseTag: String = "simultaneousUse"

    /**
     * Emits a single result: Success of load with no issue date, or OnError if any of load's calls
     * throws.
     */
    fun getRecordInfo(recordId: String): Flow<RecordInfoResult> = flow<RecordInfoResult> {
        emit(RecordInfoResult.Success(load(recordId, null)))
    }.catch { emit(RecordInfoResult.OnError(ErrorText.of(it))) }

    /** The record as of one issue date (a newspaper's or magazine's issue). */
    fun getRecordInfoByDate(record: BookRecord, date: String): Flow<RecordInfoResult> = flow<RecordInfoResult> {
        // Only the record's id is used. Its other fields are reloaded, and date goes to the
        // platform as the issue date.
        emit(RecordInfoResult.Success(load(record.id, date)))
    }.catch { emit(RecordInfoResult.OnError(ErrorText.of(it))) }

    /** The record with one of its RSS items chosen. */
    fun getRecordInfoByRhid(record: BookRecord, rhid: String): Flow<RecordInfoResult> = flow<RecordInfoResult> {
        // The RSS item is fetched before load. A null answer from getRSS leaves rssChild null, and
        // the result is still a Success.
        val item = retrofitDb.recordService().getRSS(record.id, rhid)?.toRssItem(record.url)
        // copy keeps the actions that load computed without the RSS item, so choosing an item
        // never changes them.
        emit(RecordInfoResult.Success(load(record.id, null).copy(rssChild = item)))
    }.catch { emit(RecordInfoResult.OnError(ErrorText.of(it))) }

    /** Loads a record and the patron's state of it. */
    suspend fun load(recordId: String, issueDate: String?): RecordInfo {
        // The four calls run one after another; a throw from any of them stops load and reaches
        // the calling flow's catch.
        val record = dataSource.getRecord(recordId)
        val state = dataSource.getRecordInfo(recordId, issueDate)
        // first() waits for the loan flow's first value and then cancels the flow. A flow that
        // completes without a value makes first throw NoSuchElementException.
        val loan = getLoanByRecordId(recordId).first()
        // Holds are read without offset or limit and searched for this record's id; a match
        // anywhere gives true.
        val onHold = dataSource.getHolds(null, null).any { it.recordId == recordId }
        val format = BookInfoFormat(record.format)
        val bookRecord = BookRecord(
            id = record.id,
            title = record.title,
            author = record.author,
            cover = record.coverUrl,
            format = record.format,
            description = record.description,
            url = record.url,
            isbn = record.isbn,
            isFreeDownload = format.isFree,
            resource = BookResource(record.url.substringAfterLast('/')),
            formats = state.formats,
        )
        // Newspaper is tested before magazine, so a format that reports both becomes DIARY.
        val type = when {
            format.isNewspaper -> RecordType.DIARY
            format.isMagazine -> RecordType.PERIODICAL
            else -> RecordType.OTHER
        }
        // A record already lent is not offered for loan again: canCheckout true with a loan
        // present gives canLoan false.
        val info = RecordInfo(
            record = bookRecord,
            loan = loan,
            isOnHold = onHold,
            canLoan = state.canCheckout && loan == null,
            type = type,
        )
        // Actions are set last because AccessibilityAction.of reads loan, canLoan and isOnHold
        // from the finished info.
        return info.copy(actions = AccessibilityAction.of(info))
    }
}

/**
 * What changes on a record while it is shown: its ratings (with the patron's), the reviews and
 * the patron's recommendations from it. [isbn] goes as the ratings' isbn; [catalogId] is not sent.
 * The record service has no gallery and no experiences of a record, so none are shown.
 */
class GetRecordUpdatableInfoUseCase(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {

    data class RecordUpdatableInfo(
        val rating: RatingDetail,
        val reviews: List<Review>,
        val userRecomendations: List<Recommendation>,
        val experiences: List<String>,
    )

    sealed class RecordUpdatableResult {
        data class Success(val recordUpdatableInfo: RecordUpdatableInfo, val showImages: Boolean) : RecordUpdatableResult()
        data class OnError(val error: ErrorText) : RecordUpdatableResult()
    }

    /**
     * The three reads run in order and build one result. Any failure gives OnError, so a Success
     * never holds partial data.
     */
    operator fun invoke(recordId: String, isbn: String, catalogId: String): Flow<RecordUpdatableResult> = flow<RecordUpdatableResult> {
        val service = retrofitDb.recordService()
        // One patron id serves as the user for both the ratings and the recommendations.
        val userId = preferences.patronId()
        val ratings = service.getRecordRatings(recordId, isbn, userId)
        val reviews = service.getRecordReviews(recordId).map { it.toReview(recordId) }
        val recommendations = service.getUserRecommendations(userId, recordId).map { it.toRecommendation() }
        val info = RecordUpdatableInfo(RatingDetail(ratings.average, ratings.total, ratings.userRate), reviews, recommendations, emptyList())
        emit(RecordUpdatableResult.Success(info, showImages = false))
    }.catch { emit(RecordUpdatableResult.OnError(ErrorText.of(it))) }
}

/**
 * Builds votesUrl from the record and review ids: record 42 and review 7 give
 * /opac/api/v2/records/42/comments/7/vote, which VoteReviewUseCase parses back. voters stays
 * empty.
 */
fun dk.Review.toReview(recordId: String) = Review(
    id = id,
    userId = userId,
    userName = userName,
    comment = comment,
    date = date,
    likes = likes,
    dislikes = dislikes,
    votesUrl = "/opac/api/v2/records/$recordId/comments/$id/vote",
)

/**
 * Arguments are positional, so they follow Recommendation's parameter order.
 */
fun dk.Recommendation.toRecommendation() = Recommendation(id, title, author, coverUrl)

/** Deletes one of the patron's reviews. */
class DeleteReviewUseCase(private val retrofitDb: RetrofitDb) {
    sealed class DeleteReviewResult {
        object Success : DeleteReviewResult()
        data class OnError(val error: ErrorText) : DeleteReviewResult()
    }

    // Success comes only after deleteReview returns; a throw gives OnError instead.
    operator fun invoke(review: Review): Flow<DeleteReviewResult> = flow<DeleteReviewResult> {
        retrofitDb.recordService().deleteReview(review.id)
        emit(DeleteReviewResult.Success)
    }.catch { emit(DeleteReviewResult.OnError(ErrorText.of(it))) }
}

/** Votes a review up or down for the signed-in patron; the record is read from [votesUrl]. */
class VoteReviewUseCase(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {
    sealed class VoteReviewResult {
        object Success : VoteReviewResult()
        data class OnError(val error: ErrorText, val responseException: ResponseException? = null) : VoteReviewResult()
    }

    /**
     * A ResponseException is kept beside the error text so the caller can read the server's
     * response; other errors leave it null.
     */
    operator fun invoke(votesUrl: String, commentId: String, isLike: Boolean): Flow<VoteReviewResult> = flow<VoteReviewResult> {
        // Takes the path segment after the first /records/, so the example path gives 42. Without
        // /records/, substringAfter returns the whole string, and a path starting with / then
        // yields an empty id.
        val recordId = votesUrl.substringAfter("/records/").substringBefore('/')
        // isLike is sent as the text true or false.
        retrofitDb.recordService().voteReview(recordId, commentId, preferences.patronId(), isLike.toString())
        emit(VoteReviewResult.Success)
    }.catch { emit(VoteReviewResult.OnError(ErrorText.of(it), it as? ResponseException)) }
}

/** Follows ([follow] true) or stops following an author for the signed-in patron. */
class FollowAuthorUseCase(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {
    sealed class FollowAuthorResult {
        object Success : FollowAuthorResult()
        data class OnError(val error: ErrorText) : FollowAuthorResult()
    }

    operator fun invoke(author: String, follow: Boolean): Flow<FollowAuthorResult> = flow<FollowAuthorResult> {
        val service = retrofitDb.recordService()
        if (follow) service.postFollowAuthor(preferences.patronId(), author)
        else service.postUnfollowAuthor(preferences.patronId(), author)
        emit(FollowAuthorResult.Success)
    }.catch { emit(FollowAuthorResult.OnError(ErrorText.of(it))) }
}

/** Adds a record to the signed-in patron's favourites ([favorite] true) or takes it out. */
class SetFavoriteResourcedUseCase(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {
    sealed class SetFavoriteResult {
        data class Success(val isFavorite: Boolean) : SetFavoriteResult()
        data class OnError(val error: ErrorText) : SetFavoriteResult()
    }

    operator fun invoke(recordId: String, favorite: Boolean): Flow<SetFavoriteResult> = flow<SetFavoriteResult> {
        val service = retrofitDb.favoriteService()
        // Adding sends the id in a body map under resourceId, while removing passes it as a plain
        // argument.
        if (favorite) service.setFavorite(preferences.patronId(), mapOf("resourceId" to recordId))
        else service.deleteFavorite(preferences.patronId(), recordId)
        // Success echoes the requested state, not a state read back from the server.
        emit(SetFavoriteResult.Success(favorite))
    }.catch { emit(SetFavoriteResult.OnError(ErrorText.of(it))) }
}

/** The address of a record's preview (of an issue date, an RSS item), asked from [from]. */
class GetPreviewUseCase(private val retrofitDb: RetrofitDb) {
    sealed class PreviewResult {
        data class Success(val url: String) : PreviewResult()
        data class OnError(val error: ErrorText, val responseException: ResponseException? = null) : PreviewResult()
    }

    operator fun invoke(recordId: String, issueDate: String?, from: String, rhid: String?): Flow<PreviewResult> = flow<PreviewResult> {
        // A null issue date or rhid is sent as an empty string, so no date and no item give
        // getPreview(id, "", from, ""). Only the answer's url is emitted.
        emit(PreviewResult.Success(retrofitDb.recordService().getPreview(recordId, issueDate.orEmpty(), from, rhid.orEmpty()).url))
    }.catch { emit(PreviewResult.OnError(ErrorText.of(it), it as? ResponseException)) }
}

/** A record's public address, to share it. */
class GetRecordUrlUseCase(private val dataSource: DataSource) {
    sealed class RecordUrlResult {
        data class Success(val url: String) : RecordUrlResult()
        data class OnError(val error: ErrorText, val responseException: ResponseException? = null) : RecordUrlResult()
    }

    operator fun invoke(title: String, recordId: String): Flow<RecordUrlResult> = flow<RecordUrlResult> {
        // Fetches the whole record and emits only its url.
        emit(RecordUrlResult.Success(dataSource.getRecord(recordId).url))
    }.catch { emit(RecordUrlResult.OnError(ErrorText.of(it), it as? ResponseException)) }
}

/**
 * Whether a record without accessibility metadata still shows the section; the record screen
 * only takes it (no member of it is called).
 */
class AllowEmptyAccessibilityMetadata
