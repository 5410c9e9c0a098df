/*
 * A single String extension that maps each character on its own, so length and order stay as they
 * were.
 */
package zu

import java.text.DecimalFormatSymbols
import java.util.Locale

/** The ASCII digits of the text written with the current locale's digits (e.g. Arabic-Indic ones). */
fun String.toDisplayDigits(): String {
    val zero = DecimalFormatSymbols.getInstance(Locale.getDefault()).zeroDigit
    // Digit d becomes zero + d, so a locale whose zero digit is '0' leaves the text unchanged.
    return map { if (it in '0'..'9') zero + (it - '0') else it }.joinToString("")
}
