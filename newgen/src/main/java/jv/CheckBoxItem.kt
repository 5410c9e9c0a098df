package jv

/**
 * One row of a CheckBoxItemView: its text, where each {...} part becomes a link to url labelled
 * linkText (the text stays as it is without a url).
 */
data class CheckBoxItem(
    val text: String,
    val url: String? = null,
    val linkText: String? = null
)
