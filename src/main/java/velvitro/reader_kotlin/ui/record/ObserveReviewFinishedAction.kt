/*
 * Suspends while collecting `addReviewFinished` from the add-review view model into
 * `ReviewCreatedCollector`.
 */
package velvitro.reader_kotlin.ui.record

internal suspend fun observeReviewFinishedAction(fragment: RecordDetailFragment) {
    addReviewViewModelOf(fragment).addReviewFinished
        .collect(ReviewCreatedCollector(fragment))
}
