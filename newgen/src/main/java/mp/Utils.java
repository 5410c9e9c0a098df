package mp;

import android.webkit.URLUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Url helpers: checking and percent-encoding addresses before they become a Uri.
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
            return url;
        }
    }

    /** True for an address of a scheme the platform knows (http, https, file, content ...). */
    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }
}
