package sorting;

/**
 * The order of the bookshelf; the value is what the preferences keep.
 */
public enum SortPreference {
    SP_READ(0);

    private final int value;

    SortPreference(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
