/*
 * Tests the web store screen, a WebView-backed catalogue, after a library login with the saved
 * user. AsyncTasks are redirected to a single-threaded executor. finishBackgroundWork can then
 * wait for all queued background work and drain the main looper, and openStore does this after
 * logging in and building the activity. Link handling is driven by calling the WebView client's
 * shouldOverrideUrlLoading directly. The tests cover drawer navigation, book downloads that use
 * the session, a download after a failed one, and the three kinds of link on the loans page.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.peldevo.cloud.CloudService;

import es.velvitro.odiloapp.login.VelvitroLoginService;
import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** The web store's WebView pages of the stand-in library platform, behind an earlier library login. */
@RunWith(RobolectricTestRunner.class)
public class WebStoreActivityTest {

    private DLReaderApplication app;
    /**
     * One thread, so tasks run strictly in the order they were queued. finishBackgroundWork
     * depends on this.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Kept so that an intent the store starts can be handed back to the same activity instance.
     */
    private ActivityController<WebStoreActivity> controller;
    private WebStoreActivity store;
    private WebView webView;

    @Before
    public void setUp() {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (DLReaderApplication) RuntimeEnvironment.getApplication();
        // Clears the application's static m_jni field so each test starts without a value left by
        // an earlier one.
        ReflectionHelpers.setStaticField(DLReaderApplication.class, "m_jni", null);
        // Every AsyncTask now runs on the test's own single-thread executor instead of
        // Robolectric's default.
        ShadowPausedAsyncTask.overrideExecutor(background);
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit().putString("user", "demo")
                .putString("password", "demo").putString("libraryUrl", StubServer.url()).commit();
        // Creates the books folder the downloads write into.
        new StorageUtil(app).makeBookStorageFolder();
    }

    @After
    public void tearDown() {
        StubServer.stop();
        // Interrupts any task still running so the thread does not outlive the test.
        background.shutdownNow();
    }

    /**
     * Waits for all background work queued so far, then runs the main-thread callbacks it posted.
     * Tasks that those callbacks queue in turn need another call.
     */
    private void finishBackgroundWork() throws Exception {
        // An empty task can only run after every task queued before it on the single thread, so
        // waiting on it waits for them all.
        background.submit(new Runnable() {
            public void run() {
            }
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the store as the splash does after logging in to the library. */
    private void openStore(String url) throws Exception {
        // Logs in first, because the store's page and download requests carry the session the
        // login sets up.
        new VelvitroLoginService().loginCurrentUser();
        Intent intent = new Intent(app, WebStoreActivity.class).putExtra(WebStoreActivity.STORE_URL, url)
                .putExtra(WebStoreActivity.TITLE, "Catalogue").putExtra(WebStoreActivity.IS_EXTERNAL, false);
        // setup() creates, starts and resumes the activity, which begins loading the start URL.
        controller = Robolectric.buildActivity(WebStoreActivity.class, intent).setup();
        store = controller.get();
        // Kept in a field so follow and the assertions can reach the store's WebView.
        webView = (WebView) store.findViewById(R.id.webView);
        finishBackgroundWork();
    }

    /** The WebView hands a followed link to its client. */
    private boolean follow(String link) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true means the store's client handles the link itself instead of letting the
        // WebView load it.
        return client.shouldOverrideUrlLoading(webView, link);
    }

    @Test
    public void drawerPagesLoadAndARestrictedBookLinkIsDownloadedWithTheSessionAndOpenedInTheLibrary() throws Exception {
        openStore(StubServer.url() + "/opac/?client=app#1");
        assertEquals(StubServer.url() + "/opac/?client=app#1", shadowOf(webView).getLastLoadedUrl());

        // From here on the WebView reports its page loads to the store's client.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        ListView drawer = (ListView) store.findViewById(R.id.left_drawer);
        // Clicks the second drawer entry. The store answers by starting an intent, and
        // controller.newIntent hands that intent back to the same store instance.
        drawer.performItemClick(null, 1, 1);
        controller.newIntent(shadowOf(store).getNextStartedActivity());
        finishBackgroundWork();
        // The click leads to the fragment #2 page of the same catalogue URL.
        assertEquals(StubServer.url() + "/opac/?client=app#2", shadowOf(webView).getLastLoadedUrl());
        // The progress bar is hidden again once the page-load callbacks have run.
        assertFalse(store.progressBar.isShowing());

        // The client takes over the restricted-file link, and the download runs in the background.
        assertTrue(follow(StubServer.url() + "/restrictedFiles/sample.pdf"));
        finishBackgroundWork();

        // The download is saved under the books folder by its file name.
        File book = new File(new StorageUtil(app).getBookPathFromFilename("sample.pdf"));
        assertTrue(book.length() > 0);
        // The library is opened to view the downloaded file itself.
        Intent library = shadowOf(store).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, library.getAction());
        assertEquals(Uri.fromFile(book), library.getData());
        // The store closes once it has handed the book on.
        assertTrue(store.isFinishing());
        LibraryActivity shelf = Robolectric.buildActivity(LibraryActivity.class, library).setup().get();
        // The library built from that intent lists exactly the one book.
        assertEquals(1, ((ListView) shelf.findViewById(R.id.library_list)).getAdapter().getCount());
    }

    @Test
    public void aBookLinkFollowedAfterAFailedDownloadIsDownloaded() throws Exception {
        openStore(StubServer.url() + "/opac/?client=app#1");
        assertTrue(follow(StubServer.url() + "/restrictedFiles/missing.pdf"));
        finishBackgroundWork();
        assertTrue(follow(StubServer.url() + "/restrictedFiles/sample.pdf"));
        finishBackgroundWork();
        assertTrue(new File(new StorageUtil(app).getBookPathFromFilename("sample.pdf")).length() > 0);
    }

    /** The links of the page the WebView shows, as the WebView gets it (with the login's cookie). */
    private List<String> linksOf(String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Sends the cookie the CookieManager holds for this URL, so the server answers as it would
        // for the logged-in WebView.
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(page.getInputStream().readAllBytes(), "UTF-8"));
        List<String> links = new ArrayList<String>();
        while (href.find()) {
            // Undoes the HTML escape of ampersands in attribute values, so each link matches what
            // the WebView would hand to its client. Only &amp; is unescaped.
            links.add(href.group(1).replace("&amp;", "&"));
        }
        return links;
    }

    /**
     * Returns the first link that contains part. The failure message lists every link that was
     * found.
     */
    private static String linkWith(List<String> links, String part) {
        for (String link : links) {
            if (link.contains(part)) {
                return link;
            }
        }
        throw new AssertionError("no link with " + part + " in " + links);
    }

    @Test
    public void loansPageLinksRemoveAFulfilledBookOpenTheOnlineReaderAndHandAudiobooksToTheLibrary() throws Exception {
        // The demo user's EPUB loan, fulfilled on this device by an earlier activation (users.txt).
        String uuid = CloudService.calculateFulfilledBookUUID("local", "urn:uuid:6f1c3b0e-2a44-4f5e-9d7a-1b2c3d4e5f60",
                "urn:uuid:5e3c0a6e-0d7e-4f3b-9a53-1f0c2a9b7d11");
        File book = new File(new StorageUtil(app).getBookPathFromFilename("cloud.epub"));
        // Creates an empty file for the row to point to, so its deletion can be checked.
        new FileOutputStream(book).close();
        ContentValues values = new ContentValues();
        // Marks the book as present on the device.
        values.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
        values.put("file_name", "cloud.epub");
        values.put("cloud_uuid", uuid);
        app.getContentResolver().insert(DLReaderDataCommon.Books.getContentURI(app), values);
        // The loans page is fragment #2 of the catalogue URL.
        String loansPage = StubServer.url() + "/opac/?client=app#2";
        openStore(loansPage);
        // The links are read once, and this same list serves all three follows below.
        List<String> links = linksOf(loansPage);

        assertTrue(follow(linkWith(links, "x-dlreader:")));
        finishBackgroundWork();
        Cursor rows = app.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(app), null, null, null, null);
        // Following the removal link deleted the only row in the books table.
        assertEquals(0, rows.getCount());
        rows.close();
        // The book file went with the row.
        assertFalse(book.exists());

        String online = linkWith(links, "nubereader");
        assertTrue(follow(online));
        Intent reader = shadowOf(store).getNextStartedActivity();
        assertEquals(WebViewXWalkActivity.class.getName(), reader.getComponent().getClassName());
        // The online-reader link opens the reader activity with that exact link to load.
        assertEquals(online, reader.getStringExtra("urlToLoad"));
        // backUrl is the loans page the store was showing, so the reader can return to it.
        assertEquals(loansPage, reader.getStringExtra("backUrl"));

        String audiobook = linkWith(links, "TIPO_AUDIO");
        assertTrue(follow(audiobook));
        Intent library = shadowOf(store).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        // The audiobook link is not loaded in the store. It is passed unchanged to the library in
        // its resource-URL extra.
        assertEquals(audiobook, library.getStringExtra(LibraryActivity.QUANEREL_RESOURCE_URL));
    }
}
