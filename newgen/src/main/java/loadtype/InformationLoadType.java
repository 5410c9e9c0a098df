/*
 * Gives each information page a fixed int code, so the page can travel in an intent as a number
 * and be turned back into its constant. The codes run from 1 to 5 and are unique, which fromCode
 * relies on. getCode and fromCode undo each other for those five codes.
 */
package loadtype;

/**
 * The information page InformationActivity opens: a fixed page of the library, or OTHER for a page
 * whose title and url the caller hands over.
 */
public enum InformationLoadType {
    PRIVACY(1),
    TERMS(2),
    OTHER(3),
    ACCESSIBILITY(4),
    ACCESSIBILITY_CERTIFICATE(5);

    private final int code;

    InformationLoadType(int code) {
        this.code = code;
    }

    /** The code that travels in the intent instead of the constant. */
    public int getCode() {
        return code;
    }

    /** The type of a code read back from an intent, or null for an unknown code. */
    public static InformationLoadType fromCode(int code) {
        // Scans the five constants in order. For example, 3 gives OTHER, while 0 or 6 matches
        // nothing and gives null, which callers must handle.
        for (InformationLoadType type : values()) {
            if (type.code == code) return type;
        }
        return null;
    }
}
