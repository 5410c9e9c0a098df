/*
 * Collects the view model's followAuthorChanged flow, passing each value to a FollowAuthorEmitter
 * for the fragment.
 */
package velvitro.reader_kotlin.ui.record

internal class FollowAuthorCollector(private val fragment: RecordDetailFragment) {
    suspend fun collect() {
        fragment.viewModel.followAuthorChanged.collect(
            FollowAuthorEmitter(fragment)
        )
    }
}
