package velvitro.reader_kotlin.ui.main

import kotlinx.coroutines.flow.FlowCollector

// Swallows any failure raised while sending pending statistics.
internal class SendPendingStatisticsErrorHandler {
    /**
     * Returns Unit for any cause, so the failure ends the flow without rethrowing or emitting.
     */
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER") value: FlowCollector<Unit>,
        @Suppress("UNUSED_PARAMETER") cause: Throwable
    ) = Unit
}
