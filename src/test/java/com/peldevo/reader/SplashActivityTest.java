package com.peldevo.reader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.CookieManager;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherCopiesTheSampleBooksAndRoutesANewUserToTheAccountScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(context.getSharedPreferences("viewerPreferences", 0).getBoolean("sampleBooksCopied", false));
        assertTrue(new StorageUtil(context).getBookStorageFolder().list().length >= 3);
    }

    private Intent launch(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void loggedInUserGoesToTheCatalogueWithoutBooksAndToTheLibraryWithThem() {
        StubServer.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Context context = RuntimeEnvironment.getApplication();
            // An earlier login left the library account in the preferences.
            context.getSharedPreferences("viewerPreferences", 0).edit().putString("user", "demo")
                    .putString("password", "demo").putString("libraryUrl", StubServer.url()).commit();

            Intent store = launch(context);
            assertEquals(WebStoreActivity.class.getName(), store.getComponent().getClassName());
            assertEquals(StubServer.url() + "/opac/?client=app#1", store.getStringExtra(WebStoreActivity.STORE_URL));
            assertTrue(CookieManager.getInstance().getCookie(StubServer.url()).startsWith("JSESSIONID="));

            ContentValues book = new ContentValues();
            book.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
            book.put("file_name", new StorageUtil(context).getBookStorageFolder().list((dir, name) -> name.endsWith(".epub"))[0]);
            context.getContentResolver().insert(DLReaderDataCommon.Books.getContentURI(context), book);
            assertEquals(LibraryActivity.class.getName(), launch(context).getComponent().getClassName());
        } finally {
            StubServer.stop();
        }
    }
}
