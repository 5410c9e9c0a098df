/*
 * Grid layout manager that sets its span count to the space across the grid divided by a fixed
 * column width. It recomputes only when the size changes or needsRecalc is set.
 */
package velvitro.reader.utils.widgets.managers;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridAutofitLayoutManager extends GridLayoutManager {
    private static int defaultWidth  = 168;
    private static int defaultHeight = 237;

    private int     columnWidth;
    private int lastHeight;
    private int lastWidth;
    private boolean needsRecalc;

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        final int width  = getWidth();
        final int height = getHeight();
        // Skipped while columnWidth is not positive, which would divide by zero, or before the
        // view has a size; comparing against the last size avoids recomputing on every pass.
        if (columnWidth > 0 && width > 0 && height > 0 && (needsRecalc || lastWidth != width || lastHeight != height)) {
            // Example: width 720 with no padding and columnWidth 168 gives 720 / 168 = 4 spans,
            // since integer division drops the remainder.
            int totalSpace;
            // Columns span the width in a vertical grid and the height in a horizontal one.
            if (getOrientation() == RecyclerView.VERTICAL) {
                totalSpace = width - getPaddingRight() - getPaddingLeft();
            } else {
                totalSpace = height - getPaddingTop() - getPaddingBottom();
            }
            // As many columns as fit, at least one
            setSpanCount(Math.max(1, totalSpace / columnWidth));
            needsRecalc = false;
        }
        lastWidth = width;
        lastHeight = height;
        super.onLayoutChildren(recycler, state);
    }

    protected GridAutofitLayoutManager() {
        // Starts with one span; the first layout with a size replaces it.
        super(null, 1);
        columnWidth = defaultWidth;
    }
}
