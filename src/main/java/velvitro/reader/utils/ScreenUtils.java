package velvitro.reader.utils;

/**
 * Helpers of the Java screens.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True for a text that holds something other than blanks. */
    public static boolean isValid(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
