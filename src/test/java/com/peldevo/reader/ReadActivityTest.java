package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {

    private DLReaderApplication app;

    @Before
    public void setUp() {
        app = (DLReaderApplication) RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(DLReaderApplication.class, "m_jni", null);
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("privacyPolicy", true)
                .putInt("eulaVersion", app.getResources().getInteger(R.integer.eulaVersion)).commit();
    }

    private ReadActivity open(String sample) throws Exception {
        InputStream in = app.getAssets().open("sample_books/" + sample);
        FileOutputStream out = new FileOutputStream(new StorageUtil(app).getBookPathFromFilename(sample));
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        out.close();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ListView list = (ListView) library.findViewById(R.id.library_list);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent read = shadowOf(library).getNextStartedActivity();
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, read).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    @Test
    public void opensEpub() throws Exception {
        ReadActivity reader = open("The_Library_at_Night.epub");
        PageTurner turner = (PageTurner) reader.findViewById(R.id.book);
        System.out.println("pages " + turner.getBookAdapter().getPageCount() + " at " + turner.getBookAdapter().getStartOfCurrentScreen());
        android.view.View decor = reader.getWindow().getDecorView();
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        DLReaderApplication.submitRMSDKOperation(new Runnable() { public void run() {} }).get();
        shadowOf(Looper.getMainLooper()).idle();
        ReadActivity.PageView pv = turner.getCurrentView();
        android.graphics.Bitmap bm = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) pv.getChildAt(1)).getDrawable()).getBitmap();
        int dark = 0;
        for (int x = 0; x < bm.getWidth(); x++) for (int y = 0; y < bm.getHeight(); y++) if (bm.getPixel(x, y) != -1) dark++;
        System.out.println("bitmap " + bm.getWidth() + "x" + bm.getHeight() + " nonwhite " + dark);
        java.io.FileOutputStream f = new java.io.FileOutputStream("/tmp/rt/page.png"); bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, f); f.close();
    }
}
