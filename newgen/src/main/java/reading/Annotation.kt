/*
 * Holds one annotation as the reader keeps it, with the stored fields read through shorter
 * getters. id, text and note give back the stored id, highlighted text and quoted text, and the
 * place-based getters read through annotationLocators. All of them are null when the annotation
 * has no locators.
 */
package reading

/**
 * A highlight, note or bookmark of the patron in a book, as the reader keeps it: which record,
 * the highlighted text and the note (`quotedText`), its colour, where it is (`annotationLocators`)
 * and the page or percentage it was made at.
 */
data class Annotation(
    val _id: String,
    val idAnnotation: String,
    val idRecord: String,
    val isBookmark: Boolean,
    val quotedText: String,
    val isNotInPersonalBookmark: Boolean,
    val highlightedText: String? = null,
    val pageNumberIn: String?,
    val stringColorLight: AnnotationColor?,
    val isModified: Boolean,
    val creationDateGMT: Long,
    val percentage: Double,
    val isRealBookMark: Boolean,
    val annotationLocators: Locations?,
    val idAnnotationStr: String,
) {
    val id: String get() = _id
    /** The highlighted text. */
    val text: String? get() = highlightedText
    /**
     * The note lives in quotedText, which toRecord sends as the platform's note.
     */
    val note: String get() = quotedText
    val location: Locations? get() = annotationLocators
    val href: String? get() = annotationLocators?.href
    /**
     * The text just before the place, taken from the locator's surrounding text.
     */
    val before: String? get() = annotationLocators?.text?.before
    /** The EPUB fragment (CFI) of the place, when it has one. */
    val cfi: String? get() = annotationLocators?.fragments?.firstOrNull()
    /**
     * Null when the annotation has no href.
     */
    val reference: Reference? get() = href?.let(::Reference)

    data class Reference(val value: String)
}
