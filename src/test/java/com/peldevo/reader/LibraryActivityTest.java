/*
 * Robolectric tests of LibraryActivity against the app's books and bookmarks content provider.
 * Books arrive by a view intent with a file or content URI, by an .acsm token sent to fulfilment,
 * or by a refresh against a stub server. The tests check the rows, files, list, dialogs and
 * started activities that follow. Helpers build minimal EPUB files, write rows directly and accept
 * the privacy policy in preferences. Fulfilment and refresh finish on other threads after setup
 * returns, so those tests wait out the engine thread and the main looper before asserting.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.ListView;
import android.widget.Spinner;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    private DLReaderApplication app;
    /**
     * Maps book file names to their paths in the app's book folder; the tests use it to place
     * files and to check imports and deletions.
     */
    private StorageUtil storage;

    @Before
    public void setUp() {
        app = (DLReaderApplication) RuntimeEnvironment.getApplication();
        // Each test is a fresh device: the engine is started again on its folders.
        ReflectionHelpers.setStaticField(DLReaderApplication.class, "m_jni", null);
        storage = new StorageUtil(app);
    }

    @After
    public void stopServer() {
        // Runs after every test, including the ones that never start a server.
        StubServer.stop();
    }

    private void acceptPrivacyPolicy() {
        // commit writes synchronously, so the activity built right after already reads both
        // values; the privacy test shows that without them the privacy fragment appears.
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("privacyPolicy", true)
                .putInt("eulaVersion", app.getResources().getInteger(R.integer.eulaVersion)).commit();
    }

    /**
     * Returns the title (column 0) and fulfillment status (column 1) of rows with that file name;
     * the caller moves to the first row and closes the cursor.
     */
    private Cursor bookRow(String fileName) {
        String[] args = { fileName };
        return app.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(app),
                new String[] { "dc_title", "fulfillment_status" }, "file_name=?", args, null);
    }

    /** Lets the engine thread finish its queue, then runs what it posted to the main thread. */
    private void finishEngineWork() throws Exception {
        // get() blocks until this no-op runs; since it is queued behind earlier engine work on
        // that thread, its running means that work is done.
        DLReaderApplication.submitRMSDKOperation(new Runnable() {
            public void run() {
            }
        }).get();
        // Runs the callbacks the engine work posted to the main thread, such as showing the
        // refusal dialog in the acsm test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a minimal EPUB to the cache folder; the title goes into the package XML unescaped, so
     * it must hold no markup characters.
     */
    private File downloaded(String name, String title) throws Exception {
        File file = new File(app.getCacheDir(), name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // mimetype comes first, then container.xml naming content.opf as the package.
        zip.putNextEntry(new ZipEntry("mimetype"));
        zip.write("application/epub+zip".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
        zip.write(("<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\"><rootfiles>"
                + "<rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>")
                .getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("content.opf"));
        // The dc:title here is what the import stores as dc_title and what the tests read back.
        zip.write(("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata"
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title></metadata>"
                + "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/></spine></package>").getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("c1.xhtml"));
        zip.write("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Text.</p></body></html>".getBytes("UTF-8"));
        // close ends the last entry and writes the zip directory; without it the file does not
        // open as a zip.
        zip.close();
        return file;
    }

    @Test
    public void epubFromViewIntentBecomesABookThatOpensInTheReader() throws Exception {
        acceptPrivacyPolicy();
        File epub = downloaded("imported.epub", "An Imported Book");
        Intent view = new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(epub));

        // setup runs create, start and resume; the import is already done when it returns, as the
        // row checked next shows.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, view).setup().get();

        Cursor row = bookRow("imported.epub");
        assertTrue(row.moveToFirst());
        assertEquals("An Imported Book", row.getString(0));
        row.close();
        assertTrue(new File(storage.getBookPathFromFilename("imported.epub")).exists());
        ListView list = (ListView) library.findViewById(R.id.library_list);
        assertEquals(1, list.getAdapter().getCount());
        // A bookmark this book can't resolve is pruned on opening; another book's at the same place stays.
        ContentValues other = new ContentValues();
        // An empty file at other.epub's storage path gives the other row a file on the device.
        new FileOutputStream(storage.getBookPathFromFilename("other.epub")).close();
        other.put("file_name", "other.epub");
        other.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
        // insert returns the new row's URI, whose last segment is the row id, used as that
        // bookmark's book_id.
        Uri otherBook = app.getContentResolver().insert(DLReaderDataCommon.Books.getContentURI(app), other);
        other.clear();
        other.put("bookmark_type", "bookmark");
        other.put("book_id", otherBook.getLastPathSegment());
        other.put("start_location", "#point(elsewhere)");
        other.put("page_number", 1);
        app.getContentResolver().insert(DLReaderDataCommon.Bookmarks.getContentURI(app), other);
        // Same values with only book_id changed give a second bookmark at the same place, this
        // time for the imported book, whose list item id is its row id.
        other.put("book_id", list.getItemIdAtPosition(0));
        app.getContentResolver().insert(DLReaderDataCommon.Bookmarks.getContentURI(app), other);

        // The view may be null here; the click listener gets position 0 and the row id.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));

        Intent read = shadowOf(library).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("imported.epub", read.getStringExtra("fileName"));
        // The uri extra ends in the book's row id, the same id the list reports.
        assertEquals(list.getItemIdAtPosition(0), ContentUris.parseId((Uri) read.getParcelableExtra("uri")));
        assertTrue(app.currentBook.isLoaded());
        assertEquals("An Imported Book", app.currentBook.getTitle());
        // No selection, so the count covers the bookmarks of every book.
        Cursor bookmarks = app.getContentResolver().query(DLReaderDataCommon.Bookmarks.getContentURI(app), null, null, null, null);
        assertEquals(1, bookmarks.getCount());
        bookmarks.close();
    }

    /** The downloads app's documents provider: a numbered path, the file's name as a column. */
    public static class DownloadsProvider extends ContentProvider {
        /**
         * Set by the test before the activity starts; query reads only its name.
         */
        static File document;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Whatever the URI or projection, the cursor has one row holding the display name, so
            // the import learns the file name from here.
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { document.getName() });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI gets the EPUB type, matching the type on the test's intent.
            return "application/epub+zip";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert, delete and update change nothing and report null or zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void contentUriWithoutFileNameIsImportedUnderTheProvidersName() throws Exception {
        acceptPrivacyPolicy();
        DownloadsProvider.document = downloaded("novel.epub", "A Downloaded Novel");
        // Registers the provider under the downloads documents authority, so queries on the
        // document URI reach it.
        Robolectric.setupContentProvider(DownloadsProvider.class, "com.android.providers.downloads.documents");
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/1042");
        // Opening the URI's stream gives the EPUB's bytes; the URI's last segment is a number, so
        // the name novel.epub can only come from the provider's display-name column.
        shadowOf(app.getContentResolver()).registerInputStream(document, new FileInputStream(DownloadsProvider.document));

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(document, "application/epub+zip")).setup().get();

        // The row is stored under the display name, not under the URI's numbered segment.
        Cursor row = bookRow("novel.epub");
        assertTrue(row.moveToFirst());
        assertEquals("A Downloaded Novel", row.getString(0));
        row.close();
        assertEquals(1, ((ListView) library.findViewById(R.id.library_list)).getAdapter().getCount());
    }

    @Test
    public void acsmGoesToFulfilmentWhoseRefusalShowsAsAnError() throws Exception {
        acceptPrivacyPolicy();
        // The token is an empty element, which the test expects fulfilment to refuse.
        File acsm = new File(app.getCacheDir(), "loan.acsm");
        FileOutputStream out = new FileOutputStream(acsm);
        out.write("<fulfillmentToken/>".getBytes("UTF-8"));
        out.close();

        Robolectric.buildActivity(LibraryActivity.class, new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(acsm))).setup();
        // Fulfilment runs on the engine thread and posts its result back, so both have to be
        // waited out before the row and the dialog are checked.
        finishEngineWork();

        Cursor row = bookRow("loan.acsm");
        assertTrue(row.moveToFirst());
        // The row is added under the token's file name and stays NEEDED after the refusal.
        assertEquals(DLReaderDataCommon.FulfillmentStatus.NEEDED, row.getInt(1));
        row.close();
        // getLatestAlertDialog returns the last dialog built; isShowing confirms it is on screen.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.ADEPT_FULFILLMENT_REFUSED), shadowOf(error).getMessage().toString());
    }

    @Test
    public void deletingABookRemovesItsRowAndFile() throws Exception {
        acceptPrivacyPolicy();
        // An empty file is enough; the test only checks that deleting the book removes it.
        File book = new File(storage.getBookPathFromFilename("old.pdf"));
        new FileOutputStream(book).close();
        ContentValues values = new ContentValues();
        values.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
        values.put("file_name", "old.pdf");
        app.getContentResolver().insert(DLReaderDataCommon.Books.getContentURI(app), values);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ListView list = (ListView) library.findViewById(R.id.library_list);

        // A long click asks for confirmation, and the positive button confirms it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirmation posted to the main thread before the row, the file and the
        // list are checked.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor row = bookRow("old.pdf");
        assertFalse(row.moveToFirst());
        row.close();
        assertFalse(book.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void audiobookLinkIsHandedToTheDownloadScreenAsResourceUrl() {
        acceptPrivacyPolicy();
        String link = "http://localhost:8765/opac/resource?TIPO_AUDIO&action=download";
        // The link comes in as an extra under the quanerel-prefixed key, not as intent data.
        Intent intent = new Intent().putExtra("quanerel.resource_url", link);

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();

        Intent started = shadowOf(library).getNextStartedActivity();
        assertEquals(QuanerelDownloadActivity.class.getName(), started.getComponent().getClassName());
        // The key changes to resource_url, but the value is handed on unchanged.
        assertEquals(link, started.getStringExtra("resource_url"));
    }

    private PrivacyFragment privacyFragment(LibraryActivity library) {
        // Null once the fragment has been removed, or when it was never added.
        return (PrivacyFragment) library.getSupportFragmentManager().findFragmentByTag("privacyFragment");
    }

    @Test
    public void privacyPolicyShowsUntilAcceptedAndDecliningLeaves() {
        // No policy is accepted in preferences yet, so the fragment shows; declining finishes the
        // activity.
        LibraryActivity declined = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        privacyFragment(declined).getView().findViewById(R.id.decline_eula).performClick();
        assertTrue(declined.isFinishing());

        LibraryActivity accepted = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        privacyFragment(accepted).getView().findViewById(R.id.accept_eula).performClick();
        // Removing the fragment is a pending transaction; executing it now lets the null check see
        // the removal.
        accepted.getSupportFragmentManager().executePendingTransactions();
        assertNull(privacyFragment(accepted));
        assertFalse(accepted.isFinishing());

        // The acceptance was stored, so a new activity skips the fragment.
        LibraryActivity later = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertNull(privacyFragment(later));
    }

    private void addRow(String fileName, String title, long lastRead, String resourceId) throws Exception {
        // An empty file at the storage path gives the row a file on the device.
        new FileOutputStream(storage.getBookPathFromFilename(fileName)).close();
        ContentValues values = new ContentValues();
        values.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
        values.put("file_name", fileName);
        values.put("dc_title", title);
        // Both values go in as given; a null resource_id stores a null column.
        values.put("date_last_read", lastRead);
        values.put("resource_id", resourceId);
        app.getContentResolver().insert(DLReaderDataCommon.Books.getContentURI(app), values);
    }

    private String title(ListView list, int position) {
        // The adapter's item is its cursor moved to that position, so the title is read from that
        // row.
        Cursor row = (Cursor) list.getAdapter().getItem(position);
        return row.getString(row.getColumnIndex("dc_title"));
    }

    @Test
    public void sortingByTitleReordersTheListAndIsKept() throws Exception {
        acceptPrivacyPolicy();
        addRow("beta.epub", "Beta", 2000, null);
        addRow("alpha.epub", "Alpha", 1000, null);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ListView list = (ListView) library.findViewById(R.id.library_list);
        // The default order puts Beta first; Beta was both added first and read later, at 2000
        // against 1000.
        assertEquals("Beta", title(list, 0));

        ((Spinner) library.findViewById(R.id.library_sort)).setSelection(1);
        // Choosing entry 1 of the sort spinner requeries the list; idling lets that run before the
        // first row is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alpha", title(list, 0));

        // A new activity also shows Alpha first, so the sort choice outlives the activity.
        LibraryActivity again = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertEquals("Alpha", title((ListView) again.findViewById(R.id.library_list), 0));
    }

    @Test
    public void refreshDownloadsTheActiveLoansNotAlreadyOnTheDevice() throws Exception {
        acceptPrivacyPolicy();
        StubServer server = StubServer.start();
        // A single worker thread: waiting on a no-op submitted after the refresh proves the
        // refresh task has run.
        ExecutorService background = Executors.newSingleThreadExecutor();
        // AsyncTasks run on that thread instead of Robolectric's paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Behind an earlier login: demo's loans are sample.epub (data file) and sample.pdf, already here.
        server.addLoan("local", "demo", "sample.pdf");
        // The login and the library address point at the stub, so the refresh fetches demo's loans
        // from it.
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit().putString("user", "demo")
                .putString("password", "demo").putString("libraryUrl", StubServer.url()).commit();
        // A book already on the device with a resource id of its own; the token written must name
        // a different one.
        addRow("harbour.pdf", "Harbour Notes", 0, "urn:uuid:9a7e5d3c-1b2f-4e6a-8c0d-4f3e2d1c0b9a");
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();

        library.findViewById(R.id.library_refresh).performClick();
        // Waits for the refresh task first; finishEngineWork then drains the engine thread and the
        // main looper.
        background.submit(new Runnable() {
            public void run() {
            }
        }).get();
        finishEngineWork();

        // Exactly one .acsm token is written to book storage by the refresh.
        String[] tokens = storage.getBookStorageFolder().list((dir, name) -> name.endsWith(".acsm"));
        assertEquals(1, tokens.length);
        String token = new String(Files.readAllBytes(new File(storage.getBookPathFromFilename(tokens[0])).toPath()), "UTF-8");
        assertTrue(token.contains("urn:uuid:6f1c3b0e-2a44-4f5e-9d7a-1b2c3d4e5f60"));
        ListView list = (ListView) library.findViewById(R.id.library_list);
        // The list holds two books: Harbour Notes and one more, added by the refresh.
        assertEquals(2, list.getAdapter().getCount());
        // Stops the worker thread once its tasks are done.
        background.shutdownNow();
    }
}
