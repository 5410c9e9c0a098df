/*
 * Collects the view model's favoriteChanged flow, passing each value to a ReviewToastCollector for
 * the fragment.
 */
package velvitro.reader_kotlin.ui.record

internal class FavoriteChangedCollector(private val fragment: RecordDetailFragment) {
    suspend fun collect() {
        fragment.viewModel.favoriteChanged.collect(
            ReviewToastCollector(fragment)
        )
    }
}
