/*
 * Collects a Boolean flow and stores its inverse as the record detail state's content visibility
 * flag.
 */
package velvitro.reader_kotlin.ui.record

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Handles loading state changes
 */
class ContentVisibilityCollector(private val model: RecordDetailViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Emitting true hides the content and emitting false shows it.
        model._recordDetailState.update { currentState ->
            currentState.copy(isContentVisible = !value)
        }
    }
}
