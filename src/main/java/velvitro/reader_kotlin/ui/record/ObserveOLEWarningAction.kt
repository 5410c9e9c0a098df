/*
 * Suspends while collecting the record view model's `showOLEWarning` flow into
 * `OLEWarningCollector`.
 */
package velvitro.reader_kotlin.ui.record

internal suspend fun observeOLEWarningAction(fragment: RecordDetailFragment) {
    recordViewModelOf(fragment).showOLEWarning
        .collect(OLEWarningCollector(fragment))
}
