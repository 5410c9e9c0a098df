/*
 * Grid layout manager that swallows layout errors instead of throwing them and whose g() result
 * can be switched off with setScrollable.
 */
package velvitro.reader.utils.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomGridLayoutManager extends GridLayoutManager {

    /**
     * Starts true, so g() defers to the superclass until setScrollable(false) is called.
     */
    private boolean scrollable = true;

    public CustomGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    public CustomGridLayoutManager(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (final Exception e) {
            d.a.a_2.a(e);
        }
    }

    @Override
    public boolean g() {
        // With scrollable false this returns false; otherwise it returns the superclass result.
        return scrollable && super.g();
    }

    @Override
    public boolean i_() {
        // Always returns false, whatever the superclass would return.
        return false;
    }

    public void setScrollable(final boolean scrollable) {
        this.scrollable = scrollable;
    }
}
