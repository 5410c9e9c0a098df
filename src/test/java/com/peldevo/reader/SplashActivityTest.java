/*
 * Tests the launcher's start flow. SplashActivity is the package's launch activity, and its
 * routing happens in delayed work on the paused main looper. A new user is sent to the account
 * screen once the sample books are copied. A user with saved library credentials goes to the web
 * catalogue, or to the library once a book row marked as on the device exists. A library book
 * found in an older external folder is moved back into the book folder, and the start continues
 * only after the result dialog is dismissed.
 */
package com.peldevo.reader;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.webkit.CookieManager;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherCopiesTheSampleBooksAndRoutesANewUserToTheAccountScreen() {
        // Storage must read as mounted for the sample books to be copied into the book folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Three simulated seconds let the splash's delayed start run on the main looper.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(context.getSharedPreferences("viewerPreferences", 0).getBoolean("sampleBooksCopied", false));
        // At least three files must be in the book folder; the exact number of samples is not
        // fixed here.
        assertTrue(new StorageUtil(context).getBookStorageFolder().list().length >= 3);
    }

    @Test
    public void booksOfTheOldDigitalEditionsFolderAreMovedAndTheStartGoesOnAfterTheResult() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the calling thread, so the move of the old book finishes within
        // the main looper idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // a book of the library whose file lies where an earlier version kept the books
        File moved = new File(new StorageUtil(context).getBookStorageFolder(), "old.epub");
        assertTrue(moved.createNewFile());
        ContentValues book = new ContentValues();
        book.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
        book.put("file_name", "old.epub");
        // DEVICE status marks the row as a book held on this device.
        context.getContentResolver().insert(DLReaderDataCommon.Books.getContentURI(context), book);
        File old = new File(Environment.getExternalStorageDirectory(), "Digital Editions");
        old.mkdirs();
        assertTrue(moved.renameTo(new File(old, "old.epub")));

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        DialogFragment result = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("copyBooksResultDialog");
        // The file is already back in the book folder while the result dialog is still showing.
        assertTrue(moved.exists());

        ((AlertDialog) result.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(AccountActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a fresh splash from the launch intent, runs three simulated seconds and returns the
     * activity it started. The result is null if it started none, which would fail at
     * getComponent.
     */
    private Intent launch(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void loggedInUserGoesToTheCatalogueWithoutBooksAndToTheLibraryWithThem() {
        // The local server answers the login; stopping it in finally keeps a failed assertion from
        // leaving it running for later tests.
        StubServer.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Context context = RuntimeEnvironment.getApplication();
            // An earlier login left the library account in the preferences.
            context.getSharedPreferences("viewerPreferences", 0).edit().putString("user", "demo")
                    .putString("password", "demo").putString("libraryUrl", StubServer.url()).commit();

            Intent store = launch(context);
            assertEquals(WebStoreActivity.class.getName(), store.getComponent().getClassName());
            // The catalogue address is the saved libraryUrl followed by /opac/?client=app#1.
            assertEquals(StubServer.url() + "/opac/?client=app#1", store.getStringExtra(WebStoreActivity.STORE_URL));
            // The launch logged in with the saved credentials and left a session cookie for the
            // server in the WebView cookie store.
            assertTrue(CookieManager.getInstance().getCookie(StubServer.url()).startsWith("JSESSIONID="));

            ContentValues book = new ContentValues();
            book.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
            // Uses the first .epub among the sample books the first launch copied. A DEVICE row
            // for it makes the second launch go to the library instead of the catalogue.
            book.put("file_name", new StorageUtil(context).getBookStorageFolder().list((dir, name) -> name.endsWith(".epub"))[0]);
            context.getContentResolver().insert(DLReaderDataCommon.Books.getContentURI(context), book);
            assertEquals(LibraryActivity.class.getName(), launch(context).getComponent().getClassName());
        } finally {
            StubServer.stop();
        }
    }
}
