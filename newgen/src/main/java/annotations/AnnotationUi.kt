package annotations

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import reading.AnnotationColor

/**
 * A highlight, note or bookmark as the reader shows it: where it is (`locator`, filled in once the
 * place is found in the book), the chapter title, the page, how far into the book (percentage) and
 * the note (`text`).
 */
data class AnnotationUi(
    val id: String,
    var locator: Locator?,
    var title: String?,
    var before: String = "",
    val page: String? = null,
    val position: Int? = null,
    val progression: Double = 0.0,
    /** How far into a PDF the annotation is, as a percentage of its positions. */
    val offsetY: Double = 0.0,
    val text: String? = null,
    val color: AnnotationColor? = null,
    val isBookmark: Boolean = false,
    val isSelected: Boolean = false,
)

/** An entry of the contents: its title, whether it is a sub-entry, and where it leads. */
data class Chapter(val title: String, val isSubChapter: Boolean, val link: Link)
