package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Base64;

import com.peldevo.cloud.Annotation;
import com.peldevo.cloud.BookMetadata;
import com.peldevo.cloud.CloudAdapter;
import com.peldevo.cloud.CloudError;
import com.peldevo.cloud.CloudHttpError;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.DownloadAnnotationsOperation;
import com.peldevo.cloud.DownloadLocationsOperation;
import com.peldevo.cloud.FulfilledBook;
import com.peldevo.cloud.ListBooksOperation;
import com.peldevo.cloud.ReadingLocation;
import com.peldevo.cloud.RestrictedCloudOperation;
import com.peldevo.cloud.UploadBookOperation;
import com.peldevo.cloud.UploadLocationOperation;
import com.peldevo.cloud.VectorClock;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.ServiceHost;
import stubs.server.StubServer;

/** Cloud sync (job 10) through DLReaderApplication, CloudService and CloudContentAdapter, with a stored token. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    static final String USER = "urn:uuid:5b1e0c3a-7d2f-4c61-9a8e-2f4b6c8d0e13";
    static final String DISTRIBUTOR = "urn:uuid:00000000-0000-0000-0000-000000000001";

    DLReaderApplication app;
    StubServer server;
    ServiceHost cloud;
    String bookUUID;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (DLReaderApplication) RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(DLReaderApplication.class, "m_jni", null);
        app.initializeRMSDK();
        server = StubServer.start();
        cloud = new ServiceHost(CloudService.class);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    static String deviceID() {
        return Base64.encodeToString(DRMProcessorClient.getInstance().getDeviceFingerprint(), Base64.NO_WRAP);
    }

    /** The token an earlier exchange left on this device for the user. */
    static void storeToken(Context app, StubServer server, String user) {
        String[] token = server.cloud().issueToken(user, deviceID(), "This device", app.getPackageName(), "OdiloApp");
        AccessTokenStore.addToken(app, user, token[0], token[1]);
    }

    /** A book fulfilled on this device for USER (as its licence gave it), uploaded to the cloud by the program. */
    private Cursor fulfilledCloudBook() throws Exception {
        storeToken(app, server, USER);
        Files.copy(app.getAssets().open("sample_books/The_Library_at_Night.epub"),
                new File(new StorageUtil(app).getBookPathFromFilename("orchard.epub")).toPath());
        bookUUID = CloudService.calculateFulfilledBookUUID(DISTRIBUTOR, "urn:uuid:res-1", USER);
        ContentValues row = new ContentValues();
        row.put("file_name", "orchard.epub");
        row.put("dc_title", "The Silent Orchard");
        row.put("cloud_uuid", bookUUID);
        row.put("cloud_user_id", CloudService.removePrefix(USER, CloudService.PREFIX_URN_UUID));
        row.put("cloud_status", 0);
        app.getContentResolver().insert(DLReaderDataCommon.Books.getContentURI(app), row);
        FulfilledBook book = new FulfilledBook();
        book.setUUID(bookUUID);
        book.setDistributor(DISTRIBUTOR);
        book.setResource("urn:uuid:res-1");
        book.setUserUUID(USER);
        book.setFulfillment("f-1");
        BookMetadata metadata = new BookMetadata();
        metadata.setTitle("The Silent Orchard");
        metadata.setFormat("application/epub+zip");
        book.setMetadata(metadata);
        app.submitCloudOperation(new UploadBookOperation(bookUUID, book), USER);
        cloud.settle();
        Cursor c = app.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(app),
                new String[] { "cloud_status", "cloud_reading_locations_url", "cloud_annotations_url" }, null, null, null);
        c.moveToFirst();
        return c;
    }

    /** Runs an operation with another device's token for the same user, as that device would. */
    private void asOtherDevice(RestrictedCloudOperation operation) {
        String[] token = server.cloud().issueToken(USER, "other-device", "Tablet", app.getPackageName(), "OdiloApp");
        operation.setContext(app);
        operation.setStoprEndpoint("localhost", 8765);
        operation.setStoprAccessToken(token[0], token[1]);
        app.bindService(new Intent(app, CloudService.class), operation, Context.BIND_AUTO_CREATE);
        cloud.settle();
    }

    @Test
    public void scratchOpen() throws Exception {
        fulfilledCloudBook();
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("privacyPolicy", true)
                .putInt("eulaVersion", app.getResources().getInteger(R.integer.eulaVersion)).commit();
        LibraryActivity library = org.robolectric.Robolectric.buildActivity(LibraryActivity.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) library.findViewById(R.id.library_list);
        System.out.println("ROWS " + list.getAdapter().getCount());
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent next = org.robolectric.Shadows.shadowOf(library).getNextStartedActivity();
        System.out.println("NEXT " + next);
        ReadActivity read = org.robolectric.Robolectric.buildActivity(ReadActivity.class, next).setup().get();
        cloud.settle();
        System.out.println("READ finishing=" + read.isFinishing());
    }

    @Test
    public void uploadedBookGetsItsCloudLinks() throws Exception {
        Cursor book = fulfilledCloudBook();
        assertEquals(2, book.getInt(0));
        assertEquals("/books/fulfilled/" + bookUUID + "/reading_locations/", book.getString(1));
        assertEquals("/books/fulfilled/" + bookUUID + "/annotations/", book.getString(2));
    }

    @Test
    public void readingLocationsGoUpAndComeDownPerDevice() throws Exception {
        String locations = fulfilledCloudBook().getString(1);
        ReadingLocation there = new ReadingLocation();
        there.setBookmark("epubcfi(/6/4!/4/2/1:0)");
        there.setPageNumber(42);
        there.setLastReadTime(System.currentTimeMillis());
        asOtherDevice(new UploadLocationOperation(there, locations, bookUUID));
        ReadingLocation here = new ReadingLocation();
        here.setBookmark("epubcfi(/6/2!/4/2/1:0)");
        here.setPageNumber(3);
        here.setLastReadTime(System.currentTimeMillis() - 60000);

        app.submitCloudOperation(new UploadLocationOperation(here, locations, bookUUID), USER, 1);
        app.submitCloudOperation(new DownloadLocationsOperation(locations, bookUUID), USER, 1);
        cloud.settle();

        Cursor rows = app.getContentResolver().query(DLReaderDataCommon.ReadingLocations.getContentURI(app),
                new String[] { "device_name", "page_number", "device_id" }, "cloud_uuid=?", new String[] { bookUUID }, null);
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("Tablet", rows.getString(0));
        assertEquals(42, rows.getInt(1));
        rows.moveToNext();
        assertEquals(3, rows.getInt(1));
        assertEquals(deviceID(), rows.getString(2));
    }
}
