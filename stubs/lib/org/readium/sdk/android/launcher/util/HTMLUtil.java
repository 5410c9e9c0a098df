// Stand-in for the Readium SDK launcher (org.readium.sdk.android.launcher, no registry serves it):
// only the members RDMWebViewController calls, written from that caller. Points the relative
// sources of audio, video and source elements at "epub://<package uuid>/<path in the package>".
package org.readium.sdk.android.launcher.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLUtil {

    private static final Pattern MEDIA_SRC =
            Pattern.compile("(<(?:audio|video|source)\\b[^>]*?\\bsrc\\s*=\\s*[\"'])([^\"']*)", Pattern.CASE_INSENSITIVE);

    /**
     * @param html The document's HTML.
     * @param cleanedUrl The document's path relative to the package's base path.
     * @param uuid The package's identifier.
     */
    public static String htmlByReplacingMediaURLsInHTML(String html, String cleanedUrl, String uuid) {
        Matcher m = MEDIA_SRC.matcher(html);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String src = m.group(2);
            if (!src.contains(":")) {
                try {
                    src = "epub://" + uuid + new URI(null, null, "/" + cleanedUrl, null).resolve(src).getPath();
                } catch (URISyntaxException | IllegalArgumentException e) {
                    // not a URL that can be resolved: left as it is
                }
            }
            m.appendReplacement(result, Matcher.quoteReplacement(m.group(1) + src));
        }
        m.appendTail(result);
        return result.toString();
    }
}
