/*
 * Tests the audiobook download screen as it is reached from the library. The library activity is
 * started with a resource link, and the activity it launches is captured and built from that
 * intent. Each test then polls the main looper until the screen finishes, and checks the checkout
 * on the server, the progress dialog, the chapter files, the book's row in the books provider and
 * the library launched afterwards. setUp gives every test mounted storage, a running stub server
 * and saved login preferences. tearDown unregisters the screen from the download engine, resets
 * the engine and stops the server, so no engine state carries into the next test.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.quanerel.audioengine.mobile.AudioEngine;
import com.quanerel.audioengine.mobile.util.StorageUtils;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.AudiobookService;
import stubs.server.StubServer;

/** The audiobook download screen, reached from the library with the link the web store hands on. */
@RunWith(RobolectricTestRunner.class)
public class QuanerelDownloadActivityTest {

    private DLReaderApplication app;
    /**
     * Set by openFromLibrary and read by tearDown, which unregisters this screen as a download
     * listener.
     */
    private QuanerelDownloadActivity screen;

    @Before
    public void setUp() {
        app = (DLReaderApplication) RuntimeEnvironment.getApplication();
        // Clears the application's static m_jni field before any activity is built, so a value
        // left in that static by an earlier test in the same JVM does not carry over.
        ReflectionHelpers.setStaticField(DLReaderApplication.class, "m_jni", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric keeps storage state per directory, so the app's own external files directory
        // is marked mounted as well as the default external storage.
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        StubServer.start();
        // Behind the library login, as the device holds it after an earlier login.
        app.getSharedPreferences("viewerPreferences", 0).edit().putString("user", "demo").putString("password", "demo")
                .putString("libraryUrl", StubServer.url()).commit();
    }

    @After
    public void tearDown() throws Exception {
        // The engine is only touched if it was started. The failure test ends with the engine
        // never initialized, and tearDown runs after it too.
        if (AudioEngine.initialized()) {
            AudioEngine.getDownloadEngine().unregisterDownloadListener(screen);
        }
        // Resets the engine's static state so the next test starts it afresh.
        AudioEngine.reset();
        StubServer.stop();
    }

    /**
     * Starts the library with the resource link in its intent, as the web store passes it. The
     * library must launch the download screen at once during setup. The launched intent is then
     * built into a real activity, so the screen gets exactly the extras the library put in.
     */
    private QuanerelDownloadActivity openFromLibrary(String link) {
        Intent fromWebStore = new Intent(app, LibraryActivity.class).putExtra("quanerel.resource_url", link);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, fromWebStore).setup().get();
        // If the library started nothing, this is null and the next line fails with an exception
        // rather than an assertion.
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(QuanerelDownloadActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(QuanerelDownloadActivity.class, intent).setup().get();
        return screen;
    }

    /**
     * Counts the audio-format rows in the books provider. The failure test uses it to show that
     * nothing was recorded.
     */
    private int audiobookRows() {
        Cursor rows = app.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(app), null,
                "dc_format=?", new String[] { "audio" }, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    @Test
    public void linkIsCheckedOutDownloadedRecordedOnceWithItsCoverThenTheLibraryOpens() throws Exception {
        openFromLibrary(AudiobookService.loanLink("10001"));
        // Up to 600 rounds of 50 ms, about 30 seconds. Idling runs the tasks posted to the paused
        // main looper, and the sleep gives the download threads time. The loop ends as soon as the
        // screen has called finish.
        for (int i = 0; i < 600 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // The user demo on library "local" must have exactly this one resource checked out, so the
        // checkout was made once.
        assertEquals(Collections.singletonList("10001"), AudiobookService.of(StubServer.start()).checkedOut("local", "demo"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Max and progress both 3: one step per chapter of the book, with all three done.
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());
        // Chapter files are named content id, part and chapter. Here that is part 0, chapter 3,
        // the last one.
        assertTrue(new File(new StorageUtils().getAudioDir(app), "10001/10001-0-3.mp3").isFile());
        Cursor row = app.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(app),
                new String[] { "dc_title", "dc_creator", "thumbnail_url", "page_number_total" }, "resource_id=?",
                new String[] { "10001" }, null);
        // Exactly one row for the resource id: the book is recorded once, not once per chapter.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Lamplight", row.getString(0));
        assertEquals("Ada Quill", row.getString(1));
        // thumbnail_url holds a local file path to the downloaded cover, which must exist.
        assertTrue(new File(row.getString(2)).isFile());
        // For this audiobook, page_number_total holds its chapter count.
        assertEquals(3, row.getInt(3));
        row.close();
        // Once the download is done, the screen goes on to the library.
        assertEquals(LibraryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCoverIsFetchedOffTheMainThreadAndShown() throws Exception {
        // Response-cache callbacks come from the download threads, so the list is synchronized.
        List<Thread> coverReaders = Collections.synchronizedList(new ArrayList<Thread>());
        // The HTTP client asks the response cache on the thread that makes the request.
        ResponseCache.setDefault(new ResponseCache() {
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Only requests whose path has /covers/ are recorded, so other downloads do not
                // count.
                if (uri.getPath().contains("/covers/")) {
                    coverReaders.add(Thread.currentThread());
                }
                // Returning null means nothing is cached, so the request goes on to the network as
                // usual.
                return null;
            }

            public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null stores nothing, so no response is ever cached.
                return null;
            }
        });
        try {
            openFromLibrary(AudiobookService.loanLink("10001"));
            for (int i = 0; i < 600 && !screen.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            // The default response cache is JVM-wide. It is cleared in finally so a failure cannot
            // leave it in later tests.
            ResponseCache.setDefault(null);
        }
        // Passes only if at least one cover request was made and none of them ran on the test
        // thread, which is Robolectric's main thread.
        assertFalse(coverReaders.isEmpty() || coverReaders.contains(Thread.currentThread()));
        // The fetched cover ends up as the drawable of the cover view.
        assertNotNull(((ImageView) screen.findViewById(R.id.book_cover)).getDrawable());
    }

    @Test
    public void aBookDownloadedBeforeOpensTheLibraryWithoutDownloadingAgain() throws Exception {
        // the mark an earlier download of the book left in the preferences
        app.getSharedPreferences("viewerPreferences", 0).edit().putString("10001", "0 1 0").commit();
        // The preference keyed by the resource id is already present, so the screen is expected to
        // skip the download.
        openFromLibrary(AudiobookService.loanLink("10001"));
        for (int i = 0; i < 600 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(LibraryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // No ProgressDialog was ever shown, so no download step started.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
    }

    @Test
    public void invalidRequestAndNetworkFailureEndTheScreenWithoutABook() {
        // For the resource 99999 the server refuses the request, and the screen finishes during
        // its own setup.
        assertTrue(openFromLibrary(AudiobookService.loanLink("99999")).isFinishing());

        // With the server stopped, the second request fails on the network instead.
        StubServer.stop();
        assertTrue(openFromLibrary(AudiobookService.loanLink("10001")).isFinishing());
        // Neither failure left an audiobook row behind.
        assertEquals(0, audiobookRows());
        // The engine was never started, which tearDown relies on.
        assertFalse(AudioEngine.initialized());
    }
}
