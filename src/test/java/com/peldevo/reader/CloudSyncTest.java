/*
 * Drives cloud synchronisation end to end on top of CloudFixture: a user's book is fulfilled and
 * uploaded, a second device is simulated either by running operations under another token
 * (asOtherDevice) or by emptying the tables and swapping the stored token, and the bookshelf and
 * reader activities are driven under Robolectric. Assertions read both the local content provider
 * tables and the server's own copies of annotations and reading locations, so each test checks
 * that a change made on one side shows on the other. Waits always go through settle or
 * cloud.settleUntil, since the work spans the engine thread, the cloud service and the main
 * looper.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.peldevo.cloud.Annotation;
import com.peldevo.cloud.CloudAdapter;
import com.peldevo.cloud.CloudError;
import com.peldevo.cloud.CloudHttpError;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.DownloadAnnotationsOperation;
import com.peldevo.cloud.ListBooksOperation;
import com.peldevo.cloud.ReadingLocation;
import com.peldevo.cloud.RestrictedCloudOperation;
import com.peldevo.cloud.UploadAnnotationOperation;
import com.peldevo.cloud.UploadLocationOperation;
import com.peldevo.cloud.VectorClock;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Cloud sync (job 10) through DLReaderApplication, CloudService and CloudContentAdapter, with a stored token. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends CloudFixture {

    /**
     * The user every test acts as; it carries the URN prefix, which CloudFixture strips for the
     * row's cloud_user_id.
     */
    static final String USER = "urn:uuid:5b1e0c3a-7d2f-4c61-9a8e-2f4b6c8d0e13";

    /** Runs an operation with another device's token for the same user, as that device would. */
    private void asOtherDevice(RestrictedCloudOperation operation) {
        // The token is issued for a device id other than this one and named Tablet, so the data
        // the operation writes belongs to that device and the offer later shows that name.
        String[] token = server.cloud().issueToken(USER, "other-device", "Tablet", app.getPackageName(), "OdiloApp");
        // The operation is configured by hand with context, the server's endpoint and the token,
        // then bound to CloudService as a service connection; binding is what runs it, and
        // settling waits for it.
        operation.setContext(app);
        operation.setStoprEndpoint("localhost", 8765);
        operation.setStoprAccessToken(token[0], token[1]);
        app.bindService(new Intent(app, CloudService.class), operation, Context.BIND_AUTO_CREATE);
        cloud.settle();
    }

    /** Another device of the user has just read the book up to chapter 3 (its page 3). */
    private void otherDeviceReadToChapter3(String locations) {
        ReadingLocation there = new ReadingLocation();
        // The stored page number is 2 while the offer checked later shows 3, so the stored value
        // counts from zero.
        there.setBookmark("OEBPS/chapter3.xhtml#point(0)");
        there.setPageNumber(2);
        // Stamped with the current time, so it is the most recent location the cloud holds for the
        // book.
        there.setLastReadTime(System.currentTimeMillis());
        asOtherDevice(new UploadLocationOperation(there, locations, bookUUID));
    }

    private LibraryActivity shelf() {
        // Accepting the policy for the current EULA version up front keeps the privacy fragment
        // from covering the shelf.
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit().putBoolean("privacyPolicy", true)
                .putInt("eulaVersion", app.getResources().getInteger(R.integer.eulaVersion)).commit();
        return Robolectric.buildActivity(LibraryActivity.class).setup().get();
    }

    /** The bookshelf after a tap on Refresh, once the library platform (its loans task run at once) and the cloud have answered. */
    private LibraryActivity refreshedShelf() throws Exception {
        // AsyncTasks run on the calling thread, so the loans request that Refresh starts has
        // finished when performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LibraryActivity library = shelf();
        library.findViewById(R.id.library_refresh).performClick();
        settle();
        return library;
    }

    private ActivityController<ReadActivity> openInReader() {
        return openInReader(shelf());
    }

    /** Opens the first book of the bookshelf in the reader, as a tap on it does. */
    private ActivityController<ReadActivity> openInReader(LibraryActivity library) {
        ListView list = (ListView) library.findViewById(R.id.library_list);
        // Clicking position 0 only records an intent for ReadActivity; that intent is then used to
        // build and set up the reader.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        return Robolectric.buildActivity(ReadActivity.class, shadowOf(library).getNextStartedActivity()).setup();
    }

    /**
     * Highlights get an end location made by turning (0) into (9), e.g.
     * OEBPS/chapter2.xhtml#point(0) becomes OEBPS/chapter2.xhtml#point(9); bookmarks get none. The
     * vector clock starts with one increment of clockKey, so it reads clockKey: 1.
     */
    private Annotation annotation(String type, String start, String note, String clockKey, long modified) {
        Annotation a = new Annotation();
        a.setAnnotationType(type);
        a.setStartLocation(start);
        a.setEndLocation(type.equals("highlight") ? start.replace("(0)", "(9)") : null);
        a.setNotes(note);
        a.setDateModified(modified);
        VectorClock clock = new VectorClock();
        clock.incrementKey(clockKey);
        a.setVclock(clock);
        return a;
    }

    /**
     * Columns come back as type, note, cloud UUID and vclock, so callers read the note at index 1
     * and the clock at index 3.
     */
    private Cursor bookmarks(String selection, String... args) {
        return app.getContentResolver().query(DLReaderDataCommon.Bookmarks.getContentURI(app),
                new String[] { "bookmark_type", "note", "cloud_uuid", "vclock" }, selection, args, null);
    }

    /** The "go to the page read on another device?" dialog on show, if any. */
    private static AlertDialog offer(ActivityController<ReadActivity> reader) {
        // The offer is a DialogFragment found by its tag; it stays null until the reader has heard
        // from the cloud, which is why callers poll for it with settleUntil.
        DialogFragment offer = (DialogFragment) reader.get().getSupportFragmentManager()
                .findFragmentByTag("fragment_reading_location");
        return offer == null ? null : (AlertDialog) offer.getDialog();
    }

    @Test
    public void readingLocationOfAnotherDeviceIsOfferedOnOpenAndOursGoesUpWhenLeaving() throws Exception {
        // The other device's location goes up after our own upload, through the reading-locations
        // link at index 0.
        storeToken(USER);
        otherDeviceReadToChapter3(fulfilledCloudBook(USER)[0]);

        ActivityController<ReadActivity> reader = openInReader();
        // Waits for the dialog to appear, then settles so any work still queued behind it finishes
        // before it is read.
        cloud.settleUntil(() -> offer(reader) != null);
        settle();
        AlertDialog offer = offer(reader);
        // Only the text before " at " is compared, and the last two format arguments are empty, so
        // the check covers the page number and the device name and ignores whatever the rest fills
        // in.
        assertTrue(shadowOf(offer).getMessage().toString().contains(
                String.format(app.getString(R.string.most_recent_page_2), 3, "Tablet", "", "").split(" at ")[0]));
        // Accepting moves the reader to chapter 3; pausing afterwards is expected to store this
        // device's own location, which the query below checks.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        reader.pause();
        settle();

        // Filtered by deviceID(), so the other device's location, which has the same bookmark,
        // cannot satisfy the check.
        Cursor ours = app.getContentResolver().query(DLReaderDataCommon.ReadingLocations.getContentURI(app),
                new String[] { "bookmark" }, "device_id=?", new String[] { deviceID() }, null);
        assertTrue(ours.moveToFirst());
        assertEquals("OEBPS/chapter3.xhtml#point(0)", ours.getString(0));
        ours.close();
    }

    @Test
    public void annotationsGoUpComeDownAndADeletedOneIsDeletedInTheCloud() throws Exception {
        storeToken(USER);
        // Index 1 is the annotations link.
        String annotations = fulfilledCloudBook(USER)[1];
        // The other device's highlight goes up first, so opening the book should bring it down as
        // the only local annotation.
        asOtherDevice(new UploadAnnotationOperation(
                annotation("highlight", "OEBPS/chapter2.xhtml#point(0)", "theirs", "other", 1000), annotations));
        ActivityController<ReadActivity> reader = openInReader();
        // Waits until that highlight has been downloaded into the Bookmarks table.
        cloud.settleUntil(() -> count(bookmarks(null)) == 1);
        View bookmarkButton = reader.get().findViewById(R.id.add_bookmark_button);
        // One press bookmarks the current page; after settling it is expected both on the server
        // (two annotations) and locally with a cloud UUID, showing it was uploaded and linked
        // back.
        bookmarkButton.performClick();
        settle();

        assertEquals(2, server.cloud().annotations(USER, bookUUID).size());
        Cursor local = bookmarks("cloud_uuid IS NOT NULL");
        assertEquals(2, local.getCount());
        local.close();

        // A second press on the same page removes the bookmark; the server keeps it flagged
        // deleted instead of dropping it, while locally only the downloaded highlight is left.
        bookmarkButton.performClick();
        settle();
        assertTrue(server.cloud().annotations(USER, bookUUID).toString().contains("\"deleted\":true"));
        Cursor left = bookmarks(null);
        assertTrue(left.moveToFirst());
        assertEquals(1, left.getCount());
        assertEquals("theirs", left.getString(1));
        left.close();
    }

    @Test
    public void concurrentEditsAreDecidedByTheLaterChangeAndMergeTheirClocks() throws Exception {
        storeToken(USER);
        String annotations = fulfilledCloudBook(USER)[1];
        asOtherDevice(new UploadAnnotationOperation(
                annotation("bookmark", "OEBPS/chapter2.xhtml#point(0)", "theirs", "other", 1000), annotations));
        // The server's JSON for the other device's bookmark supplies the uuid and self link that
        // the local row below reuses, so both sides describe one annotation.
        JSONObject cloudCopy = new JSONObject(server.cloud().annotations(USER, bookUUID).get(0));
        // The local edit has the later date_last_modified (2000 against 1000) and a clock mine: 1
        // that neither follows nor precedes other: 1, so the two edits are concurrent.
        ContentValues mine = new ContentValues();
        mine.put("book_id", 1);
        mine.put("bookmark_type", "bookmark");
        mine.put("start_location", "OEBPS/chapter2.xhtml#point(0)");
        mine.put("page_number", 1);
        mine.put("note", "mine, later");
        mine.put("cloud_uuid", cloudCopy.getString("uuid"));
        mine.put("cloud_url", cloudCopy.getJSONObject("_links").getJSONObject("self").getString("href"));
        mine.put("date_last_modified", 2000);
        mine.put("vclock", "{\"mine\":1}");
        app.getContentResolver().insert(DLReaderDataCommon.Bookmarks.getContentURI(app), mine);

        // The download compares the two copies; the later date wins, so the server is expected to
        // get the local note with a clock holding both keys at 1.
        app.submitCloudOperation(new DownloadAnnotationsOperation(annotations, bookUUID), USER, 1);
        cloud.settle();
        JSONObject merged = new JSONObject(server.cloud().annotations(USER, bookUUID).get(0));
        assertEquals("mine, later", merged.getString("notes"));
        assertEquals(1, merged.getJSONObject("vclock").getInt("other"));
        assertEquals(1, merged.getJSONObject("vclock").getInt("mine"));

        // Now the local copy is older (500 against 2000), and its clock mine: 2 still lacks the
        // other key that the server's clock other: 1, mine: 1 has, so the edits are again
        // concurrent and the server's note should win.
        mine.put("note", "mine, earlier");
        mine.put("vclock", "{\"mine\":2}");
        mine.put("date_last_modified", 500);
        // No selection, so every Bookmarks row is rewritten; there is only the one inserted above.
        app.getContentResolver().update(DLReaderDataCommon.Bookmarks.getContentURI(app), mine, null, null);
        app.submitCloudOperation(new DownloadAnnotationsOperation(annotations, bookUUID), USER, 1);
        cloud.settle();
        Cursor row = bookmarks(null);
        row.moveToFirst();
        // The note comes back from the server while the stored clock keeps mine at 2, the larger
        // of 2 and 1, as merging the two clocks gives.
        assertEquals("mine, later", row.getString(1));
        assertEquals(2, new JSONObject(row.getString(3)).getInt("mine"));
        row.close();
    }

    @Test
    public void anUnauthorizedAnswerDropsTheStoredToken() {
        // A token the server never issued, so the first request is answered with 401.
        AccessTokenStore.addToken(app, USER, "expired", "secret");
        final CloudError[] error = new CloudError[1];
        // The adapter only records the error; the one-element array lets the anonymous class write
        // to a local.
        app.submitCloudOperation(new ListBooksOperation(), USER, 0, null, new CloudAdapter() {
            @Override
            public void receiveError(CloudError e, Intent request) {
                error[0] = e;
            }
        });
        cloud.settle();

        // After the 401 the token stored for USER is expected to be gone.
        assertEquals(401, ((CloudHttpError) error[0]).getStatusCode());
        assertNull(AccessTokenStore.getToken(app, USER));
    }

    @Test
    public void withoutATokenNoneComesUnlessTheLicenceSignsTheChallenge() throws Exception {
        // An anonymous activation and another user's: this device holds no activation of USER.
        deviceActivations("urn:uuid:0a0a0a0a-0000-4000-8000-00000000000a", "", "urn:uuid:0b0b0b0b-0000-4000-8000-00000000000b", "demo");

        // No token is stored, so the operation has to try to obtain one; with no activation of
        // USER on the device, none is expected to be stored.
        app.submitCloudOperation(new ListBooksOperation(), USER, 1);
        settle();

        assertNull(AccessTokenStore.getToken(app, USER));
    }

    @Test
    public void theShelfPutsItsBookInTheCloudWhereASecondDeviceFindsThePageAndBookmarkSetHere() throws Exception {
        // Behind an earlier activation and token exchange, with a loan fulfilled here.
        deviceActivations(USER, "demo");
        storeToken(USER);
        fulfilledBook(USER, RESOURCE);
        // Refresh with a fulfilled row that is not yet uploaded is expected to upload the book,
        // mark it CLOUD_AND_DEVICE and save its cover at thumbnail_url.
        LibraryActivity library = refreshedShelf();
        Cursor book = app.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(app),
                new String[] { "cloud_status", "thumbnail_url" }, null, null, null);
        assertTrue(book.moveToFirst());
        assertEquals(DLReaderDataCommon.CloudStatus.CLOUD_AND_DEVICE, book.getInt(0));
        // thumbnail_url holds a local file path; a non-empty file shows the cover was fetched.
        assertTrue(new File(book.getString(1)).length() > 0);
        book.close();

        ActivityController<ReadActivity> reader = openInReader(library);
        // The reader's private mCloudUserID is polled by reflection; the page turns and the
        // bookmark wait until it is set.
        cloud.settleUntil(() -> ReflectionHelpers.getField(reader.get(), "mCloudUserID") != null);
        PageTurner turner = Reading.turner(reader.get());
        // Two taps near the right edge at mid-height turn two pages, so the bookmark and location
        // sit on page 3, which the second device's offer later names.
        Reading.tap(turner.getCurrentView(), turner.getWidth() - 10, turner.getHeight() / 2);
        Reading.tap(turner.getCurrentView(), turner.getWidth() - 10, turner.getHeight() / 2);
        reader.get().findViewById(R.id.add_bookmark_button).performClick();
        settle();
        // Tearing the reader down through pause, stop and destroy is expected to upload its last
        // reading location, checked just below.
        reader.pause().stop().destroy();
        settle();
        assertEquals(1, server.cloud().annotations(USER, bookUUID).size());
        assertEquals(1, server.cloud().readingLocations(USER, bookUUID).size());

        // A second device of the user, with the same loan and a token of its own.
        for (Uri table : new Uri[] { DLReaderDataCommon.Books.getContentURI(app),
                DLReaderDataCommon.Bookmarks.getContentURI(app), DLReaderDataCommon.ReadingLocations.getContentURI(app) }) {
            // Emptying the Books, Bookmarks and ReadingLocations tables makes this same app act as
            // a second device that knows nothing of the book yet.
            app.getContentResolver().delete(table, null, null);
        }
        // The second token is for device id second-device; clearing the store first leaves it as
        // the only token requests can use.
        String[] token = server.cloud().issueToken(USER, "second-device", "Tablet", app.getPackageName(), "OdiloApp");
        AccessTokenStore.clearTokens(app);
        AccessTokenStore.addToken(app, USER, token[0], token[1]);
        fulfilledBook(USER, RESOURCE);
        // The offer on the second device should name "This device", the name storeToken gave the
        // first device, and page 3.
        ActivityController<ReadActivity> second = openInReader(refreshedShelf());
        cloud.settleUntil(() -> offer(second) != null);
        assertTrue(shadowOf(offer(second)).getMessage().toString().contains(
                String.format(app.getString(R.string.most_recent_page_2), 3, "This device", "", "").split(" at ")[0]));
        // The bookmark set on the first device comes down as the only local annotation, and it is
        // of type bookmark.
        cloud.settleUntil(() -> count(bookmarks(null)) == 1);
        assertEquals(1, count(bookmarks("bookmark_type='bookmark'")));
    }

    @Test
    public void aCloudBookNotOnTheDeviceComesWithItsLocationAndGoesToFulfilmentThoughTheCloudLacksItsCover() throws Exception {
        deviceActivations(USER, "demo");
        storeToken(USER);
        // The book is uploaded under COVERLESS and another device's location is stored for it
        // before every local trace of it is removed.
        otherDeviceReadToChapter3(fulfilledCloudBook(USER, COVERLESS)[0]);
        // Deleting the row and the file leaves the book only in the cloud.
        app.getContentResolver().delete(DLReaderDataCommon.Books.getContentURI(app), null, null);
        new File(new StorageUtil(app).getBookPathFromFilename("orchard.epub")).delete();

        // Refresh is expected to bring the book back as a row and send it to fulfilment, which is
        // refused.
        refreshedShelf();
        String refused = app.getString(R.string.ADEPT_FULFILLMENT_REFUSED);
        // Polls on the refusal message rather than on any dialog, since getLatestAlertDialog
        // returns whichever dialog showed last.
        cloud.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(refused, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        Cursor book = app.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(app),
                new String[] { "dc_title", "thumbnail_url", "file_name" }, null, null, null);
        assertTrue(book.moveToFirst());
        assertEquals("The Silent Orchard", book.getString(0));
        // No thumbnail path, as the cloud holds no cover for this book; the row is created all the
        // same.
        assertNull(book.getString(1));
        // The row's file is the fulfilment token written for the loan, and it names the COVERLESS
        // resource.
        assertTrue(new String(Files.readAllBytes(new File(new StorageUtil(app).getBookPathFromFilename(book.getString(2))).toPath()),
                "UTF-8").contains(COVERLESS));
        book.close();
        // The other device's reading location was downloaded as well, and it carries that device's
        // name, Tablet.
        Cursor location = app.getContentResolver().query(DLReaderDataCommon.ReadingLocations.getContentURI(app),
                new String[] { "device_name" }, "cloud_uuid=?", new String[] { bookUUID }, null);
        assertTrue(location.moveToFirst());
        assertEquals("Tablet", location.getString(0));
        location.close();
    }
}
