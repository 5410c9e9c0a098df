/*
 * Once a deletion completes, removes the given item from the caller's mutable list and stores that
 * same list object as annotations2 in the reader state.
 */
package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import uimodel.AnnotationUi

class RemoveItemCollector(
    private val annotations: MutableList<AnnotationUi>,
    private val annotation: AnnotationUi,
    private val viewModel: ReaderViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        annotations.remove(annotation)
        viewModel._readerState.update { it.copy(annotations2 = annotations) }
    }
}
