/*
 * Converts field by field between the stored Locations model and Readium's Locator, and builds
 * AnnotationUi rows from stored annotations. toLocations and toLocator are inverse mappings, and
 * the top-level helpers and extensions all route through them. map builds a row from the
 * annotation alone; toUi then puts in the place's text when both a locator and a text exist.
 */
package annotations

import loan.LoanRecord
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import reading.Annotation
import reading.LocationText
import reading.Locations
import reading.Progression

/** Turns reader places and annotations from the stored form into the shown one and back. */
object AnnotationMapper {

    /** The annotation as shown; [idLink] is the chapter it was found in, when known. */
    fun map(annotation: Annotation, idLink: String?, loanRecord: LoanRecord?): AnnotationUi {
        // With no stored locators there is no locator, so the row's title can only come from
        // idLink.
        val locator = annotation.annotationLocators?.let(::toLocator)
        // The page string also becomes position when it parses as a whole number ("12" gives 12,
        // "xii" gives null). An empty quoted text becomes null, and the annotation's percentage
        // fills both progression and offsetY.
        return AnnotationUi(
            id = annotation.id,
            locator = locator,
            title = idLink ?: locator?.title,
            before = annotation.before ?: "",
            page = annotation.pageNumberIn,
            position = annotation.pageNumberIn?.toIntOrNull(),
            progression = annotation.percentage,
            offsetY = annotation.percentage,
            text = annotation.quotedText.ifEmpty { null },
            color = annotation.stringColorLight,
            isBookmark = annotation.isBookmark,
        )
    }

    /** The annotation as shown, with the text of the place it was made at. */
    fun toUi(annotation: Annotation, text: Locator.Text?, loan: LoanRecord?): AnnotationUi {
        val ui = map(annotation, idLink = null, loanRecord = loan)
        val locator = ui.locator
        // Only the text is replaced, on a copy of the locator. Without a locator or a text, the
        // row keeps what map gave it.
        if (locator != null && text != null) ui.locator = locator.copy(text = text)
        return ui
    }

    fun toLocations(locator: Locator): Locations = Locations(
        href = locator.href,
        type = locator.type,
        title = locator.title,
        progression = Progression(
            locator.locations.progression,
            locator.locations.totalProgression,
            locator.locations.position,
        ),
        fragments = locator.locations.fragments,
        text = LocationText(locator.text.before, locator.text.highlight, locator.text.after),
    )

    /** Where an annotation is, with its text, to be stored with it. */
    fun toAnnotationLocators(locator: Locator): Locations = toLocations(locator)

    /**
     * A missing progression or text becomes nulls inside fresh Locator objects, so the result
     * always has a locations part and a text part.
     */
    fun toLocator(locations: Locations): Locator = Locator(
        href = locations.href,
        type = locations.type,
        title = locations.title,
        locations = Locator.Locations(
            fragments = locations.fragments,
            progression = locations.progression?.progression,
            position = locations.progression?.position,
            totalProgression = locations.progression?.totalProgression,
        ),
        text = Locator.Text(locations.text?.before, locations.text?.highlight, locations.text?.after),
    )

    /**
     * Links without a title are listed by their href.
     */
    fun toChapter(link: Link, isSubChapter: Boolean) = Chapter(link.title ?: link.href, isSubChapter, link)
}

fun fromLocator(locator: Locator): Locations = AnnotationMapper.toLocations(locator)

fun Locator.toLocatorModel(): Locations = AnnotationMapper.toLocations(this)

fun Locations.toLocator(): Locator = AnnotationMapper.toLocator(this)
