package com.peldevo.reader;

import android.os.Parcelable;
import android.view.View;

/**
 * Supplies and tears down page views for a page turner, and saves and restores its own state.
 */
public abstract class PageTurnerAdapter {

    /**
     * This method should be overridden by PageTurners that are capable of re-ordering their items.
     *
     * @return Return {@link #POSITION_UNCHANGED} if the object still is at the same index.
     * Return {@link #POSITION_NONE} if the object has been removed.
     * Return the new index if the object has been moved to a new index.
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    /**
     * Instantiates the current item in the given container.
     *
     * @return The object (with 'fingerprint') used to instantiate the view to aid in figuring out the object
     * which a particular view represents.
     */
    public abstract Object instantiateCurrentItem(View container);

    /**
     * Determines whether a view is associated with the given item.
     *
     * @param identifier The 'fingerprint' returned from
     * {@link #instantiateCurrentItem}.
     * @return true if the view is modeling the id returned from
     * {@link #instantiateCurrentItem}.
     */
    public abstract boolean isViewFromObject(View view, Object identifier);

    /**
     * Called when the host view is done with a page view.
     *
     * @param identifier The 'fingerprint' returned from
     * {@link #instantiateCurrentItem}.
     * @param pageView The {@link View} of the page which is to be removed.
     */
    public abstract void destroyItem(View pageView, String pageName, Object identifier);

    /**
     * Saves the adapter's state.
     *
     * @return Returns a {@link Parcelable} representing the state.
     */
    public abstract Parcelable saveState();
    /**
     * Restores state previously returned by {@link #saveState}.
     */
    public abstract void restoreState(Parcelable state, ClassLoader loader);

    /**
     * Unchanged position code. For use with {@link #getItemPosition}.
     */
    public static final int POSITION_UNCHANGED = -1;

    /**
     * Removed position code. For use with {@link #getItemPosition}.
     */
    public static final int POSITION_NONE = -2;
}
