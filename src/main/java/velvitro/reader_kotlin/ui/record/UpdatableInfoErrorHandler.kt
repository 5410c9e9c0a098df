/*
 * Logs a failure from the updatable-info flow and clears its loading flag; the collector argument
 * is not used.
 */
package velvitro.reader_kotlin.ui.record

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber
import uo.UpdatableInfo

class UpdatableInfoErrorHandler(private val model: RecordDetailViewModel) {
    suspend operator fun invoke(
        collector: FlowCollector<UpdatableInfo>,
        error: Throwable
    ) {
        Timber.e(error)
        model._isLoadingUpdatableInfo.value = false
    }
}
