/*
 * Reads a sample book in ReadActivity, opens BookmarkListActivity from it for a result, and feeds
 * that result back through receiveResult, so the reader moves to a chosen chapter or bookmark. The
 * Reading helpers supply the device, the sample book, the page turner, taps, note editing and
 * stored bookmarks. Reading.settle runs after each move between the two screens.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Table of contents and bookmarks (job 7): the list the reader opens, and back to the reader at a place. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkListActivityTest {

    /** Opens the contents from the reader's title bar; the list's choice comes back to the reader. */
    private static BookmarkListActivity contents(ReadActivity reader) throws Exception {
        PageTurner turner = Reading.turner(reader);
        // A tap at the middle of the page shows the title bar that holds the contents button.
        Reading.tap(turner.getCurrentView(), turner.getWidth() / 2, turner.getHeight() / 2);
        reader.findViewById(R.id.table_of_contents_image).performClick();
        // The list is built from the very intent the reader started for a result, so back can
        // return the result to that request.
        Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookmarkListActivity list = Robolectric.buildActivity(BookmarkListActivity.class, request).setup().get();
        // Settle runs with a condition that always holds, so it waits for nothing beyond what it
        // needs itself.
        Reading.settle(() -> true);
        return list;
    }

    private static void back(ReadActivity reader, BookmarkListActivity list) throws Exception {
        // The list's result code and intent are handed to the reader, as if the list had finished.
        shadowOf(reader).receiveResult(list.getIntent(), shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        Reading.settle(() -> true);
    }

    @Test
    public void chaptersAndBookmarksTakeTheReaderThereAndANoteIsEdited() throws Exception {
        DLReaderApplication app = Reading.device();
        Reading.addSample(app, "The_Library_at_Night.epub");
        ReadActivity reader = Reading.open().get();
        PageTurner turner = Reading.turner(reader);
        // The tap is 10 pixels from the right edge at mid-height, before the bookmark is added.
        // The start of the screen shown then is what the bookmark must later restore.
        Reading.tap(turner.getCurrentView(), turner.getWidth() - 10, turner.getHeight() / 2);
        reader.findViewById(R.id.add_bookmark_button).performClick();
        String bookmarked = turner.getBookAdapter().getStartOfCurrentScreen();

        BookmarkListActivity list = contents(reader);
        ListView chapters = (ListView) list.findViewById(R.id.tocTree);
        // The sample book's contents list has four entries, and position 2 is the chapter used
        // here.
        assertEquals(4, chapters.getAdapter().getCount());
        TextView title = (TextView) chapters.getAdapter().getView(2, null, chapters).findViewById(R.id.toc_item_title);
        assertEquals("The Lost Atlas", title.getText().toString());
        // Position 2 is clicked with id 2, and the list sets RESULT_OK.
        chapters.performItemClick(null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        back(reader, list);
        // After returning, the first line of the text on screen is the chapter title.
        assertEquals("The Lost Atlas", turner.getBookAdapter().getTextAtLocation(turner.getBookAdapter().getStartOfCurrentScreen(),
                turner.getBookAdapter().getEndOfCurrentScreen()).split("\n")[0]);
        // the navigation bar, still on show, shows the page of the chapter
        assertEquals(((int) turner.getBookAdapter().getCurrentPageNumber() + 1) + " / " + (int) turner.getBookAdapter().getPageCount(),
                ((TextView) reader.findViewById(R.id.navigationbar_position_text)).getText().toString());

        list = contents(reader);
        // The favourites button switches the screen to the bookmark list in android.R.id.list.
        list.findViewById(R.id.fav_button).performClick();
        ListView bookmarks = (ListView) list.findViewById(android.R.id.list);
        ListView shown = bookmarks;
        // Bookmarks load asynchronously, so the test waits until the single bookmark is listed.
        Reading.settle(() -> shown.getAdapter().getCount() == 1);
        bookmarks.getOnItemLongClickListener().onItemLongClick(bookmarks, null, 0, bookmarks.getItemIdAtPosition(0));
        // Item 0 of the long-click menu opens the note editor.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        EditText note = Reading.noteEditor(list);
        note.setText("Martha's lamp");
        note.getRootView().findViewById(R.id.save_btn).performClick();
        // The saved note is read back from the stored bookmarks of type bookmark.
        assertEquals("Martha's lamp", Reading.bookmarks(app, "bookmark").get(0).getAsString("note"));

        bookmarks.performItemClick(null, 0, bookmarks.getItemIdAtPosition(0));
        back(reader, list);
        // Choosing the bookmark puts the reader back at the screen start recorded when it was
        // added.
        assertEquals(bookmarked, turner.getBookAdapter().getStartOfCurrentScreen());
    }
}
