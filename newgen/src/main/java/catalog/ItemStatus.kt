/*
 * Maps status strings to the three states of a copy.
 */
package catalog

/** The state of a physical copy: on the shelf, lent, or held for a patron. */
enum class ItemStatus {
    AVAILABLE, ON_LOAN, HOLD;

    companion object {
        /**
         * Matches the name regardless of case, e.g. "on_loan" gives ON_LOAN; null or unknown
         * values give AVAILABLE.
         */
        fun fromValue(value: String?): ItemStatus = values().firstOrNull { it.name.equals(value, true) } ?: AVAILABLE
    }
}
