package mp

import java.util.Locale

/** The text with its first letter in upper case, in the current locale ("enero 2024" → "Enero 2024"). */
fun String.toTitleText(): String = replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
