/*
 * Static helpers; needsEncoding decides whether encodeUrl must run before an address is parsed as
 * a URI.
 */
package mp;

import android.webkit.URLUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import velvitro.reader.base.view.App;

/**
 * Url helpers (checking and percent-encoding addresses before they become a Uri) and the dates
 * shown with reviews.
 */
public final class Utils {

    private Utils() {
    }

    /** True when the address holds characters a URI may not carry as they are (spaces, accents ...). */
    public static boolean needsEncoding(String url) {
        try {
            new URI(url);
            return false;
        } catch (URISyntaxException e) {
            return true;
        }
    }

    /**
     * Percent-encodes each part of the address (path, query, fragment) as a URI needs; the address
     * is returned as it is when it is no URL at all.
     */
    public static String encodeUrl(String url) {
        try {
            URL parsed = new URL(url);
            return new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
                    parsed.getPath(), parsed.getQuery(), parsed.getRef()).toASCIIString();
        } catch (Exception e) {
            // Malformed input, or a part the URI cannot accept, gives back the input unchanged.
            return url;
        }
    }

    /** True for an address of a scheme the platform knows (http, https, file, content ...). */
    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    /** The day of a timestamp (milliseconds) in the app's date format. */
    public static String formatDate(long timestamp) {
        // The pattern and locale come from App's shared DateFormat.
        return App.getDateFormat().format(new Date(timestamp));
    }

    /** The time of day of a timestamp (milliseconds), short, in the device's locale. */
    public static String formatTime(long timestamp) {
        // Uses the device's default locale at the moment of the call.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timestamp));
    }
}
