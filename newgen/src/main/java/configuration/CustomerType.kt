/*
 * Maps server customer names to an enum, and toString gives back the server's spelling.
 */
package configuration

/** The kind of customer a library is; `toString()` gives the server's name of it. */
enum class CustomerType(private val value: String) {
    DEFAULT("Default"), LIBRARY("Library"), CORPORATE("Corporate"), SCHOOL("School"), ACADEMIC("Academic");

    override fun toString() = value

    /**
     * For example, fromKey("school") matches SCHOOL by its value, fromKey("CORPORATE") matches by
     * the constant name, and fromKey(null) matches nothing, so it gives DEFAULT.
     */
    companion object {
        /** The type of a server name or key (case ignored); an unknown or missing one is DEFAULT. */
        fun fromKey(key: String?): CustomerType =
            values().firstOrNull { it.value.equals(key, true) || it.name.equals(key, true) } ?: DEFAULT

        /**
         * Same lookup as fromKey, so "LIBRARY" and "library" both give LIBRARY.
         */
        fun fromValue(value: String?): CustomerType = fromKey(value)
    }
}

/**
 * Two more names for the same enum within this package.
 */
typealias ClientType = CustomerType
typealias AppType = CustomerType
