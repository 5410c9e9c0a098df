/*
 * Extracts the src address of an iframe from HTML.
 */
package htmlutils

/** Helpers for HTML snippets a record carries. */
object HtmlUtils {
    /**
     * Case-insensitive; takes the first iframe's src, quoted with either quote mark.
     */
    private val iframeSrc = Regex("""<iframe[^>]*\ssrc\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE)

    /** The address an `<iframe>` snippet embeds; the snippet itself when it has none. */
    fun extractIframeUrl(html: String): String = iframeSrc.find(html)?.groupValues?.get(1) ?: html
}
