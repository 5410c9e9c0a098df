/*
 * After an annotation update is emitted, finds the annotations2 entry whose id equals annotationId
 * and replaces it with a deselected copy carrying the new note and, if given, the new color; the
 * emitted value itself is not read.
 */
package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import reading.Annotation
import reading.AnnotationColor

class HighlightUpdater(
    private val viewModel: ReaderViewModel,
    private val color: AnnotationColor?,
    private val note: String?,
    private val annotationId: String?
) : FlowCollector<Annotation> {
    override suspend fun emit(value: Annotation) {
        val updatedList = viewModel._readerState.value.annotations2.toMutableList()
        val index = updatedList.indexOfFirst { it.id == annotationId }
        // An id that matches no entry leaves the state unchanged.
        if (index == -1) return
        // The note is always overwritten, so a null note clears the old one, while a null color
        // keeps the old color.
        updatedList[index] = updatedList[index].copy(
            color = color ?: updatedList[index].color,
            isSelected = false,
            note = note
        )
        viewModel._readerState.update { it.copy(annotations2 = updatedList) }

    }
}
