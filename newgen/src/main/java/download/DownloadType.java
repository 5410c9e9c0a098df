/*
 * Each constant carries a fixed int, 0, 1 or 2, set in the constructor rather than taken from its
 * ordinal.
 */
package download;

/**
 * When loans are downloaded to the device: always, after asking, or never. The value is what the
 * preferences keep.
 */
public enum DownloadType {
    ALWAYS(0),
    ASK(1),
    NEVER(2);

    private final int value;

    DownloadType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
