// Stand-in for the online dictionary web service the reader's Define look-up calls
// (GET /dictionary/{word}?key=...): answers the entry_list XML MerriamWebsterOnlineGlossary reads, from
// the word list stubs/host/data/dictionary.txt; an unknown word gives an empty entry_list.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class OnlineDictionary {

    static final String PATH = "/dictionary/";

    /** Lines: word, part of speech, pronunciation, senses separated by |. */
    private final List<String[]> words;

    OnlineDictionary(StubServer server) throws IOException {
        words = server.dataLines("dictionary.txt");
    }

    void handle(HttpExchange ex, String path) throws IOException {
        String key = StubServer.params(ex.getRequestURI().getRawQuery()).get("key");
        if (key == null || key.isEmpty()) {
            StubServer.send(ex, 403, "text/plain", "Invalid API key");
            return;
        }
        String word = path.substring(PATH.length()).toLowerCase();
        List<String[]> entries = new ArrayList<>();
        for (String[] w : words) {
            if (w[0].equals(word)) {
                entries.add(w);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<entry_list version=\"1.0\">\n");
        for (int i = 0; i < entries.size(); i++) {
            String[] e = entries.get(i);
            String id = entries.size() > 1 ? e[0] + "[" + (i + 1) + "]" : e[0];
            xml.append("<entry id=\"").append(StubServer.xml(id)).append("\"><hw>").append(StubServer.xml(e[0]))
                    .append("</hw><pr>").append(StubServer.xml(e[2])).append("</pr><fl>").append(StubServer.xml(e[1]))
                    .append("</fl><def>");
            for (String sense : e[3].split("\\|")) {
                xml.append("<dt>:").append(StubServer.xml(sense)).append("</dt>");
            }
            xml.append("</def></entry>\n");
        }
        StubServer.send(ex, 200, "text/xml", xml.append("</entry_list>\n").toString());
    }
}
