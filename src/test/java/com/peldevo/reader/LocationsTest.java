/*
 * Checks, on a reader opened on the sample epub, that screen-start locations order correctly and
 * survive a trip through their bookmark string, and that TextRange set operations built from them
 * agree with that order. A second test shows that stored marks are pruned when the book opens.
 * Both tests rely on setUp adding the sample to the app returned by Reading.device() before any
 * Reading.open() call.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules reading rests on: places in a book compare by position and keep their bookmark; lost ones go. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    /**
     * Reached again in the second test for its content resolver, which is how the bookmark rows
     * are written and read.
     */
    private DLReaderApplication app;

    @Before
    public void setUp() throws Exception {
        app = Reading.device();
        Reading.addSample(app, "The_Library_at_Night.epub");
    }

    @Test
    public void placesCompareByPositionAndComeBackFromTheirBookmarks() throws Exception {
        // Two forward moves give three successive screen starts, each after the one before. The
        // end location lies after all three, and the assertions below depend on that order.
        RMBookAdapter book = Reading.turner(Reading.open().get()).getBookAdapter();
        String first = book.getStartOfCurrentScreen();
        book.moveToNextLocation();
        String second = book.getStartOfCurrentScreen();
        book.moveToNextLocation();
        String third = book.getStartOfCurrentScreen();
        String end = book.getEndLocation();

        // compareLocations answers with a sign of -1, 0 or 1, and a location equals itself.
        assertEquals(-1, book.compareLocations(first, second));
        assertEquals(1, book.compareLocations(end, third));
        assertEquals(0, book.compareLocations(second, second));
        // Parsing a location and turning it back into a bookmark gives the same string. A chapter
        // the book lacks gives null rather than a location.
        assertEquals(second, RMLocationThreadAdapter.getBookmark(book.getLocationFromBookmark(second)));
        assertNull(book.getLocationFromBookmark("OEBPS/chapter9.xhtml#point(0)"));

        // The first page ends exactly where the second begins, so sharing only that boundary
        // counts as adjoined and not as overlap.
        TextRange firstPage = new TextRange(first, second), secondPage = new TextRange(second, third);
        assertEquals(TextRange.SetComparison.Adjoined, TextRange.compareSets(book, firstPage, secondPage));
        assertFalse(TextRange.intersects(book, firstPage, secondPage));
        // The arguments go in reverse order, yet the union still runs from first to third, so
        // union does not depend on argument order.
        TextRange both = TextRange.union(book, secondPage, firstPage);
        assertEquals(new TextRange(first, third), both);
        assertEquals(TextRange.SetComparison.Superset, TextRange.compareSets(book, both, secondPage));
        // first..third and second..end share second..third, but neither holds the other, so the
        // result is Intersection rather than Superset.
        assertEquals(TextRange.SetComparison.Intersection, TextRange.compareSets(book, both, new TextRange(second, end)));
        // first..second and third..end leave the stretch from second to third between them, which
        // makes them Disjoint.
        assertEquals(TextRange.SetComparison.Disjoint, TextRange.compareSets(book, firstPage, new TextRange(third, end)));
    }

    @Test
    public void bookmarksThatNameNoPlaceOfTheBookAreDroppedWhenItOpens() throws Exception {
        // One bookmark is in a chapter that exists, and one is in chapter9, which the first test
        // showed has no location. The highlight has a valid start, and the assertions below expect
        // it to be dropped.
        String[][] marks = { { "bookmark", "OEBPS/chapter2.xhtml#point(10)", null },
                { "bookmark", "OEBPS/chapter9.xhtml#point(10)", null },
                { "highlight", "OEBPS/chapter1.xhtml#point(10)", "OEBPS/chapter1.xhtml#point(99999)" } };
        // The book is opened only to learn its id. It is then finished and destroyed, so the rows
        // go in while no reader holds the book, and only the later reopening can prune them.
        ActivityController<ReadActivity> reader = Reading.open();
        String bookID = reader.get().getBookId();
        reader.get().finish();
        reader.pause().stop().destroy();
        for (String[] mark : marks) {
            ContentValues row = new ContentValues();
            row.put("book_id", bookID);
            row.put("page_number", 0);
            row.put("bookmark_type", mark[0]);
            row.put("start_location", mark[1]);
            row.put("end_location", mark[2]);
            app.getContentResolver().insert(DLReaderDataCommon.Bookmarks.getContentURI(app), row);
        }

        // Reopening the book is what checks the stored marks against it.
        Reading.open();
        List<ContentValues> kept = Reading.bookmarks(app, "bookmark");
        assertEquals(1, kept.size());
        assertEquals("OEBPS/chapter2.xhtml#point(10)", kept.get(0).getAsString("start_location"));
        // The highlight goes even though its start names a real place.
        assertEquals(0, Reading.bookmarks(app, "highlight").size());
    }
}
