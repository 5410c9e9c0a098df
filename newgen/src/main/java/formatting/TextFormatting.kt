/*
 * Bold spans for shown text; each helper builds a new spannable and leaves the source string
 * untouched.
 */
package formatting

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.TextView

/** The text in bold, as figures and goals are shown. */
val String.toStyle: CharSequence
    get() = SpannableString(this).apply { setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

/** Bolds the first occurrence of the given text inside the view's current text. */
fun TextView.highLightTextView(highlight: CharSequence) {
    val current = text ?: return
    val start = current.indexOf(highlight.toString())
    // A missing or empty highlight leaves the text as it is.
    if (start < 0 || highlight.isEmpty()) return
    // Copying the current text keeps its existing spans and adds bold over the match only.
    text = SpannableString(current).apply {
        setSpan(StyleSpan(Typeface.BOLD), start, start + highlight.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/** Shows "first<separator>second", keeping the styles each part carries. */
fun TextView.stringAnnotatedWith(first: CharSequence, second: CharSequence, separator: String) {
    // A span in either part keeps its range, and the second part's spans shift past the separator.
    text = SpannableStringBuilder(first).append(separator).append(second)
}
