/*
 * Builds the Readium decoration that draws a stored annotation as a highlight, using the reader
 * fragment's annotation mark style.
 */
package mappers

import android.content.Context
import androidx.core.content.ContextCompat
import annotations.AnnotationUi
import es.velvitro.odiloapp.R
import org.readium.r2.navigator.Decoration
import reading.AnnotationColor
import velvitro.reader_kotlin.ui.reader.fragments.ReaderFragment

/** The highlight the reader draws for an annotation (which must have its place): its colour as tint and extra. */
fun toDecoration(annotation: AnnotationUi, context: Context): Decoration {
    // A missing colour falls back to yellow. The chosen colour is also put in extras under the key
    // color.
    val color = annotation.color ?: AnnotationColor.YELLOW
    val tint = ContextCompat.getColor(
        context,
        when (color) {
            AnnotationColor.YELLOW -> R.color.highlight_yellow
            AnnotationColor.BLUE -> R.color.highlight_blue
            AnnotationColor.GREEN -> R.color.highlight_green
        }
    )
    // requireNotNull throws IllegalArgumentException when the locator is null, so only placed
    // annotations may be passed.
    return Decoration(
        id = annotation.id,
        locator = requireNotNull(annotation.locator),
        style = ReaderFragment.DecorationStyleAnnotationMark(tint),
        extras = mapOf("color" to color),
    )
}
