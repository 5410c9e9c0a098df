/*
 * Runs BookmarkListActivity against the content provider with no reading engine: setUp creates an
 * empty book file and a book row marked as on the device, and each test inserts bookmark rows for
 * that book before opening the screen. The list fills through a background loader, so awaitRows
 * polls the main looper until the expected count appears. The tests cover hiding rows awaiting
 * cloud deletion, returning a chosen location, and deleting a row through the long-click menu.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.peldevo.reader.jni.RMBook;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {

    private DLReaderApplication app;
    private Uri bookUri;

    @Before
    public void setUp() throws Exception {
        app = (DLReaderApplication) RuntimeEnvironment.getApplication();
        // The static m_jni is cleared, because static fields persist between tests while the
        // application does not.
        ReflectionHelpers.setStaticField(DLReaderApplication.class, "m_jni", null);
        // An empty file is enough, as only its existence at the book path matters here.
        new FileOutputStream(new StorageUtil(app).getBookPathFromFilename("book.epub")).close();
        ContentValues book = new ContentValues();
        // The book is marked as held on the device.
        book.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
        book.put("file_name", "book.epub");
        bookUri = app.getContentResolver().insert(DLReaderDataCommon.Books.getContentURI(app), book);
        // currentBook is set to a fresh RMBook.
        app.currentBook = new RMBook();
    }

    private void bookmark(String start, int deletionPending) {
        ContentValues values = new ContentValues();
        values.put("bookmark_type", "bookmark");
        values.put("book_id", bookUri.getLastPathSegment());
        values.put("start_location", start);
        values.put("page_number", 3);
        // A value of 1 marks the row as awaiting deletion in the cloud, and such rows are left out
        // of the list.
        values.put("cloud_deletion_is_pending", deletionPending);
        app.getContentResolver().insert(DLReaderDataCommon.Bookmarks.getContentURI(app), values);
    }

    private BookmarkListActivity open() {
        // The screen needs both the book's URI and its row id, taken from the last path segment.
        Intent intent = new Intent().putExtra("uri", bookUri).putExtra("currentBookID", bookUri.getLastPathSegment());
        return Robolectric.buildActivity(BookmarkListActivity.class, intent).setup().get();
    }

    /** The loader queries on a background thread; waits (at most 2 s) for the list to show count rows. */
    private void awaitRows(ListView list, int count) throws InterruptedException {
        for (int i = 0; i < 100 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(20);
            // Each idle delivers any finished loader result to the adapter. The assertion after
            // the loop reports the count actually seen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void listsTheBooksBookmarksAndChoosingOneGoesThere() throws Exception {
        bookmark("#loc(a)", 0);
        // This row awaits cloud deletion, so only the first bookmark is expected to show.
        bookmark("#loc(gone)", 1);
        BookmarkListActivity host = open();
        ListView list = (ListView) host.findViewById(android.R.id.list);

        awaitRows(list, 1);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));

        // Choosing a row finishes the screen with RESULT_OK and passes back that row's start
        // location as Location.
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals("#loc(a)", shadowOf(host).getResultIntent().getStringExtra("Location"));
    }

    @Test
    public void deletingWithoutACloudCopyRemovesTheRow() throws Exception {
        bookmark("#loc(a)", 0);
        BookmarkListActivity host = open();
        ListView list = (ListView) host.findViewById(android.R.id.list);
        awaitRows(list, 1);
        long id = list.getItemIdAtPosition(0);

        // The long-click listener is called directly with the row's id, which opens the option
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, id);
        // Item 1 of the dialog deletes the row. With no cloud copy, the row is removed at once
        // rather than marked as pending.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        Uri row = ContentUris.withAppendedId(DLReaderDataCommon.Bookmarks.getContentURI(app), id);
        // A query by the deleted row's id returns no rows.
        Cursor cursor = app.getContentResolver().query(row, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        // The loader reloads after the delete, so the list empties too.
        awaitRows(list, 0);
    }
}
