// Stand-in for the native reader engine (librmsdkjni): one open document and the engine's object handles.
// It reads the book file the code hands it: an EPUB's package (Dublin Core metadata, spine, NCX or nav table of
// contents) and the text of its spine items; a PDF's pages, the text of their (simple) content streams and its
// /Title and /Author. The text is laid out plainly in fixed-width cells, one screen after another, from the
// viewport, margins, font size and line spacing the code sets (a standard PDF keeps one screen per page).
// Locations are positions in that text (part = spine item or PDF page, and a character offset), written as the
// bookmark "<part>#point(<offset>)", so they survive a new layout and a reopen. A book with an ADEPT licence
// (META-INF/rights.xml, or a PDF /Encrypt dictionary) is refused: this device holds no licence.
package stubs.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.peldevo.reader.jni.RMLinkInfo;
import com.peldevo.reader.jni.RMSearchFlags;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Book {

    // ---- the engine's handles: documents, locations, ranges, range infos, TOC items, content iterators ----

    private static final Map<Long, Object> handles = new HashMap<Long, Object>();
    private static long nextHandle = 1;

    static synchronized long handle(Object o) {
        handles.put(nextHandle, o);
        return nextHandle++;
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> T held(long handle) {
        return (T) handles.get(handle);
    }

    static synchronized void release(long handle) {
        handles.remove(handle);
    }

    // ---- what a book is made of ----

    /** A place in the book: a part and a character offset in its text. */
    static class Pos implements Comparable<Pos> {
        final Book book;
        final int part;
        int offset;

        Pos(Book book, int part, int offset) {
            this.book = book;
            this.part = part;
            this.offset = offset;
        }

        public int compareTo(Pos o) {
            return part != o.part ? Integer.signum(part - o.part) : Integer.signum(offset - o.offset);
        }
    }

    static class Range {
        final Pos start, end;

        Range(Pos start, Pos end) {
            this.start = start;
            this.end = end;
        }
    }

    static class Toc {
        final String title, location;
        final List<Toc> children = new ArrayList<Toc>();

        Toc(String title, String location) {
            this.title = title;
            this.location = location;
        }
    }

    /** A spine item or a PDF page: its text, the offsets of its ids, its links (start, end, href). */
    static class Part {
        final String name;
        String text = "";
        final Map<String, Integer> anchors = new HashMap<String, Integer>();
        final List<Object[]> links = new ArrayList<Object[]>();

        Part(String name) {
            this.name = name;
        }
    }

    static class Line {
        final int start, end;
        final float x, y;

        Line(int start, int end, float x, float y) {
            this.start = start;
            this.end = end;
            this.x = x;
            this.y = y;
        }
    }

    static class Screen {
        final int part, start;
        int end;
        final List<Line> lines = new ArrayList<Line>();

        Screen(int part, int start) {
            this.part = part;
            this.start = start;
        }
    }

    private static final String DC = "http://purl.org/dc/elements/1.1/";
    /** Book info in the order RMBook.getMetadata reads it. */
    private static final String[] BOOK_INFO = { "title", "creator", "publisher", "format", "language", "description", "identifier" };
    private static final List<String> BLOCKS = Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "br",
            "blockquote", "tr", "pre", "dt", "dd", "section");
    private static final Pattern THEME = Pattern.compile("(white|black|sepia)(default|courier|minion|myriad)(100|150|200)");

    final File file;
    final boolean pdf;
    String[] info;
    final List<Part> parts = new ArrayList<Part>();
    Toc toc;
    int direction;
    float pageWidth = 612, pageHeight = 792;

    // what the renderer was told
    float viewWidth = 600, viewHeight = 800, fontSize = 12;
    float[] margins = { 0, 0, 0, 0 };
    int pagingMode;
    String theme = "whitedefault100";
    float[] navigation = { 1, 0, 0, 1, 0, 0 };

    // the layout made from it
    private List<Screen> screens;
    private float cell, lineHeight, textSize;
    /** Where the reader is: the start of the screen on view. */
    Pos at;

    Book(File file, String mimeType) {
        this.file = file;
        this.pdf = "application/pdf".equals(mimeType);
    }

    static class NoLicence extends Exception {
    }

    void load() throws Exception {
        if (pdf) {
            loadPdf();
        } else {
            loadEpub();
        }
        at = new Pos(this, 0, 0);
    }

    // ---- EPUB ----

    private static Document parse(ZipFile zip, String name) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(name)));
    }

    private static List<Element> elements(Node parent, String localName) {
        List<Element> found = new ArrayList<Element>();
        NodeList all = parent instanceof Document ? ((Document) parent).getElementsByTagNameNS("*", localName)
                : ((Element) parent).getElementsByTagNameNS("*", localName);
        for (int i = 0; i < all.getLength(); i++) {
            found.add((Element) all.item(i));
        }
        return found;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> found = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private void loadEpub() throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            if (zip.getEntry("META-INF/rights.xml") != null) {
                throw new NoLicence();
            }
            String opf = elements(parse(zip, "META-INF/container.xml"), "rootfile").get(0).getAttribute("full-path");
            Document pkg = parse(zip, opf);
            info = new String[BOOK_INFO.length];
            for (int i = 0; i < info.length; i++) {
                NodeList found = pkg.getElementsByTagNameNS(DC, BOOK_INFO[i]);
                info[i] = found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
            }
            Map<String, String> manifest = new HashMap<String, String>();
            String ncx = null, nav = null;
            for (Element item : elements(pkg, "item")) {
                String href = URI.create("file:///" + opf).resolve(item.getAttribute("href")).getPath().substring(1);
                manifest.put(item.getAttribute("id"), href);
                if ("application/x-dtbncx+xml".equals(item.getAttribute("media-type"))) {
                    ncx = href;
                } else if (item.getAttribute("properties").contains("nav")) {
                    nav = href;
                }
            }
            Element spine = elements(pkg, "spine").get(0);
            direction = "rtl".equals(spine.getAttribute("page-progression-direction")) ? 2
                    : "ltr".equals(spine.getAttribute("page-progression-direction")) ? 1 : 0;
            for (Element ref : elements(spine, "itemref")) {
                Part part = new Part(manifest.get(ref.getAttribute("idref")));
                Document xhtml = parse(zip, part.name);
                List<Element> body = elements(xhtml, "body");
                StringBuilder text = new StringBuilder();
                walk(body.isEmpty() ? xhtml.getDocumentElement() : body.get(0), part, text);
                part.text = text.toString().trim();
                parts.add(part);
            }
            toc = new Toc(null, null);
            if (ncx != null) {
                for (Element map : elements(parse(zip, ncx), "navMap")) {
                    addNcx(map, toc, ncx);
                }
            } else if (nav != null) {
                for (Element n : elements(parse(zip, nav), "nav")) {
                    if ("toc".equals(n.getAttributeNS("http://www.idpf.org/2007/ops", "type"))) {
                        for (Element ol : children(n, "ol")) {
                            addNav(ol, toc, nav);
                        }
                    }
                }
            }
        }
    }

    /** Collects the text of a body with its whitespace collapsed, one paragraph a line. */
    private static void walk(Node node, Part part, StringBuilder text) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            for (char c : node.getNodeValue().toCharArray()) {
                if (!Character.isWhitespace(c)) {
                    text.append(c);
                } else if (text.length() > 0 && " \n".indexOf(text.charAt(text.length() - 1)) < 0) {
                    text.append(' ');
                }
            }
        } else if (node instanceof Element) {
            Element e = (Element) node;
            boolean block = BLOCKS.contains(e.getLocalName());
            if (block) {
                endParagraph(text);
            }
            if (e.hasAttribute("id")) {
                part.anchors.put(e.getAttribute("id"), text.length());
            }
            int start = text.length();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                walk(n, part, text);
            }
            if ("a".equals(e.getLocalName()) && e.hasAttribute("href")) {
                part.links.add(new Object[] { start, text.length(), e.getAttribute("href") });
            }
            if (block) {
                endParagraph(text);
            }
        }
    }

    private static void endParagraph(StringBuilder text) {
        if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
            text.setLength(text.length() - 1);
        }
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            text.append('\n');
        }
    }

    private void addNcx(Element parent, Toc into, String from) {
        for (Element point : children(parent, "navPoint")) {
            String title = elements(point, "text").get(0).getTextContent().trim();
            Toc entry = new Toc(title, target(from, children(point, "content").get(0).getAttribute("src")));
            into.children.add(entry);
            addNcx(point, entry, from);
        }
    }

    private void addNav(Element ol, Toc into, String from) {
        for (Element li : children(ol, "li")) {
            List<Element> a = children(li, "a");
            Element label = a.isEmpty() ? children(li, "span").get(0) : a.get(0);
            Toc entry = new Toc(label.getTextContent().trim(), a.isEmpty() ? null : target(from, a.get(0).getAttribute("href")));
            into.children.add(entry);
            for (Element sub : children(li, "ol")) {
                addNav(sub, entry, from);
            }
        }
    }

    /** The bookmark of an href in the book file named from (a link, a TOC entry), or null outside the book. */
    String target(String from, String href) {
        try {
            URI uri = URI.create("file:///" + from).resolve(href);
            for (int i = 0; i < parts.size(); i++) {
                if (parts.get(i).name.equals(uri.getPath().substring(1))) {
                    Integer offset = uri.getFragment() == null ? null : parts.get(i).anchors.get(uri.getFragment());
                    return bookmark(new Pos(this, i, offset == null ? 0 : Math.min(offset, parts.get(i).text.length())));
                }
            }
        } catch (IllegalArgumentException e) {
            // not a place in this book
        }
        return null;
    }

    // ---- PDF ----

    private void loadPdf() throws Exception {
        String pdfText = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        if (!pdfText.startsWith("%PDF-")) {
            throw new IllegalArgumentException("Not a PDF: " + file);
        }
        if (pdfText.contains("/Encrypt")) {
            throw new NoLicence();
        }
        Map<String, String> objects = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\d+)\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL).matcher(pdfText);
        while (m.find()) {
            objects.put(m.group(1), m.group(2));
        }
        info = new String[BOOK_INFO.length];
        info[0] = pdfString(pdfText, "/Title");
        info[1] = pdfString(pdfText, "/Author");
        info[3] = "PDF";
        Matcher root = Pattern.compile("/Type\\s*/Catalog.*?/Pages\\s+(\\d+)", Pattern.DOTALL).matcher(pdfText);
        if (root.find()) {
            addPages(objects, objects.get(root.group(1)));
        }
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)").matcher(pdfText);
        if (box.find()) {
            pageWidth = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
            pageHeight = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
        }
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("No pages in " + file);
        }
    }

    private static String pdfString(String pdfText, String key) {
        Matcher m = Pattern.compile(key + "\\s*\\(((?:\\\\.|[^\\\\)])*)\\)").matcher(pdfText);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private void addPages(Map<String, String> objects, String node) throws Exception {
        if (node == null) {
            return;
        }
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(node);
        if (kids.find()) {
            Matcher ref = Pattern.compile("(\\d+)\\s+\\d+\\s+R").matcher(kids.group(1));
            while (ref.find()) {
                addPages(objects, objects.get(ref.group(1)));
            }
            return;
        }
        Part page = new Part("page" + (parts.size() + 1));
        StringBuilder text = new StringBuilder();
        Matcher contents = Pattern.compile("/Contents\\s*\\[?((?:\\s*\\d+\\s+\\d+\\s+R)+)").matcher(node);
        if (contents.find()) {
            Matcher ref = Pattern.compile("(\\d+)\\s+\\d+\\s+R").matcher(contents.group(1));
            while (ref.find()) {
                pageText(stream(objects.get(ref.group(1))), text);
            }
        }
        page.text = text.toString().trim();
        parts.add(page);
    }

    private static String stream(String object) throws Exception {
        Matcher m = Pattern.compile("stream\\r?\\n(.*?)\\r?\\nendstream", Pattern.DOTALL).matcher(object == null ? "" : object);
        if (!m.find()) {
            return "";
        }
        if (!object.contains("/FlateDecode")) {
            return m.group(1);
        }
        Inflater inflater = new Inflater();
        inflater.setInput(m.group(1).getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished() && !inflater.needsInput()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** The strings shown by Tj, ', " and TJ, one line each. */
    private static void pageText(String content, StringBuilder text) {
        Matcher shown = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)\\s*(?:Tj|'|\")|\\[((?:\\\\.|[^\\]])*)\\]\\s*TJ").matcher(content);
        while (shown.find()) {
            String s = shown.group(1);
            if (s == null) {
                StringBuilder joined = new StringBuilder();
                Matcher part = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)").matcher(shown.group(2));
                while (part.find()) {
                    joined.append(part.group(1));
                }
                s = joined.toString();
            }
            text.append(s.replaceAll("\\\\(.)", "$1").trim()).append('\n');
        }
    }

    // ---- locations ----

    String bookmark(Pos p) {
        return parts.get(p.part).name + "#point(" + p.offset + ")";
    }

    /** The place a bookmark names, or null if it names no place in this book. */
    Pos parse(String bookmark) {
        int mark = bookmark == null ? -1 : bookmark.lastIndexOf("#point(");
        if (mark < 0 || !bookmark.endsWith(")")) {
            return null;
        }
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).name.equals(bookmark.substring(0, mark))) {
                try {
                    int offset = Integer.parseInt(bookmark.substring(mark + 7, bookmark.length() - 1));
                    return offset < 0 || offset > parts.get(i).text.length() ? null : new Pos(this, i, offset);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    Pos beginning() {
        return new Pos(this, 0, 0);
    }

    Pos end() {
        return new Pos(this, parts.size() - 1, parts.get(parts.size() - 1).text.length());
    }

    String text(Pos from, Pos to) {
        StringBuilder text = new StringBuilder();
        for (int p = from.part; p <= to.part && from.compareTo(to) < 0; p++) {
            String t = parts.get(p).text;
            text.append(t, p == from.part ? from.offset : 0, p == to.part ? to.offset : t.length());
            if (p < to.part) {
                text.append('\n');
            }
        }
        return text.toString();
    }

    // ---- layout and screens ----

    /** Called when the renderer is told anything that changes the layout. */
    void relayout() {
        screens = null;
    }

    boolean standardPdf() {
        return pdf && pagingMode != 2;
    }

    float width() {
        return standardPdf() ? pageWidth : viewWidth;
    }

    float height() {
        return standardPdf() ? pageHeight : viewHeight;
    }

    /** The scale that fits a standard PDF page into the viewport. */
    float fit() {
        return standardPdf() ? Math.min(viewWidth / pageWidth, viewHeight / pageHeight) : 1;
    }

    List<Screen> screens() {
        if (screens != null) {
            return screens;
        }
        Matcher theme = THEME.matcher(this.theme);
        float spacing = theme.matches() ? Float.parseFloat(theme.group(3)) / 100 : 1;
        textSize = standardPdf() ? 12 : fontSize;
        cell = textSize * 0.6f;
        lineHeight = textSize * 1.2f * spacing;
        float[] m = standardPdf() ? new float[] { 72, 72, 72, 72 } : margins;
        int columns = Math.max(1, (int) ((width() - m[1] - m[3]) / cell));
        int rows = Math.max(1, (int) ((height() - m[0] - m[2]) / lineHeight));
        screens = new ArrayList<Screen>();
        for (int p = 0; p < parts.size(); p++) {
            String t = parts.get(p).text;
            Screen screen = new Screen(p, 0);
            int pos = 0;
            while (pos < t.length()) {
                int paragraphEnd = t.indexOf('\n', pos) < 0 ? t.length() : t.indexOf('\n', pos);
                int end = Math.min(pos + columns, paragraphEnd);
                if (end < paragraphEnd && t.lastIndexOf(' ', end) > pos) {
                    end = t.lastIndexOf(' ', end);
                }
                // a standard PDF page stays one screen; what does not fit its page is not shown
                if (screen.lines.size() == rows && !standardPdf()) {
                    screen.end = pos;
                    screens.add(screen);
                    screen = new Screen(p, pos);
                }
                screen.lines.add(new Line(pos, end, m[3], m[0] + screen.lines.size() * lineHeight));
                pos = end < t.length() && " \n".indexOf(t.charAt(end)) >= 0 ? end + 1 : end;
            }
            screen.end = t.length();
            screens.add(screen);
        }
        return screens;
    }

    int screenOf(Pos p) {
        int found = 0;
        List<Screen> all = screens();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).part < p.part || (all.get(i).part == p.part && all.get(i).start <= p.offset)) {
                found = i;
            }
        }
        return found;
    }

    Screen current() {
        return screens().get(screenOf(at));
    }

    void show(int screen) {
        Screen s = screens().get(screen);
        at = new Pos(this, s.part, s.start);
    }

    Pos screenStart() {
        Screen s = current();
        return new Pos(this, s.part, s.start);
    }

    Pos screenEnd() {
        Screen s = current();
        return new Pos(this, s.part, s.end);
    }

    /** The character of the screen on view at a point of the page, or null. */
    Pos hit(float x, float y) {
        Screen s = current();
        for (Line line : s.lines) {
            if (y >= line.y && y < line.y + lineHeight) {
                int column = (int) Math.floor((x - line.x) / cell);
                return new Pos(this, s.part, line.start + Math.max(0, Math.min(column, line.end - line.start - 1)));
            }
        }
        return null;
    }

    /** The letters and digits around a character, as start and end (end after the last). */
    Range word(Pos p) {
        String t = parts.get(p.part).text;
        int start = p.offset, end = p.offset;
        while (start > 0 && Character.isLetterOrDigit(t.charAt(start - 1))) {
            start--;
        }
        while (end < t.length() && Character.isLetterOrDigit(t.charAt(end))) {
            end++;
        }
        return new Range(new Pos(this, p.part, start), new Pos(this, p.part, end));
    }

    /** A point of the device (through the navigation matrix and the page fit) on the page. */
    float[] toPage(double x, double y) {
        float[] point = { (float) x, (float) y };
        Matrix inverse = new Matrix();
        navigationMatrix().invert(inverse);
        inverse.mapPoints(point);
        point[0] /= fit();
        point[1] /= fit();
        return point;
    }

    Matrix navigationMatrix() {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[] { navigation[0], navigation[2], navigation[4], navigation[1], navigation[3], navigation[5], 0, 0, 1 });
        return matrix;
    }

    /** The boxes, line by line, of the text of a range on the screen on view, in page points. */
    List<RectF> boxes(Pos from, Pos to) {
        List<RectF> boxes = new ArrayList<RectF>();
        Screen s = current();
        int first = from.part < s.part ? 0 : from.part > s.part ? Integer.MAX_VALUE : from.offset;
        int last = to.part > s.part ? Integer.MAX_VALUE : to.part < s.part ? 0 : to.offset;
        for (Line line : s.lines) {
            int a = Math.max(first, line.start), b = Math.min(last, line.end);
            if (a < b) {
                boxes.add(new RectF(line.x + (a - line.start) * cell, line.y, line.x + (b - line.start) * cell, line.y + lineHeight));
            }
        }
        return boxes;
    }

    /** The links of the screen on view: internal ones (to a place of the book) or external ones (a URI). */
    List<RMLinkInfo> links(boolean internal) {
        List<RMLinkInfo> found = new ArrayList<RMLinkInfo>();
        Screen s = current();
        Part part = parts.get(s.part);
        for (Object[] link : part.links) {
            String href = (String) link[2];
            boolean uri = href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
            String data = uri ? href : target(part.name, href);
            List<RectF> rects = boxes(new Pos(this, s.part, (Integer) link[0]), new Pos(this, s.part, (Integer) link[1]));
            if (uri != internal && data != null && !rects.isEmpty()) {
                found.add(new RMLinkInfo(uri ? RMLinkInfo.RMLinkInfoTypes.URI : RMLinkInfo.RMLinkInfoTypes.INTERNAL, data,
                        rects.toArray(new RectF[rects.size()])));
            }
        }
        return found;
    }

    // ---- search ----

    /** The first match of a query from one place to another (the last one, searching back), or null. */
    Range search(Pos from, Pos to, int flags, String query) {
        boolean back = (flags & RMSearchFlags.BACK) != 0;
        Pos low = back ? to : from, high = back ? from : to;
        String q = fold(query, flags);
        Range found = null;
        for (int p = low.part; p <= high.part && !q.isEmpty(); p++) {
            String t = fold(parts.get(p).text, flags);
            int min = p == low.part ? low.offset : 0, max = p == high.part ? high.offset : t.length();
            for (int i = t.indexOf(q, min); i >= 0 && i + q.length() <= max; i = t.indexOf(q, i + 1)) {
                boolean whole = (i == 0 || !Character.isLetterOrDigit(t.charAt(i - 1)))
                        && (i + q.length() == t.length() || !Character.isLetterOrDigit(t.charAt(i + q.length())));
                if ((flags & RMSearchFlags.WHOLE_WORD) == 0 || whole) {
                    found = new Range(new Pos(this, p, i), new Pos(this, p, i + q.length()));
                    if (!back) {
                        return found;
                    }
                }
            }
        }
        return found;
    }

    /** Case and (with IGNORE_ACCENTS) accents folded, one character for one, so offsets stay. */
    private static String fold(String s, int flags) {
        StringBuilder folded = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if ((flags & RMSearchFlags.IGNORE_ACCENTS) != 0) {
                c = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
            }
            folded.append((flags & RMSearchFlags.MATCH_CASE) != 0 ? c : Character.toLowerCase(c));
        }
        return folded.toString();
    }

    // ---- drawing ----

    /** Puts the text of the screen on view on a bitmap, plainly, in the colours and font of the theme. */
    void draw(Bitmap bitmap) {
        Screen s = current();
        Matcher theme = THEME.matcher(this.theme);
        String color = theme.matches() ? theme.group(1) : "white";
        String font = theme.matches() ? theme.group(2) : "default";
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor("black".equals(color) ? Color.BLACK : "sepia".equals(color) ? Color.rgb(0xF4, 0xEC, 0xD8) : Color.WHITE);
        canvas.concat(navigationMatrix());
        float scale = Math.min(bitmap.getWidth() / width(), bitmap.getHeight() / height());
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor("black".equals(color) ? Color.WHITE : Color.BLACK);
        paint.setTextSize(textSize);
        paint.setTypeface("courier".equals(font) ? Typeface.MONOSPACE : "minion".equals(font) ? Typeface.SERIF
                : "myriad".equals(font) ? Typeface.SANS_SERIF : Typeface.DEFAULT);
        String t = parts.get(s.part).text;
        for (Line line : s.lines) {
            for (int i = line.start; i < line.end; i++) {
                canvas.drawText(t, i, i + 1, line.x + (i - line.start) * cell, line.y + textSize, paint);
            }
        }
    }
}
