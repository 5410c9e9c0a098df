package com.quanerel.audioengine.mobile.util;

import java.util.List;

/**
 * ContentUtils
 * <p>
 * Utility class containing utility functions for content
 */
public class ContentUtils {
    private static final String TAG = "ContentUtils";

    /**
     * Returns a string of comma delimited list items
     *
     * @param list of String objects to append to a comma delimited string
     * @return String containing a comma separated string list of whatever
     * was passed in as the list
     */
    public static String concatAttributeList(List<String> list) {
        // A ", " is put in front of every element and the first two characters are cut off at the
        // end. For ["a","b"] the result is "a, b". An empty list gives "" and a null list throws.
        StringBuffer string = new StringBuffer();
        for (String element : list)
            string.append(", " + element);

        return (string.length() > 0 ? string.substring(2) : string.toString());
    }

    /**
     * Returns the time format in the form of  HH:mm:ss when given the
     * length in milliseconds
     *
     * @param tLengthMilliseconds A long value containing the length in milliseconds
     *                            (ie: from MediaPlayer getLength())
     * @return A String containing the length of an audio track in the format of
     * 00:00:00 for hours, minutes, and seconds; hours are left out when zero
     */
    public static String getTimeString(long tLengthMilliseconds) {
        StringBuffer buf = new StringBuffer();
        // Hours are not wrapped at 24. 3,725,000 ms gives 1 h, 2 min, 5 s, shown as "01:02:05";
        // 65,000 ms gives "01:05".
        int hours = (int) ((tLengthMilliseconds) / (60 * 60 * 1000));
        int minutes = (int) ((tLengthMilliseconds % (60 * 60 * 1000)) / (60 * 1000));
        // Leftover milliseconds are dropped, not rounded. Negative input gives negative fields.
        int seconds = (int) (((tLengthMilliseconds % (60 * 60 * 1000)) % (60 * 1000)) / 1000);
        if (hours != 0) buf.append(String.format("%02d", hours)).append(":");
        buf.append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));
        return buf.toString();
    }

}
