/*
 * Sets up, before every test, a Robolectric device whose external storage reads as mounted, a
 * freshly started engine, a started StubServer and a ServiceHost for CloudService, and stops the
 * server after the test. Subclasses then arrange device state through the helpers: activation
 * records written as XML, a token issued by the server and stored locally, and a book file with
 * its Books row. fulfilledCloudBook builds on fulfilledBook and relies on the bookUUID that
 * fulfilledBook sets, which later helpers and tests also read. settle drains the engine queue
 * before the cloud service, so work the engine hands onward is included.
 */
package com.peldevo.reader;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.util.Base64;

import com.peldevo.cloud.BookMetadata;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.FulfilledBook;
import com.peldevo.cloud.UploadBookOperation;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.ServiceHost;
import stubs.server.StubServer;

/** A started device (engine, mounted storage) with the stand-in server and the cloud service running. */
public abstract class CloudFixture {

    /**
     * Distributor id written into every fulfilled row and FulfilledBook, and one of the three
     * inputs from which the book's cloud UUID is calculated.
     */
    static final String DISTRIBUTOR = "urn:uuid:00000000-0000-0000-0000-000000000001";
    /** The Silent Orchard, a book of the library stand-in (stubs/host/data/books.txt), with a cover in the cloud. */
    static final String RESOURCE = "urn:uuid:3d9f2c41-7b5e-4a08-8c1d-2e6f7a8b9c0d";
    /** The Lighthouse Keeper, a book of the library stand-in whose cover the cloud lacks. */
    static final String COVERLESS = "urn:uuid:6f1c3b0e-2a44-4f5e-9d7a-1b2c3d4e5f60";

    DLReaderApplication app;
    StubServer server;
    ServiceHost cloud;
    /**
     * Set by fulfilledBook and never cleared, so it holds the UUID of the last book fulfilled;
     * tests look up the server's annotations and reading locations under it.
     */
    String bookUUID;

    @Before
    public void startDevice() {
        // Storage is marked mounted before the engine starts, so the engine is initialized with it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (DLReaderApplication) RuntimeEnvironment.getApplication();
        // Clears the static engine handle left over from an earlier test in the same JVM, so that
        // initializeRMSDK below starts the engine again.
        ReflectionHelpers.setStaticField(DLReaderApplication.class, "m_jni", null);
        app.initializeRMSDK();
        server = StubServer.start();
        // A new host for each test; it runs CloudService work and lets tests wait on it with
        // settle and settleUntil.
        cloud = new ServiceHost(CloudService.class);
    }

    @After
    public void stopServer() {
        // Only the server needs stopping here; the engine handle and the cloud host are replaced
        // by the next startDevice.
        StubServer.stop();
    }

    /**
     * Base64 of the engine's device fingerprint with no line breaks; the same string is sent to
     * issueToken and stored as device_id in reading locations, so tests can tell this device's
     * rows from another device's.
     */
    static String deviceID() {
        return Base64.encodeToString(DRMProcessorClient.getInstance().getDeviceFingerprint(), Base64.NO_WRAP);
    }

    /** The activation records earlier activations left on this device (the licence stand-in makes none). */
    void deviceActivations(String... userAndUsername) throws Exception {
        // The arguments are read in pairs, user then username, so their count must be even; with
        // none, the file holds an empty activationInfo element. For example ("u1", "", "u2",
        // "demo") yields two activation elements.
        StringBuilder xml = new StringBuilder("<activationInfo>");
        for (int i = 0; i < userAndUsername.length; i += 2) {
            xml.append("<activation user=\"").append(userAndUsername[i]).append("\" username=\"").append(userAndUsername[i + 1])
                    .append("\" authProvider=\"Velvitro\" userCertificate=\"\" authenticationCertificate=\"\"/>");
        }
        // Files.write truncates any existing file, so each call replaces every earlier activation
        // record.
        Files.write(new File(new StorageUtil(app).getXMLFileStoragePath(), "activation.xml").toPath(),
                xml.append("</activationInfo>").toString().getBytes("UTF-8"));
    }

    /** The token an earlier token exchange left on this device for the user. */
    void storeToken(String user) {
        // Issued for this device's fingerprint under the name "This device", the name a second
        // device later sees in the reading-location offer; the returned pair is stored as token[0]
        // and token[1].
        String[] token = server.cloud().issueToken(user, deviceID(), "This device", app.getPackageName(), "OdiloApp");
        AccessTokenStore.addToken(app, CloudService.addPrefix(user, CloudService.PREFIX_URN_UUID), token[0], token[1]);
    }

    /** A book fulfilled on this device for the user: its file, and its row as the licence gave it. */
    void fulfilledBook(String user, String resource) throws Exception {
        // Every fulfilled book reuses the same sample file saved as orchard.epub, whatever the
        // resource; REPLACE_EXISTING lets a test call this twice, as the second-device scenario
        // does.
        Files.copy(app.getAssets().open("sample_books/The_Library_at_Night.epub"),
                new File(new StorageUtil(app).getBookPathFromFilename("orchard.epub")).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Derived from distributor, resource and user, so the same loan gets the same UUID on
        // every device; kept in bookUUID for the upload and the assertions.
        bookUUID = CloudService.calculateFulfilledBookUUID(DISTRIBUTOR, resource, user);
        ContentValues row = new ContentValues();
        row.put("file_name", "orchard.epub");
        row.put("dc_title", "The Silent Orchard");
        row.put("dc_format", "application/epub+zip");
        row.put("cloud_uuid", bookUUID);
        // The row stores the user without its URN prefix, while the cloud UUID above is calculated
        // from the user as given.
        row.put("cloud_user_id", CloudService.removePrefix(user, CloudService.PREFIX_URN_UUID));
        row.put("distributor_id", DISTRIBUTOR);
        row.put("resource_id", resource);
        row.put("fulfillment_id", "f-1");
        row.put("cloud_status", 0);
        app.getContentResolver().insert(DLReaderDataCommon.Books.getContentURI(app), row);
    }

    /** As fulfilledBook, and uploaded to the cloud by the program; returns its reading locations and annotations links. */
    String[] fulfilledCloudBook(String user) throws Exception {
        return fulfilledCloudBook(user, RESOURCE);
    }

    String[] fulfilledCloudBook(String user, String resource) throws Exception {
        fulfilledBook(user, resource);
        // Mirrors the row inserted above (same UUID, distributor, resource, fulfillment id f-1 and
        // title), so the upload describes that very book.
        FulfilledBook book = new FulfilledBook();
        book.setUUID(bookUUID);
        book.setDistributor(DISTRIBUTOR);
        book.setResource(resource);
        book.setUserUUID(user);
        book.setFulfillment("f-1");
        BookMetadata metadata = new BookMetadata();
        metadata.setTitle("The Silent Orchard");
        metadata.setFormat("application/epub+zip");
        book.setMetadata(metadata);
        // The upload runs inside the cloud service; settling waits for it, after which the Books
        // row holds the links the cloud returned.
        app.submitCloudOperation(new UploadBookOperation(bookUUID, book), user);
        cloud.settle();
        // There is no selection and only the first row is read, so this relies on the Books table
        // holding just the book fulfilled above.
        Cursor c = app.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(app),
                new String[] { "cloud_reading_locations_url", "cloud_annotations_url" }, null, null, null);
        c.moveToFirst();
        // Index 0 is the reading-locations link and index 1 the annotations link, in projection
        // order; callers pick them by these indexes.
        String[] links = { c.getString(0), c.getString(1) };
        c.close();
        return links;
    }

    /** Lets the engine thread finish what it was given, then the cloud service and the main thread. */
    void settle() throws Exception {
        // An empty task queued on the engine thread completes, and get returns, only after
        // everything queued before it has run.
        DLReaderApplication.submitRMSDKOperation(new Runnable() {
            public void run() {
            }
        }).get();
        // The cloud host is drained second so it also handles whatever the finished engine work
        // passed to it.
        cloud.settle();
    }

    /**
     * Closes the cursor after reading its size, so callers can count a query in one expression, as
     * inside settleUntil predicates.
     */
    static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }
}
