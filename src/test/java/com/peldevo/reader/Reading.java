/*
 * Test helpers that drive the reader the way a user would, under Robolectric. device() resets the
 * app, addSample and addEpub place books in the book folder, and open() goes from the library to a
 * ReadActivity. The touch, tap, render and chooseAction helpers then act on the open reader. The
 * engine works through its own operation queue and the loaders use threads of their own, so every
 * action ends in settle. settle submits an empty engine operation, waits for it, idles the main
 * looper, and repeats until a condition holds or five seconds pass. Books must be in place before
 * open(), which always picks list position 0.
 */
package com.peldevo.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Opens books in the reader as a user does (from the library) and waits for the reader's threads. */
final class Reading {

    /** A device that has accepted the privacy terms, with the engine started afresh. */
    static DLReaderApplication device() {
        // Marks external storage as mounted so that the book folder StorageUtil resolves on it can
        // be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DLReaderApplication app = (DLReaderApplication) RuntimeEnvironment.getApplication();
        // Clearing the static m_jni field makes the engine start again instead of carrying over
        // from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(DLReaderApplication.class, "m_jni", null);
        // Both consent values are committed synchronously before any activity starts. The EULA
        // version is read from the app's own resource, so it always matches the current one.
        app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("privacyPolicy", true)
                .putInt("eulaVersion", app.getResources().getInteger(R.integer.eulaVersion)).commit();
        // Gives the system brightness a mid value on Android's 0–255 scale, so code that reads the
        // setting finds one.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        return app;
    }

    /** Puts a sample book in the book folder, where the first start copies them. */
    static void addSample(DLReaderApplication app, String name) throws Exception {
        InputStream in = app.getAssets().open("sample_books/" + name);
        // Files.copy without REPLACE_EXISTING throws if the target exists, so adding the same
        // sample name twice in one test fails.
        Files.copy(in, new File(new StorageUtil(app).getBookPathFromFilename(name)).toPath());
    }

    /** Writes an EPUB (file name, then entry names and contents) into the book folder. */
    static void addEpub(DLReaderApplication app, String name, String... entries) throws Exception {
        // Entries come in name/content pairs. For example, "mimetype", "application/epub+zip"
        // becomes one entry with that text as UTF-8. An odd count of entries indexes past the end
        // and throws.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new StorageUtil(app).getBookPathFromFilename(name)));
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes("UTF-8"));
        }
        zip.close();
    }

    /** Chooses the (only) book in the library and opens the reader the library starts. */
    static ActivityController<ReadActivity> open() throws Exception {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ListView list = (ListView) library.findViewById(R.id.library_list);
        // The click passes no row view, only position 0 and its id. The library answers by
        // starting the reader, which the shadow records instead of launching.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // Building the reader from the recorded intent gives it exactly the extras and data the
        // library chose for the clicked book.
        ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class,
                shadowOf(library).getNextStartedActivity()).setup();
        // the reader has read its book row (its loader runs on a thread of its own)
        settle(() -> ReflectionHelpers.getField(reader.get(), "mBookID") != null);
        return reader;
    }

    /**
     * The reader layout's book view is the page turner; callers go through it to reach the current
     * page view and the book adapter.
     */
    static PageTurner turner(Activity reader) {
        return (PageTurner) reader.findViewById(R.id.book);
    }

    /** Runs the engine's queue and the main thread until done (loaders work on threads of their own). */
    static void settle(BooleanSupplier done) throws Exception {
        // If the condition already holds, the deadline is now and the loop makes one pass, which
        // is what settle(() -> true) relies on. Each pass waits for an empty engine operation
        // queued behind earlier ones, then runs the main looper. On timeout it returns quietly,
        // leaving the caller's assertion to fail, and sleeps 20 ms between passes so other threads
        // can progress.
        for (long end = System.currentTimeMillis() + (done.getAsBoolean() ? 0 : 5000); ; Thread.sleep(20)) {
            DLReaderApplication.submitRMSDKOperation(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
        }
    }

    /** Draws the screen, as the display would, and waits for the pages the engine renders. */
    static void render(Activity activity) throws Exception {
        // Advancing the main looper clock first lets pending layout and posted work run, so the
        // decor view has its size before it is drawn.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View decor = activity.getWindow().getDecorView();
        // Drawing into a full-size bitmap runs the views' drawing code as the display would;
        // settle then waits for the engine work this triggers.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        settle(() -> true);
    }

    /**
     * Builds a single-pointer event whose down time and event time are both now, with no meta
     * state.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A single tap, confirmed once no second tap can follow. */
    static void tap(View view, float x, float y) throws Exception {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // A simulated second passes well beyond the double-tap timeout, so a gesture detector
        // reports the tap as a confirmed single tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle(() -> true);
    }

    static void longPress(View view, float x, float y) throws Exception {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Holding the pointer down for one simulated second goes past the long-press timeout
        // before the up arrives.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(view, MotionEvent.ACTION_UP, x, y);
        settle(() -> true);
    }

    /** Chooses an action of the reader's QuickAction popup by its title. */
    static void chooseAction(String title) throws Exception {
        // The latest popup window shown in the app is taken, and its children are read as
        // TextViews. Every child whose text equals the title is clicked. If none matches, nothing
        // happens and no error is raised.
        ViewGroup actions = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (((TextView) actions.getChildAt(i)).getText().toString().equals(title)) {
                actions.getChildAt(i).performClick();
            }
        }
        settle(() -> true);
    }

    /** The box, on the page view, of the first line(s) of text on the screen on view. */
    static RectF firstLine(Activity reader) {
        RMBookAdapter book = turner(reader).getBookAdapter();
        // The box is the first text box between the current screen's start and end. A screen with
        // no text makes get(0) throw.
        RectF line = book.getTextBoxes(new TextRange(book.getStartOfCurrentScreen(), book.getEndOfCurrentScreen()), false).get(0);
        // text boxes come fitted to the display; the page view centres the fitted page
        View page = turner(reader).getCurrentView();
        RectF natural = book.getNaturalSize();
        // Example: a 1080×1920 page view and a 600×800 natural page give fit = min(1.8, 2.4) =
        // 1.8. The fitted page is 1080×1440, so the box is shifted by (0, 240). offset changes the
        // returned box in place.
        float fit = Math.min(page.getWidth() / natural.width(), page.getHeight() / natural.height());
        line.offset((page.getWidth() - natural.width() * fit) / 2, (page.getHeight() - natural.height() * fit) / 2);
        return line;
    }

    /** The book's bookmarks or highlights as stored (those not deleted). */
    static List<ContentValues> bookmarks(Context app, String type) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // Only the five listed columns are read. Rows of the given type that are pending cloud
        // deletion are excluded.
        Cursor cursor = app.getContentResolver().query(DLReaderDataCommon.Bookmarks.getContentURI(app),
                new String[] { "start_location", "end_location", "page_number", "content", "note" },
                "bookmark_type=? AND cloud_deletion_is_pending=0", new String[] { type }, null);
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            // Each row's columns are copied into a new ContentValues, so the list stays valid
            // after the cursor is closed below.
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /** The note field of the EditBookmarkDialog a screen shows, once the dialog has read its row. */
    static EditText noteEditor(FragmentActivity host) throws Exception {
        // First waits for the dialog fragment to be added, then for its note or its
        // highlighted-text label to be filled. The dialog fills these from its row asynchronously.
        // If neither ever fills, settle gives up after five seconds and the field is returned
        // anyway.
        settle(() -> host.getSupportFragmentManager().findFragmentByTag("fragment_editbookmark") != null);
        View dialog = host.getSupportFragmentManager().findFragmentByTag("fragment_editbookmark").getView();
        settle(() -> ((TextView) dialog.findViewById(R.id.txt_highlight_note_text)).length() > 0
                || ((TextView) dialog.findViewById(R.id.lbl_highlighted_text)).length() > 0);
        return (EditText) dialog.findViewById(R.id.txt_highlight_note_text);
    }
}
