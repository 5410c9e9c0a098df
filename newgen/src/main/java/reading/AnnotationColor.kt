/*
 * Name lookup ignores case, and a null or unknown name gives YELLOW; for example, "blue" gives
 * BLUE.
 */
package reading

/** The colour of a highlight. */
enum class AnnotationColor {
    YELLOW, BLUE, GREEN;

    companion object {
        /** The colour a stored name stands for; yellow when none matches. */
        fun fromName(name: String?): AnnotationColor = values().firstOrNull { it.name.equals(name, true) } ?: YELLOW
    }
}
