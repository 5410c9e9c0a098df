// Stand-in for the native reader engine: the document side of RMBook (open, load, book info, licences, close),
// as a Robolectric shadow. It opens the book file the code hands it: an EPUB's package metadata (the Dublin Core
// elements of the package named by META-INF/container.xml), a PDF's header. Rendering, paging, locations,
// table of contents and search are not here yet (the reading issue adds them on top of these documents).
package stubs.engine;

import com.peldevo.reader.jni.RMBook;
import com.peldevo.reader.jni.RMLicenseMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Implements(RMBook.class)
public class ShadowRMBook {

    private static final String DC = "http://purl.org/dc/elements/1.1/";
    /** Book info in the order RMBook.getMetadata reads it. */
    private static final String[] BOOK_INFO = { "title", "creator", "publisher", "format", "language", "description", "identifier" };

    /** An open document of the engine. */
    static class Doc {
        final File file;
        final String mimeType;
        String[] info;

        Doc(File file, String mimeType) {
            this.file = file;
            this.mimeType = mimeType;
        }
    }

    /** The engine's open documents by handle. */
    static final Map<Long, Doc> documents = new HashMap<Long, Doc>();
    private static long nextHandle = 1;

    @RealObject
    private RMBook real;

    @Implementation
    protected void createDocumentNative(String file, String mimeType, float dpi) {
        long handle = nextHandle++;
        documents.put(handle, new Doc(new File(file.substring("file://".length())), mimeType));
        ReflectionHelpers.setField(real, "mNativeHandle", handle);
    }

    @Implementation
    protected void loadNative(long nativeHandle, Object activity) {
        Doc doc = documents.get(nativeHandle);
        if (doc == null) {
            return;
        }
        try {
            if (RMBook.RMMimeTypes.PDF.toString().equals(doc.mimeType)) {
                byte[] header = new byte[5];
                try (InputStream in = new FileInputStream(doc.file)) {
                    if (in.read(header) != 5 || !"%PDF-".equals(new String(header, "US-ASCII"))) {
                        throw new IOException("Not a PDF: " + doc.file);
                    }
                }
            } else {
                doc.info = epubInfo(doc.file);
            }
            ReflectionHelpers.setField(real, "mLoaded", true);
        } catch (Exception e) {
            real.receiveDocumentErrorFromJNI("E_STREAM_ERROR " + doc.file);
        }
    }

    private static String[] epubInfo(File file) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document container = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("META-INF/container.xml")));
            String opf = ((Element) container.getElementsByTagNameNS("*", "rootfile").item(0)).getAttribute("full-path");
            Document pkg = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(opf)));
            String[] info = new String[BOOK_INFO.length];
            for (int i = 0; i < info.length; i++) {
                NodeList found = pkg.getElementsByTagNameNS(DC, BOOK_INFO[i]);
                info[i] = found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
            }
            return info;
        }
    }

    @Implementation
    protected String[] getBookInfo(long nativeHandle) {
        Doc doc = documents.get(nativeHandle);
        return doc == null ? null : doc.info;
    }

    /** No book this engine opens carries a licence for this device (the licence server grants none). */
    @Implementation
    protected RMLicenseMetadata[] getMetadataForLicensesNative(long nativeHandle) {
        return new RMLicenseMetadata[0];
    }

    @Implementation
    protected void closeNative(long nativeHandle) {
        documents.remove(nativeHandle);
    }
}
