/*
 * Makes up to two server calls in order, rating then review, inside a cold flow that does nothing
 * until collected. If the rating call throws, the review is not sent and nothing is emitted.
 */
package usecases

import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import network.RetrofitDb

/**
 * Posts the signed-in patron's rating of a record (when one is set, 0 meaning none) and then the
 * review text (when not empty), through RetrofitDb's record service; [callnumber] goes as the
 * rating's isbn. Emits once both are stored.
 */
class AddRatingAndReviewUseCase(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {
    operator fun invoke(id: String, rating: Int, callnumber: String, review: String): Flow<Unit> = flow {
        val service = retrofitDb.recordService()
        val userId = preferences.patronId()
        // Example: rating 0 with a non-empty review posts only the review.
        if (rating != 0) service.postRate(id, userId, rating, callnumber)
        if (review.isNotEmpty()) service.postReview(id, userId, review)
        emit(Unit)
    }
}
