/*
 * Extends RecyclerView with a single scroll listener that checks the last visible row against the
 * adapter's item count after each downward scroll. It only acts when the adapter implements
 * Paginated and the layout manager is a LinearLayoutManager; any other combination scrolls
 * normally and never asks for pages.
 */
package velvitro.reader.utils.widgets.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list that asks its adapter for the next page when it is scrolled near its end.
 */
public class PaginationRecyclerView extends RecyclerView {

    /** An adapter that loads its items a page at a time. */
    public interface Paginated {
        void loadNextPage();
    }

    // The next page is asked for when no more than this many items are left below the last shown.
    private static final int THRESHOLD = 5;

    public PaginationRecyclerView(Context context) {
        // Delegates with null attributes, so both constructors register the same scroll listener.
        this(context, null);
    }

    public PaginationRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only positive dy counts, so upward scrolls and zero-offset layout passes never
                // trigger a load.
                if (dy > 0 && getAdapter() instanceof Paginated && getLayoutManager() instanceof LinearLayoutManager) {
                    int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
                    // Example with 40 items: 40 - 1 - 5 = 34, so any downward scroll with the last
                    // visible row at position 34 or higher calls loadNextPage. That repeats on
                    // every further scroll event, so the adapter has to ignore calls while a page
                    // is already loading.
                    if (last >= getAdapter().getItemCount() - 1 - THRESHOLD) ((Paginated) getAdapter()).loadNextPage();
                }
            }
        });
    }
}
