/*
 * Tests the reader's Define action against the dictionary served by StubServer. A word is found
 * with the engine's whole-word search, the reader moves to it, the word is selected by a long
 * press at the centre of its first text box, and Define is chosen from the selection actions. A
 * known word should show a DEFINITIONS fragment with headword, part of speech and a table of
 * entries, and an unknown one a dialog with the no-definitions message.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.peldevo.reader.jni.RMBook;
import com.peldevo.reader.jni.RMLocation;
import com.peldevo.reader.jni.RMRange;
import com.peldevo.reader.jni.RMSearchFlags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** Dictionary look-up (job 9): Define on a word selected in the reader asks the online dictionary. */
@RunWith(RobolectricTestRunner.class)
public class DefineTest {

    /**
     * Stops the server the test started, even when an assertion failed.
     */
    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Goes to a word of the book and selects it with a long press, as a reader does; then chooses Define. */
    private static void define(ReadActivity reader, String word) throws Exception {
        // The search runs on the engine thread and get blocks for its result; only plain bookmark
        // strings leave that thread, and the engine objects are released there.
        TextRange found = DLReaderApplication.submitRMSDKOperation(() -> {
            RMBook book = ((DLReaderApplication) reader.getApplication()).currentBook;
            // Searches the whole book, beginning to end, matching whole words only.
            RMRange range = book.search(book.getBeginningLocation(), book.getEndLocation(), RMSearchFlags.WHOLE_WORD, word);
            RMLocation start = range.getStartLocation(), end = range.getEndLocation();
            TextRange place = new TextRange(start.getBookmark(), end.getBookmark());
            // Released once their bookmarks have been copied into the TextRange.
            start.release();
            end.release();
            range.release();
            return place;
        }).get();
        reader.setCurrentLocation(found.getStartLocation());
        // An always-true predicate still lets Reading.settle run the pending work, so the move to
        // the new location has been handled before its text boxes are asked for.
        Reading.settle(() -> true);
        // The first box of the range is enough; its centre lies inside the word.
        RectF box = Reading.turner(reader).getBookAdapter().getTextBoxes(found, false).get(0);
        Reading.longPress(Reading.turner(reader).getCurrentView(), box.centerX(), box.centerY());
        Reading.chooseAction(reader.getString(R.string.define));
    }

    @Test
    public void aKnownWordShowsItsDefinitionsAndAnUnknownOneSaysThereAreNone() throws Exception {
        StubServer.start();
        DLReaderApplication app = Reading.device();
        Reading.addSample(app, "The_Library_at_Night.epub");
        ReadActivity reader = Reading.open().get();

        define(reader, "harbour");
        // Waits for the definitions fragment, which appears once the dictionary has answered.
        Reading.settle(() -> reader.getSupportFragmentManager().findFragmentByTag("DEFINITIONS") != null);
        View term = reader.getSupportFragmentManager().findFragmentByTag("DEFINITIONS").getView();
        // the first of the two entries of the word (Merriam-Webster numbers homographs)
        assertEquals("harbour[1]", ((TextView) term.findViewById(R.id.headword)).getText().toString());
        assertEquals("noun", ((TextView) term.findViewById(R.id.part_of_speech)).getText().toString());
        assertEquals(2, ((TableLayout) term.findViewById(R.id.definition_table)).getChildCount());

        define(reader, "town");
        // Waits until the latest dialog is no longer the progress dialog, then reads its message.
        Reading.settle(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.no_definitions),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
