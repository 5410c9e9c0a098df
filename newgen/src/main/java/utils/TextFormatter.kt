package utils

import androidx.core.text.HtmlCompat

/** Text shaping for the record screen. */
object TextFormatter {
    /** A summary as plain text: its HTML markup removed, trimmed; "" for none. */
    fun toSummary(summary: String?): String =
        if (summary.isNullOrEmpty()) "" else HtmlCompat.fromHtml(summary, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
}
