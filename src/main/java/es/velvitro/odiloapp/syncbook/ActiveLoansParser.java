/*
 * Walks the XML answer once with a pull parser, tracking whether it is inside a loan element. Each
 * non-blank url inside a loan becomes a BookUrl, in document order, and a url outside any loan is
 * ignored.
 */
package es.velvitro.odiloapp.syncbook;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the active loans answer of the library server:
 * <pre>
 * &lt;loans&gt;
 *     &lt;loan&gt;&lt;url&gt;download URL (.acsm, or an audiobook resource with TIPO_AUDIO)&lt;/url&gt;&lt;/loan&gt;
 *     ...
 * &lt;/loans&gt;
 * </pre>
 * A loan without a url (nothing to download) is left out.
 */
public class ActiveLoansParser {

    private static final String LOAN = "loan";
    private static final String URL = "url";

    private String xml;

    public ActiveLoansParser(String xml) {
        this.xml = xml;
    }

    public List<BookUrl> getLentBooksUrl() throws Exception {
        List<BookUrl> result = new ArrayList<>();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        boolean inLoan = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (LOAN.equals(parser.getName())) {
                    inLoan = true;
                } else if (inLoan && URL.equals(parser.getName())) {
                    // nextText() reads the element's text and leaves the parser on its end tag.
                    // Trimming means a url made only of spaces counts as missing.
                    String url = parser.nextText().trim();
                    if (url.length() > 0) {
                        result.add(new BookUrl(url));
                    }
                }
            } else if (event == XmlPullParser.END_TAG && LOAN.equals(parser.getName())) {
                // Closing a loan resets the flag, so a url element between two loans is not taken.
                inLoan = false;
            }
        }

        return result;
    }
}
