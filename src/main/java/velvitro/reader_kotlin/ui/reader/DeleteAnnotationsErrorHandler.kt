package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.FlowCollector

/**
 * Error handler for delete annotations failure
 */
internal class DeleteAnnotationsErrorHandler {

    /**
     * Swallows the failure and emits nothing, so the flow ends quietly.
     */
    suspend operator fun invoke(collector: FlowCollector<Unit>, error: Throwable) {
        // The error is ignored
    }
}
