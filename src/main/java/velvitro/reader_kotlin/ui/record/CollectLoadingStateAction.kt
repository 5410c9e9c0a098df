/*
 * Suspends while collecting the record view model's `isLoading` flow, handing each value to
 * `LoadingStateCollector`.
 */
package velvitro.reader_kotlin.ui.record

internal suspend fun collectLoadingState(
    fragment: RecordDetailFragment,
) {
    recordViewModelOf(fragment).isLoading
        .collect(LoadingStateCollector(fragment))
}
