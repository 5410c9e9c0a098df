/*
 * Collector that discards every Unit value, so a flow can be collected without handling its
 * emissions.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal object NoOpCollector : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        // Emitted values are ignored
    }
}
