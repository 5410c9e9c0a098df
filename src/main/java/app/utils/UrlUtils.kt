/*
 * Parses the raw query of a Uri into an ordered map by splitting on '&' and then on the first '='.
 * Decoding comes after splitting, so an encoded '&' or '=' stays inside its key or value.
 */
package app.utils

import android.net.Uri
import java.net.URLDecoder

object UrlUtils {

    /**
     * The query parameters of [uri], decoded, in their order; a key given twice keeps its last
     * value, a key without '=' maps to "".
     */
    fun splitQuery(uri: Uri): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        // encodedQuery keeps the escapes, so the split below sees only real separators; a Uri
        // without a query gives an empty map.
        val query = uri.encodedQuery ?: return map
        for (pair in query.split('&')) {
            // Skips the empty pieces that "&&" or a trailing '&' leave.
            if (pair.isEmpty()) continue
            val index = pair.indexOf('=')
            val key = if (index < 0) pair else pair.substring(0, index)
            val value = if (index < 0) "" else pair.substring(index + 1)
            // URLDecoder turns '+' into a space, so "q=a+b" gives "a b"; a malformed escape such
            // as "%zz" throws IllegalArgumentException.
            map[URLDecoder.decode(key, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
        }
        return map
    }
}
