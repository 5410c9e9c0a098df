/*
 * Robolectric tests for RDMWebViewController. Each test builds a one-chapter EPUB in a temporary
 * folder and opens it in a WebView through the controller. It then checks either the bytes the web
 * view's client serves for the chapter URL or the file-access settings the controller leaves on
 * the web view. Both access settings are forced to false before the controller runs, so any true
 * value a test sees was set by the controller.
 */
package com.adobe.rmsdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.readium.sdk.android.Container;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RDMWebViewControllerTest {

    /**
     * The path after the asset prefix matches the chapter's entry in the zip, OEBPS/chapter.xhtml;
     * the test expects the controller's client to serve that entry for this URL.
     */
    private static final String CHAPTER_URL = "file:///android_asset/readium-shared-js/OEBPS/chapter.xhtml";

    /**
     * newFile throws if book.epub already exists in the folder, so openBook can run only once per
     * test; the rule gives each test a fresh folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens a one-chapter EPUB in a reader web view, as the engine does. */
    private WebView openBook(String chapter) throws IOException {
        File epub = folder.newFile("book.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            // container.xml points at the package file, whose manifest and spine hold the one
            // chapter, so the book has a single spine item.
            put(zip, "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest>"
                    + "<item id=\"c\" href=\"chapter.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c\"/></spine></package>");
            put(zip, "OEBPS/chapter.xhtml", chapter);
        }
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // a device's web view starts so (API 16 and up); Robolectric's grants both
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // The controller is not kept; the tests reach it only through the client and settings it
        // installs on the web view.
        new RDMWebViewController(webView, new Container(epub.getPath()), 0);
        return webView;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    public void aLongChapterReachesThePageWhole() throws IOException {
        StringBuilder chapter = new StringBuilder("<html><body>");
        // 20000 paragraphs of about 22 characters each make a chapter of roughly 440 KB, so any
        // cut in what is served would show in the comparison.
        for (int i = 0; i < 20000; i++) {
            chapter.append("<p>Paragraph ").append(i).append("</p>");
        }
        chapter.append("</body></html>");
        WebView webView = openBook(chapter.toString());

        // The shadow returns the client the controller set; calling it directly does what the
        // page's request for the chapter would.
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, CHAPTER_URL);

        // readAllBytes drains the whole stream, so the comparison covers every byte served,
        // decoded as UTF-8, the same way the chapter was written.
        assertEquals(chapter.toString(), new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void theBooksScriptReachesNoOriginBeyondTheReadersFiles() throws IOException {
        WebSettings settings = openBook("<html/>").getSettings();

        // Universal access stays as it was set before the controller ran, while file access from
        // file URLs has been switched on by the controller.
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertTrue(settings.getAllowFileAccessFromFileURLs());
    }
}
