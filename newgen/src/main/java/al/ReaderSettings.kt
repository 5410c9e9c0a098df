/*
 * Holds the reader's layout choices as one immutable value with a default for each.
 * ReaderSettings() means the original font at medium size, normal spacing and margins, white
 * theme, one column, default alignment and the percentage shown. Changing a choice means building
 * a new value.
 */
package al

/** How the reader lays out a book: font, its size, line spacing, margins, theme, columns, alignment, progress shown. */
data class ReaderSettings(
    val fontFamily: FontFamily = FontFamily.ORIGINAL,
    val fontSize: FontSize = FontSize.MEDIUM,
    val lineSpacing: LineSpacing = LineSpacing.NORMAL,
    val margins: Margins = Margins.NORMAL,
    val readerTheme: ReaderTheme = ReaderTheme.WHITE,
    val columnsNumber: ColumnsNumber = ColumnsNumber.SINGLE,
    val textAlignment: TextAlignment = TextAlignment.DEFAULT,
    val showPercentage: Boolean = true,
)

/** The book's own font, or one the patron picks (OpenDyslexic where the library offers it). */
enum class FontFamily { ORIGINAL, SERIF, SANS_SERIF, OPEN_DYSLEXIC }

/** Font sizes from smallest to largest (the size slider's steps). */
enum class FontSize { SMALLEST, SMALL, MEDIUM, LARGE, LARGEST }

/** Line heights from tightest to widest. */
enum class LineSpacing { SMALL, NORMAL, LARGE }

/** Page margins from narrowest to widest. */
enum class Margins { SMALL, NORMAL, LARGE }

/**
 * Reader themes; the default settings use WHITE.
 */
enum class ReaderTheme { WHITE, BLACK, SEPIA, DARK_GRAY }

enum class ColumnsNumber { SINGLE, DOUBLE }

enum class TextAlignment { LEFT, JUSTIFY, DEFAULT }
