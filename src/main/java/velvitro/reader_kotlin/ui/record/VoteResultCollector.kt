package velvitro.reader_kotlin.ui.record

import bl.VoteResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Handles updated reviews flow emissions
 */
class VoteResultCollector(private val model: RecordDetailViewModel) : FlowCollector<VoteResult> {
    override suspend fun emit(value: VoteResult) {
        model._isLoadingUpdatableInfo.value = false
        val reviews = model.recordDetailState.value.reviews.toMutableList()
        // Replaces only the review whose id matches the vote; indexOfFirst gives -1 if none
        // matches, and then nothing is replaced.
        val index = reviews.indexOfFirst { it.id == value.reviewId }
        if (index == -1) return
        reviews[index] = ReviewMapper.map(value, model.getLocalUserId())

        // Writes back a new list so the state copy differs from the old one.
        model._recordDetailState.update { currentState ->
            currentState.copy(reviews = reviews)
        }
    }
}
