/*
 * Tests in-book search from end to end. search() taps the page, clicks the reader's search icon
 * and hands the reader an ACTION_SEARCH intent, as the system search dialog would. The reader then
 * starts SearchResultsActivity for a result, and the test builds that activity from the recorded
 * request. The test checks the count header, loading results in batches of twenty with the footer
 * (or the header, when searching from late in the book), and that choosing a hit sends the reader
 * to that hit's page.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Search in the book (job 8): from the reader's search icon to the results and back to a hit. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest {

    /** Searches as the system's search dialog does: the query comes back to the reader, which opens the results. */
    private static SearchResultsActivity search(ActivityController<ReadActivity> reader, String query) throws Exception {
        PageTurner turner = Reading.turner(reader.get());
        // The tap in the middle of the page comes before the click on the search icon, matching
        // how a user reaches it.
        Reading.tap(turner.getCurrentView(), turner.getWidth() / 2, turner.getHeight() / 2);
        reader.get().findViewById(R.id.search_image).performClick();
        // newIntent delivers the query through onNewIntent on the running reader, which answers by
        // starting the results screen for a result.
        reader.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        Intent request = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, request).setup().get();
        // The list adapter is set only once the search has produced results, which settle waits up
        // to five seconds for.
        Reading.settle(() -> results.getListAdapter() != null);
        return results;
    }

    private static String count(SearchResultsActivity results) {
        return ((TextView) results.header.findViewById(R.id.number_of_search_results)).getText().toString();
    }

    @Test
    public void resultsComeTwentyAtATimeAndOneTakesTheReaderThere() throws Exception {
        DLReaderApplication app = Reading.device();
        Reading.addSample(app, "The_Library_at_Night.epub");
        ActivityController<ReadActivity> reader = Reading.open();

        SearchResultsActivity results = search(reader, "zebra");
        assertEquals(app.getString(R.string.no_search_results), count(results));

        results = search(reader, "the");
        assertEquals("20 " + app.getString(R.string.found_matches), count(results));
        // The footer asks for the next batch. This book has 27 matches for "the" in all, so the
        // second batch holds seven and the footer's loading row is hidden.
        results.footer.performClick();
        // results was reassigned above and cannot be used in a lambda, so it is captured through
        // an effectively final copy.
        SearchResultsActivity more = results;
        Reading.settle(() -> more.adapter.getCount() > 20);
        assertEquals("27 " + app.getString(R.string.found_matches), count(results));
        assertEquals(View.GONE, results.footer.findViewById(R.id.search_header_footer).getVisibility());

        ListView list = results.getListView();
        SearchResult hit = results.adapter.getItem(26);
        // The header occupies list position 0, so adapter item 26 sits at list position 27.
        View row = list.getAdapter().getView(27, null, list);
        assertEquals(String.valueOf(hit.getPageNumber()), ((TextView) row.findViewById(R.id.search_result_page_number)).getText());
        assertTrue(((TextView) row.findViewById(R.id.search_result_context)).getText().toString().contains("the day"));
        list.performItemClick(row, 27, list.getItemIdAtPosition(27));
        // Robolectric does not deliver activity results on its own, so the results screen's result
        // code and intent are handed to the reader by hand.
        shadowOf(reader.get()).receiveResult(results.getIntent(),
                shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        Reading.settle(() -> true);
        // Result rows show one-based page numbers, while the adapter's current page is zero-based,
        // hence the minus one.
        assertEquals(hit.getPageNumber() - 1, (int) Reading.turner(reader.get()).getBookAdapter().getCurrentPageNumber());

        // from the last page the earlier matches come first, and the header loads the rest
        SearchResultsActivity back = search(reader, "the");
        assertEquals("20 " + app.getString(R.string.found_matches), count(back));
        back.header.performClick();
        Reading.settle(() -> back.adapter.getCount() > 20);
        assertEquals("27 " + app.getString(R.string.found_matches), count(back));
        assertEquals(View.GONE, back.header.findViewById(R.id.search_header_footer).getVisibility());
    }
}
