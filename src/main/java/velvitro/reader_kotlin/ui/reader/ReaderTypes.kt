/*
 * Small types the reader screens share: which reader shows a book, the progress a reader reports,
 * where the highlight popup sits, and a set of annotations marked for deletion whose members all
 * take the object's lock.
 */
package velvitro.reader_kotlin.ui.reader

import annotations.AnnotationUi

/** Which reader shows the book. */
enum class ReaderType { PDF, EPUB, NONE }

/** How far the patron is, as the reader shows it: a percentage, or a page of so many. */
sealed class ReaderProgress {
    data class PercentageProgress(val currentPercentage: Int) : ReaderProgress()
    data class PageProgress(val currentPosition: Int, val totalPage: Int, val percentage: Int) : ReaderProgress()
}

typealias ReaderProgression = ReaderProgress

/** The popup over a selected text or tapped highlight: the highlight (none for a new selection) and its box. */
data class HighlightPopup(
    val annotation: AnnotationUi?,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)

/** The annotations the patron marked for deletion on the contents screen. */
class AnnotationsDeletionRepository {
    /**
     * A linked set keeps the order in which annotations were marked, and marking one twice keeps a
     * single entry.
     */
    private val marked = linkedSetOf<AnnotationUi>()

    /**
     * Returns a copy taken under the lock, so a caller can iterate it while others add or remove.
     */
    val pending: Set<AnnotationUi> @Synchronized get() = marked.toSet()

    @Synchronized
    fun add(annotation: AnnotationUi) {
        marked += annotation
    }

    @Synchronized
    fun remove(annotation: AnnotationUi) {
        marked -= annotation
    }

    /**
     * Takes the lock through pending and returns the marked annotations as a list in marking
     * order.
     */
    fun get(): List<AnnotationUi> = pending.toList()

    @Synchronized
    fun clear() = marked.clear()
}
