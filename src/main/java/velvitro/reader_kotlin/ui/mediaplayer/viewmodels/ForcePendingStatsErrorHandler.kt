/*
 * Swallows a flow error: it takes the collector and the throwable and emits nothing.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class ForcePendingStatsErrorHandler {

    suspend operator fun invoke(any: FlowCollector<in Unit>, flowCollector: Throwable) {
    }
}
