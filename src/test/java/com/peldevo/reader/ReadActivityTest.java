/*
 * Runs ReadActivity under Robolectric with native graphics, so rendered page bitmaps hold real
 * pixels. Each test adds a sample book, or builds a small epub, to the app from Reading.device().
 * It opens the reader through Reading, acts by taps, swipes, long presses and clicks, and then
 * checks page numbers, the viewerPreferences values, bookmark rows or pixels. pixels and inkOn
 * turn the current page view into evidence that something was drawn.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.peldevo.reader.jni.RMLinkInfo;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Reading (job 6): the reader opened from the library on the sample books, with the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadActivityTest {

    /**
     * A minimal container.xml that points at book.opf in the archive root, shared by both
     * hand-built epubs.
     */
    private static final String CONTAINER = "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
            + "<rootfile full-path=\"book.opf\"/></rootfiles></container>";

    private DLReaderApplication app;

    @Before
    public void setUp() {
        // Every test gets a fresh app and adds its own book before opening the reader.
        app = Reading.device();
    }

    /** The pixels of the page image the engine rendered for a page view. */
    static int[] pixels(ReadActivity.PageView page) {
        // Takes child 1 of the page view as the ImageView holding the rendered bitmap, and assumes
        // its drawable is a BitmapDrawable.
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.getChildAt(1)).getDrawable()).getBitmap();
        // One int per pixel, in row order with the bitmap width as stride.
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        return pixels;
    }

    /**
     * Treats the top-left pixel as background and counts every pixel that differs from it. A blank
     * page gives 0, and the tests take more than 1000 to mean text was drawn.
     */
    private static int inkOn(ReadActivity.PageView page) {
        int[] pixels = pixels(page);
        int ink = 0;
        for (int pixel : pixels) {
            ink += pixel == pixels[0] ? 0 : 1;
        }
        return ink;
    }

    @Test
    public void epubPagesForwardAndBackGoesToAPageAndReopensThere() throws Exception {
        Reading.addSample(app, "The_Library_at_Night.epub");
        ActivityController<ReadActivity> controller = Reading.open();
        ReadActivity reader = controller.get();
        PageTurner turner = Reading.turner(reader);
        RMBookAdapter book = turner.getBookAdapter();
        Reading.render(reader);
        assertTrue(inkOn(turner.getCurrentView()) > 1000);
        int width = turner.getWidth(), middle = turner.getHeight() / 2;

        // A tap 10 px from the right edge turns forward and one 10 px from the left turns back. A
        // tap at the centre shows the navigation bar used next.
        Reading.tap(turner.getCurrentView(), width - 10, middle);
        assertEquals(1, (int) book.getCurrentPageNumber());
        Reading.tap(turner.getCurrentView(), 10, middle);
        assertEquals(0, (int) book.getCurrentPageNumber());

        Reading.tap(turner.getCurrentView(), width / 2, middle);
        SeekBar slider = (SeekBar) reader.findViewById(R.id.navigationbar_seek_bar);
        // The slider has zero width until it is laid out, so the touches wait for layout.
        Reading.settle(() -> slider.getWidth() > 0);
        // Pressing and releasing at the slider's last pixel jumps to the last page, index
        // pageCount - 1.
        Reading.touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() - 1, slider.getHeight() / 2);
        Reading.touch(slider, MotionEvent.ACTION_UP, slider.getWidth() - 1, slider.getHeight() / 2);
        int last = (int) book.getPageCount() - 1;
        assertEquals(last, (int) book.getCurrentPageNumber());
        // A full pause, stop and destroy lets the reader keep its position, and the reopened book
        // must start on that same last page.
        reader.finish();
        controller.pause().stop().destroy();

        RMBookAdapter reopened = Reading.turner(Reading.open().get()).getBookAdapter();
        assertEquals(last, (int) reopened.getCurrentPageNumber());
    }

    @Test
    public void aShortQuickSwipeTurnsThePage() throws Exception {
        Reading.addSample(app, "The_Library_at_Night.epub");
        ReadActivity reader = Reading.open().get();
        PageTurner turner = Reading.turner(reader);
        Reading.render(reader);
        // under a quarter of the width in 100 ms: too short to turn the page by its length, quick as a flick
        float x = turner.getWidth() * 2 / 3f, step = turner.getWidth() / 40f, y = turner.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            turner.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, x - i * step, y, 0));
        }
        // Idling the main looper for a second lets the page turn finish before the page number is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Reading.settle(() -> true);
        assertEquals(1, (int) turner.getBookAdapter().getCurrentPageNumber());
    }

    @Test
    public void fontSizeThemeFontLineSpacingAndBrightnessTakeEffect() throws Exception {
        Reading.addSample(app, "The_Library_at_Night.epub");
        ReadActivity reader = Reading.open().get();
        PageTurner turner = Reading.turner(reader);
        RMBookAdapter book = turner.getBookAdapter();
        // The page count before any change, to compare against once the font grows.
        double pages = book.getPageCount();
        // A centre tap shows the bars, which makes change_font_image clickable.
        Reading.tap(turner.getCurrentView(), turner.getWidth() / 2, turner.getHeight() / 2);
        reader.findViewById(R.id.change_font_image).performClick();
        Reading.settle(() -> true);
        DialogFragment fragment = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("fragment_selectfontsize");
        Dialog settings = fragment.getDialog();
        SharedPreferences preferences = app.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);

        // the settings take the full width their window asks for
        assertEquals(reader.getWindow().getDecorView().getWidth(), settings.getWindow().getDecorView().getWidth());
        settings.findViewById(R.id.font_size_increase).performClick();
        // A larger font spreads the text over more pages.
        assertTrue(book.getPageCount() > pages);
        // the navigation bar on show reaches the new last page
        assertEquals((int) book.getPageCount() - 1, ((SeekBar) reader.findViewById(R.id.navigationbar_seek_bar)).getMax());
        settings.findViewById(R.id.theme_sepia).performClick();
        ((Spinner) settings.findViewById(R.id.fonts_spinner)).setSelection(1);
        Reading.settle(() -> true);
        // The theme preference joins theme, font and line spacing. Sepia with the second font
        // gives SEPIACOURIER100, and raising the line spacing changes only the tail to 150.
        assertEquals("SEPIACOURIER100", preferences.getString(ReadActivity.THEME_PREF, null));
        pages = book.getPageCount();
        settings.findViewById(R.id.linespacing_increase).performClick();
        assertEquals("SEPIACOURIER150", preferences.getString(ReadActivity.THEME_PREF, null));
        assertTrue(book.getPageCount() > pages);
        Reading.render(reader);
        // The top-left pixel is page background, so it must carry the sepia colour.
        assertEquals(app.getResources().getColor(R.color.sepia), pixels(turner.getCurrentView())[0]);

        ((SeekBar) settings.findViewById(R.id.seekBar1)).setProgress(200);
        // Brightness progress maps to progress / 255 on the window, so 200 gives about 0.784.
        assertEquals(200 / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001);
        settings.dismiss();
        Reading.settle(() -> true);
        // The stored brightness is read only after the dialog is dismissed and the looper has
        // settled.
        assertEquals(200, preferences.getInt(ReadActivity.BRIGHTNESS_PREF, 0));
    }

    @Test
    public void bookmarkToggleAddsAndRemovesTheBookmarkOfThePage() throws Exception {
        Reading.addSample(app, "The_Library_at_Night.epub");
        ReadActivity reader = Reading.open().get();
        PageTurner turner = Reading.turner(reader);
        // Moving to page 1 first means a stored page_number of 1 cannot come from a default of 0.
        Reading.tap(turner.getCurrentView(), turner.getWidth() - 10, turner.getHeight() / 2);
        View toggle = reader.findViewById(R.id.add_bookmark_button);

        toggle.performClick();
        List<ContentValues> added = Reading.bookmarks(app, "bookmark");
        assertEquals(1, added.size());
        assertEquals(turner.getBookAdapter().getStartOfCurrentScreen(), added.get(0).getAsString("start_location"));
        assertEquals(1, (int) added.get(0).getAsInteger("page_number"));
        // The page view's bookmark state catches up later, hence the wait.
        Reading.settle(() -> turner.getCurrentView().getBookmarkState());

        // A second click on the same page deletes the row and clears the state.
        toggle.performClick();
        assertTrue(Reading.bookmarks(app, "bookmark").isEmpty());
        assertFalse(turner.getCurrentView().getBookmarkState());
    }

    @Test
    public void selectedTextBecomesAHighlightWithANote() throws Exception {
        Reading.addSample(app, "The_Library_at_Night.epub");
        ReadActivity reader = Reading.open().get();
        ReadActivity.PageView page = Reading.turner(reader).getCurrentView();
        RectF line = Reading.firstLine(reader);

        // Long presses near the line's left and right ends each highlight one word, and the rows
        // come back in that order.
        Reading.longPress(page, line.left + 5, line.top + 5);
        Reading.chooseAction(app.getString(R.string.highlight));
        Reading.longPress(page, line.right - 5, line.top + 5);
        Reading.chooseAction(app.getString(R.string.highlight));
        // the first and the last word of the line "Closing Time", without the space or line end around them
        List<ContentValues> highlights = Reading.bookmarks(app, "highlight");
        assertEquals("Closing", highlights.get(0).getAsString("content"));
        assertEquals("Time", highlights.get(1).getAsString("content"));
        Reading.settle(() -> !page.getHighlightList().isEmpty());

        // A tap on the existing highlight offers the note action for it.
        Reading.tap(page, line.left + 5, line.top + 5);
        Reading.chooseAction(app.getString(R.string.note));
        EditText note = Reading.noteEditor(reader);
        note.setText("The title");
        note.getRootView().findViewById(R.id.save_btn).performClick();
        // The note is saved onto the first highlight row.
        assertEquals("The title", Reading.bookmarks(app, "highlight").get(0).getAsString("note"));
    }

    @Test
    public void aNoteBeingTypedStaysWhenItsRowChangesMeanwhile() throws Exception {
        Reading.addSample(app, "The_Library_at_Night.epub");
        ReadActivity reader = Reading.open().get();
        ReadActivity.PageView page = Reading.turner(reader).getCurrentView();
        RectF line = Reading.firstLine(reader);
        Reading.longPress(page, line.left + 5, line.top + 5);
        Reading.chooseAction(app.getString(R.string.highlight));
        Reading.settle(() -> !page.getHighlightList().isEmpty());
        ContentValues noted = new ContentValues();
        noted.put("note", "The title");
        // The update has no selection, so it reaches every bookmark row, and only the one
        // highlight exists.
        app.getContentResolver().update(DLReaderDataCommon.Bookmarks.getContentURI(app), noted, null, null);

        Reading.tap(page, line.left + 5, line.top + 5);
        Reading.chooseAction(app.getString(R.string.note));
        EditText note = Reading.noteEditor(reader);
        note.setText("The title page");
        // a sync touches the row while the note is being typed
        ContentValues synced = new ContentValues();
        synced.put("page_number", 1);
        // Only page_number changes while the editor is open. The wait ends if the typed text gets
        // replaced, and the assertion then requires that it never was.
        app.getContentResolver().update(DLReaderDataCommon.Bookmarks.getContentURI(app), synced, null, null);
        Reading.settle(() -> !note.getText().toString().equals("The title page"));
        assertEquals("The title page", note.getText().toString());
    }

    @Test
    public void pdfPagesAndItsWordsCanBeHighlighted() throws Exception {
        Reading.addSample(app, "Reading_Tips.pdf");
        ReadActivity reader = Reading.open().get();
        PageTurner turner = Reading.turner(reader);
        // The PDF's title and page count of 3 come through the same reader path as the epub's.
        assertEquals("Reading Tips", app.currentBook.getTitle());
        assertEquals(3, (int) turner.getBookAdapter().getPageCount());
        Reading.render(reader);
        assertTrue(inkOn(turner.getCurrentView()) > 1000);

        Reading.tap(turner.getCurrentView(), turner.getWidth() - 10, turner.getHeight() / 2);
        assertEquals(1, (int) turner.getBookAdapter().getCurrentPageNumber());
        RectF line = Reading.firstLine(reader);
        Reading.longPress(turner.getCurrentView(), line.left + 5, line.top + 5);
        Reading.chooseAction(app.getString(R.string.highlight));
        // On page 2, the first word of the first line becomes the highlight.
        assertEquals("Zoom", Reading.bookmarks(app, "highlight").get(0).getAsString("content"));
    }

    @Test
    public void internalLinksMoveAndExternalOnesOpen() throws Exception {
        // Chapter a holds an internal link to the end anchor in b and, after it, an external http
        // link. The spine lists a before b, so b starts on page 1.
        Reading.addEpub(app, "links.epub", "META-INF/container.xml", CONTAINER, "book.opf",
                "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest><item id=\"a\" href=\"a.xhtml\"/>"
                        + "<item id=\"b\" href=\"b.xhtml\"/></manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>",
                "a.xhtml", "<html><body><p>See <a href=\"b.xhtml#end\">the end</a> or <a href=\"http://localhost:8765/help.html\">help</a>.</p></body></html>",
                "b.xhtml", "<html><body><p>Before.</p><p id=\"end\">The end.</p></body></html>");
        ReadActivity reader = Reading.open().get();
        PageTurner turner = Reading.turner(reader);
        Reading.render(reader);
        // The links are read through submitRMSDKOperation and get(), so the call runs there and
        // the test waits for the array. Index 0 is the internal link and index 1 the external one,
        // in the order they appear.
        RMLinkInfo[] links = DLReaderApplication.submitRMSDKOperation(() -> app.currentBook.getPageLinks()).get();

        // A tap at the centre of the external link's first rectangle starts an activity whose data
        // is that URL.
        Reading.tap(turner.getCurrentView(), links[1].getRects()[0].centerX(), links[1].getRects()[0].centerY());
        assertEquals("http://localhost:8765/help.html", shadowOf(reader).getNextStartedActivity().getData().toString());
        Reading.tap(turner.getCurrentView(), links[0].getRects()[0].centerX(), links[0].getRects()[0].centerY());
        // The internal link moves the reader to page 1, where b begins.
        assertEquals(1, (int) turner.getBookAdapter().getCurrentPageNumber());
    }

    @Test
    public void aBookLicensedToAnotherDeviceIsRefused() throws Exception {
        // The archive carries META-INF/rights.xml and no book.opf, and opening it must be refused.
        Reading.addEpub(app, "loan.epub", "META-INF/container.xml", CONTAINER, "META-INF/rights.xml", "<rights/>");
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ListView list = (ListView) library.findViewById(R.id.library_list);

        // A click on the first library item starts no activity and shows an alert with the
        // NO_LICENSE message instead.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertNull(shadowOf(library).getNextStartedActivity());
        assertEquals(app.getString(R.string.NO_LICENSE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
