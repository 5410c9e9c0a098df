package com.peldevo.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.peldevo.reader.jni.RMBook;
import com.peldevo.reader.jni.RMLog;

import es.velvitro.odiloapp.uicomponents.Drawer;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PageTurner extends ViewGroup implements PageViewEventListener {
	private static final String TAG = "DL Reader [PageTurner]";

	private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
	private int mCurScrollOffset = 0;
	private String mRestoredCurItem = null;
	private Parcelable mRestoredAdapterState = null;
	private ClassLoader mRestoredClassLoader = null;
	private ReadActivity.NavigationBar mNavigationBar = null;

	String mLastPopulateLoc = null;
	String mLastReleaseLoc = null;

	private boolean mPageLeftEdgeVisible = false;
	private boolean mPageRightEdgeVisible = false;

	private int mGutterWidth = 0;

	/**
	 * Sentinel value for no current active pointer. Used by mActivePointerId.
	 */
	private static final int INVALID_POINTER = -1;

	/**
	 * Determines speed during touch scrolling
	 */
	private VelocityTracker mVelocityTracker;
	private int mMinimumVelocity;
	private int mMaximumVelocity;

	private final int SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
	private final int REL_PAGE_TAP_ZONE_WIDTH = SCREEN_WIDTH / 4;

	private float mLastMotionX;
	private float mInitialMotionX;
	private float mLastMotionY;
	private int mActivePointerId = INVALID_POINTER;

	/**
	 * True if the user is currently dragging this PageTurner to scroll.
	 */
	private boolean mIsBeingDragged;

	/**
	 * True if the user is currently unable to drag because of an invalid
	 * pointer action sequence during a drag.
	 */
	private boolean mIsUnableToDrag;

	private int mTouchSlop;
	private boolean mScrolling;

	private boolean mNavigating;
	private boolean mTurningEnabled = true;
	private static boolean mIsTurning=false;
	private static SharedPreferences viewerPreferences;
	private Drawer drawer;
	private View titleBar;

	private OnPageChangeListener mOnPageChangeListener;

	public interface OnPageChangeListener {

		/**
		 * This method will be invoked when the current page is scrolled,
		 * either as part of a programmatically initiated smooth scroll or a
		 * user initiated touch scroll.
		 * 
		 * @param position
		 *            Position index of the first page currently being displayed.
		 *            Page position+1 will be visible if positionOffset is nonzero.
		 * @param positionOffset
		 *            Value from [0, 1) indicating the offset from the page at position.
		 * @param positionOffsetPixels
		 *            Value in pixels indicating the offset from position.
		 */
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels);

		/**
		 * This method will be invoked when a new page becomes selected.
		 * Animation is not necessarily complete.
		 * 
		 * @param location
		 *            Location reference of new selected page
		 */
		public void onPageSelected(String location);

		/**
		 * Called when the scroll state changes. Useful for discovering when the
		 * user begins dragging, when the pager is automatically settling to the
		 * current page, or when it is fully stopped/idle. One of
		 * <code>SCROLL_STATE_IDLE</code>, <code>SCROLL_STATE_DRAGGING</code> or
		 * <code>SCROLL_STATE_SETTLING</code>.
		 * 
		 * @param state
		 *            The new scroll state.
		 * @see PageTurner#SCROLL_STATE_IDLE
		 * @see PageTurner#SCROLL_STATE_DRAGGING
		 * @see PageTurner#SCROLL_STATE_SETTLING
		 */
		public void onPageScrollStateChanged(int state);
	}

	/**
	 * Indicates that the pager is in an idle, settled state. The current page
	 * is fully in view and no animation is in progress.
	 */
	public static final int SCROLL_STATE_IDLE = 0;

	/**
	 * Indicates that the pager is currently being dragged by the user.
	 */
	public static final int SCROLL_STATE_DRAGGING = 1;

	/**
	 * Indicates that the pager is in the process of settling to a final
	 * position.
	 */
	public static final int SCROLL_STATE_SETTLING = 2;

	/**
	 * Current scrolling state of the pager. One of {@link #SCROLL_STATE_IDLE},
	 * {@link #SCROLL_STATE_DRAGGING} or
	 * {@link #SCROLL_STATE_SETTLING}.
	 */
	private int mScrollState = SCROLL_STATE_IDLE;

	private Scroller mScroller;

	private boolean mScrollingCacheEnabled;

	private PageTurnerAdapter mPageTurnerAdapter;
	private RMBookAdapter mBookAdapter;

	private boolean mInLayout;

	private int mChildWidthMeasureSpec;
	private int mChildHeightMeasureSpec;

	private static final boolean USE_CACHE = false;

	private static final int PAGE_TURN_DELAY = 0;

	private String mCurLoc;

	private Point mDisplaySize;

	public static final String THEME_COLOR_PREF = "theme_color_pref";

	public PageTurner(Context context) {
		super(context);
		initPageTurner();
	}

	public PageTurner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPageTurner();
	}

	/**
	 * Present on honeycomb
	 */
	public static final int MAGIC_HEIGHT_FIX = 48;


	@Override
	public void onPageLeftEdgeVisible(boolean visible) {
		mPageLeftEdgeVisible = visible; 
	}

	@Override
	public void onPageRightEdgeVisible(boolean visible) {
		mPageRightEdgeVisible = visible;
	}

	@Override
	public void onPageTopEdgeVisible(boolean visible) {
	}

	@Override
	public void onPageBottomEdgeVisible(boolean visible) {		
	}

	@Override
	public void onScaleChanged(float scale) {
		refreshViewZoomFactor(scale);
	}

	@Override
	public void onPanChanged(float x, float y) {
		refreshViews();
	}


	@Override
	public boolean onUnhandledSingleTap(MotionEvent ev) 
	{		
		// Taps in the outer quarter of the screen on either side turn the page; e.g. on a 1080 px
		// screen x < 270 turns left and x > 810 turns right, anything between toggles the
		// navigation bar.
		int xPos = (int)ev.getX();
		if (xPos < REL_PAGE_TAP_ZONE_WIDTH)
		{

			String item = turnPageToLeft();
			setCurrentPageInternal(item, true, true);
			dismissNavigationBar();

		}
		else if (SCREEN_WIDTH - xPos < REL_PAGE_TAP_ZONE_WIDTH)
		{
			String item = turnPageToRight();
			setCurrentPageInternal(item, true, true);
			dismissNavigationBar();
		}
		else
		{
			toggleNavigationBar();
		}

		return true;
	}

	/**
	 *  
	 * @return True if is turning pages 
	 */
	public boolean isTurning() {
		return mIsTurning;
	}

	/**
	 *  
	 * @return True if NavigationBar is showing 
	 */
	public boolean isNavigating() {
		return mNavigating;
	}

	void initPageTurner() {
		boolean setBackground = getResources().getBoolean(
				R.bool.turnerBackgroundTexturePresent);
		viewerPreferences = getContext().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
		if (setBackground) {
			setBackgroundResource(R.drawable.texture);
		}

		String colorBackground = viewerPreferences.getString(THEME_COLOR_PREF, "white").toLowerCase();
		int colorId = getResources().getIdentifier(colorBackground, "color", getContext().getPackageName());
		setBackgroundResource(colorId);

		setWillNotDraw(false);

		mScroller = new Scroller(getContext());

		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());

		mTouchSlop = ViewConfigurationCompat
				.getScaledPagingTouchSlop(configuration);

		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	// True on API levels 11 and 12 (Honeycomb), where the display height
	// needs to be reduced.
	public static boolean needsHoneycombFix() {
		// SDK_INT is read by reflection so a failure falls back to 3, which never triggers the
		// height fix.
		int ver = 3; // default to Cupcake (1.5)
		try {
			final Field SDK_INT = Class.forName("android.os.Build$VERSION")
					.getField("SDK_INT");
			ver = SDK_INT.getInt(SDK_INT);
		} catch (Exception e) {
		}

		// Only API levels 11 and 12 get MAGIC_HEIGHT_FIX subtracted from the display height.
		return ver >= 11 && ver < 13;
	}

	public void setDisplay(Display display) {
		int width = display.getWidth();
		int height = display.getHeight();

		if (needsHoneycombFix()) {
			height -= MAGIC_HEIGHT_FIX;
		}

		// Precondition: setBookAdapter has been called, otherwise this throws.
		mBookAdapter.setViewport(width, height);
		mDisplaySize = new Point(width, height);
	}

	public Point getDisplaySize() {
		Point p = new Point(mDisplaySize);
		return p;
	}

	private void setScrollState(int newState) {
		if (mScrollState == newState) {
			return;
		}

		mScrollState = newState;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(newState);
		}
	}

	/**
	 * State saved before the adapters existed is applied once both adapters are set, whichever
	 * setter comes last; otherwise reading starts at the book's beginning.
	 */
	public void setPTAdapter(PageTurnerAdapter adapter) {
		mPageTurnerAdapter = adapter;

		if (mPageTurnerAdapter == null || mBookAdapter == null) {
			return;
		}

		if (mRestoredCurItem != null) {
			mCurLoc = mRestoredCurItem;
			mPageTurnerAdapter.restoreState(mRestoredAdapterState,
					mRestoredClassLoader);
			mRestoredCurItem = null;
			mRestoredAdapterState = null;
			mRestoredClassLoader = null;
		} else {
			mCurLoc = mBookAdapter.getBeginningLocation();
		}
	}

	public PageTurnerAdapter getPTAdapter() {
		return mPageTurnerAdapter;
	}

	/**
	 * Mirrors setPTAdapter so the order of the two setters does not matter.
	 */
	public void setBookAdapter(RMBookAdapter adapter)
	{
		mBookAdapter = adapter;

		if (mPageTurnerAdapter == null || mBookAdapter == null) {
			return;
		}

		if (mRestoredCurItem != null) {
			mCurLoc = mRestoredCurItem;
			mPageTurnerAdapter.restoreState(mRestoredAdapterState,
					mRestoredClassLoader);
			mRestoredCurItem = null;
			mRestoredAdapterState = null;
			mRestoredClassLoader = null;
		} else {
			mCurLoc = mBookAdapter.getBeginningLocation();
		}
	}

	public RMBookAdapter getBookAdapter()
	{
		return mBookAdapter;
	}

	/**
	 * Set the width of the gap between pages in pixels.
	 * 
	 * 
	 * @param w
	 *            Spacing between pages, in pixels.
	 */
	public void setSpacing(int w) {
		// Negative or zero spacing is clamped to no gutter.
		if (w > 0) {
			mGutterWidth = w;
		} else {
			mGutterWidth = 0;
		}
	}

	/**
	 * Pages are destroyed before the layout change so no view keeps content laid out with the old
	 * settings.
	 */
	public void changeFontSize(double size)
	{
		// Get rid of all currently visible pages
		removeAllItems();

		// Change the font size
		mBookAdapter.setFontSize(size);
	}

	public void changeTheme(String themeName)
	{
		String colorBackground = viewerPreferences.getString(THEME_COLOR_PREF, "white").toLowerCase();
		int colorId = getResources().getIdentifier(colorBackground, "color", getContext().getPackageName());
		setBackgroundResource(colorId);

		// Get rid of all currently visible pages
		removeAllItems();

		// Change the theme
		mBookAdapter.setCSSMediaType(RMBook.CSSMediaType.valueOf(themeName));

	}

	public void changeFont(int fontIndex) {
		// Get rid of all currently visible pages
		removeAllItems();

		// Change the font
		mBookAdapter.setCSSMediaType(RMBook.CSSMediaType.values()[fontIndex]);
	}

	public void changeLineSpacing(int size) {
		// Get rid of all currently visible pages
		removeAllItems();

		// Change the CSS media type
		mBookAdapter.setCSSMediaType(RMBook.CSSMediaType.values()[size]);
	}

	public void changePagingMode(RMBook.PagingMode pageMode) {
		// Get rid of all currently visible pages
		removeAllItems();

		// Change the page mode.
		mBookAdapter.setPageMode(pageMode);

		// Re-set the viewport (need to do this for redraw?)
		mBookAdapter.setViewport(mDisplaySize.x, mDisplaySize.y);
	}

	public void setCurrentPage(String loc) {
		setCurrentPageInternal(loc, false, false);
	}

	void setCurrentPageInternal(String loc, boolean singlePageMove,
			boolean always) {
		if (loc == null) {
			return;
		}

		if (mPageTurnerAdapter == null) {
			setScrollingCacheEnabled(false);

			return;
		}

		// Unless always is set, a request for the already current location with pages present does
		// nothing, so no onPageSelected is sent.
		if (!always && mCurLoc != null && mCurLoc.contentEquals(loc)
				&& mItems.size() != 0) {
			setScrollingCacheEnabled(false);

			return;
		}

		// Start scrolling all the visible pages until we figure out
		// which one is the final correct position.
		if (singlePageMove) {
			for (int i = 0; i < mItems.size(); i++) {
				ItemInfo ii = mItems.get(i);
				ii.scrolling = true;
			}
		}

		boolean dispatchSelected = mCurLoc != null && !mCurLoc.contentEquals(loc);
		mBookAdapter.jumpToLocation(loc);
		mCurLoc = loc;

		populate();

		// a bar on show follows a jump or a new layout
		if (mNavigating) {
			mNavigationBar.updateCurrentPosition();
		}

		if (singlePageMove) {
			// With PAGE_TURN_DELAY of 0 the scroller's duration is zero, so the turn lands at once
			// on the next computeScroll rather than animating.
			smoothScrollTo(mCurScrollOffset, 0);

			if (dispatchSelected && mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageSelected(loc);
			}
		} else {
			if (dispatchSelected && mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageSelected(loc);
			}

			// The running scroll is finished first so its final scrollTo cannot overwrite the jump
			// to the new offset.
			completeScroll();
			scrollTo(mCurScrollOffset, 0);
		}

	}

	/**
	 * Find the scroll offset through all pages given a location
	 * @param loc location of the page you are looking for
	 * @return scroll offset from the beginning
	 */
	int findScrollOffsetForItem(String loc)
	{
		// Precondition: mItems is not empty, or get(0) throws. Returns the offset of the last item
		// whose location is at or before loc; before the first item it gives the first item's
		// offset.
		int lastScroll = 0;
		ItemInfo ii1 = mItems.get(0);

		if (ii1 != null)
		{
			if (mBookAdapter.compareLocations(loc,  ii1.location) >= 0)
			{
				for (int i = 1; i < mItems.size(); ++i)
				{
					ItemInfo ii2 = mItems.get(i);
					if (mBookAdapter.compareLocations(loc, ii2.location) < 0
							&& mBookAdapter.compareLocations(loc, ii1.location) >= 0)
					{
						lastScroll = ii1.scrollOffset;
						break;
					}

					lastScroll = ii2.scrollOffset;

					ii1 = ii2;
				}
			}
			else
			{
				lastScroll = ii1.scrollOffset;
			}
		}

		return lastScroll;
	}

	/**
	 * Set a listener that will be invoked whenever the page changes or is
	 * incrementally scrolled. See {@link OnPageChangeListener}.
	 * 
	 * @param listener
	 *            Listener to set
	 */
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	void smoothScrollTo(int x, int y) {
		if (getChildCount() == 0) {
			// Nothing to do.
			setScrollingCacheEnabled(false);
			return;
		}

		int sx = getScrollX();
		int sy = getScrollY();
		int dx = x - sx;
		int dy = y - sy;

		if (dx == 0 && dy == 0) {
			completeScroll();
			return;
		}

		setScrollingCacheEnabled(true);
		mScrolling = true;
		setScrollState(SCROLL_STATE_SETTLING);		
		mScroller.startScroll(sx, sy, dx, dy, PAGE_TURN_DELAY);
		invalidate();
	}

	void addNewItem(String location, int index) {
		ItemInfo ii = new ItemInfo();
		ii.location = location;

		// Create the actual page!!
		ii.object = mPageTurnerAdapter.instantiateCurrentItem(this);

		// XXX: Sort of a hack. Set the PageViewEventListener (so we can get the
		// right mouse clicks).
		((ReadActivity.PageView) ii.object).setPageViewEventListener(this);

		// Calculate the scroll offset by adding the width of the previous page
		// plus the spacing
		int scrollDirection;
		if (mBookAdapter.isRightToLeft())
		{
			scrollDirection = -1;
		}
		else
		{
			scrollDirection = 1;
		}
		// Each page sits one screen width plus the gutter from its neighbour, e.g. 1080 + 20 =
		// 1100 px; right-to-left books step negatively, so offsets run 0, -1100, -2200.
		int offset = SCREEN_WIDTH + mGutterWidth;
		if (index < 0) {
			if (mItems.size() > 0) {
				ii.scrollOffset = mItems.get(mItems.size() - 1).scrollOffset
						+ (offset * scrollDirection);
			} else {
				ii.scrollOffset = 0;
			}
			mItems.add(ii);

			addView((View) ii.object);
		} else {
			mItems.add(index, ii);

			addView((View) ii.object, index);

			// Inserting at index requires an item already at index + 1; offsets from index down to
			// 0 are rebuilt from that neighbour, so index must be below the old list size.
			int followingOffset = mItems.get(index + 1).scrollOffset;
			for (int i = index; i >= 0; i--) {
				ItemInfo ii1 = mItems.get(i);
				ii1.scrollOffset = followingOffset
						- (offset * scrollDirection);
				followingOffset = ii1.scrollOffset;
			}
		}
	}

	void removeAllItems() {
		while (mItems.size() > 0) {
			ItemInfo ii = mItems.get(0);
			removeItem(0, ii.location, (View) ii.object);
		}
	}

	void removeItem(int index, String location, View obj) {
		mItems.remove(index);

		mPageTurnerAdapter.destroyItem(this, location, obj);

		removeView(obj);
	}

	public void clearLastPopulateLocation() {
		mLastPopulateLoc = null;
	}

	void populate() {
		// Identity comparison on purpose: populate runs again only when mCurLoc refers to a
		// different String object than the last one populated, so clearLastPopulateLocation forces
		// a rebuild even for an equal location.
		if (mPageTurnerAdapter == null || mCurLoc == mLastPopulateLoc) {
			return;
		}

		// Check that this is still part of a window. This is a cheesy way
		// to figure out if this is still showing. We know it is showing if it
		// has a window attached (this sort of handles some quick switching)
		if (getWindowToken() == null)
		{
			return;
		}

		// Determine the start and end locations to display.
		String startLoc;
		// The window spans one screen before and one after the current screen; the adapter is
		// stepped away and back so that its position ends on the current screen again.
		if (mBookAdapter.earlierPagesAvailable())
		{
			mBookAdapter.moveToPreviousLocation();
			startLoc = mBookAdapter.getStartOfCurrentScreen();
			mBookAdapter.moveToNextLocation();
		}
		else
		{
			startLoc = mBookAdapter.getStartOfCurrentScreen();
		}

		String endLoc;
		if (mBookAdapter.laterPagesAvailable())
		{
			mBookAdapter.moveToNextLocation();
			endLoc = mBookAdapter.getStartOfCurrentScreen();
			mBookAdapter.moveToPreviousLocation();
		}
		else
		{
			endLoc = mBookAdapter.getStartOfCurrentScreen();

		}
		// The adapter may normalize the requested location to the start of its screen; mCurLoc
		// takes that value so later comparisons against item locations match.
		String newCurItem = mBookAdapter.getStartOfCurrentScreen(); // Set mCurItem to the
		// beginning of the
		// current screen.
		if (!newCurItem.contentEquals(mCurLoc)) {
			mCurLoc = newCurItem;
		}

		RMLog.v(TAG, "populating: startLoc=" + startLoc + " endLoc=" + endLoc);

		// Remove any views that are outside of our current window
		for (int i = 0; i < mItems.size(); ++i) {
			ItemInfo ii = mItems.get(i);
			if (mBookAdapter.compareLocations(ii.location, startLoc) < 0 ||
					mBookAdapter.compareLocations(ii.location, endLoc) > 0)
			{
				RMLog.i(TAG, "removing: " + ii.location + " @ " + i);
				removeItem(i, ii.location, (View) ii.object);

				i--;
			}
		}

		// Add any views for locations that are inside our windows
		if (mItems.size() == 0) {
			mBookAdapter.jumpToLocation(startLoc);
			addNewItem(startLoc, -1);

			while (mBookAdapter.compareLocations(startLoc, endLoc) != 0) {
				mBookAdapter.moveToNextLocation();
				startLoc = mBookAdapter.getStartOfCurrentScreen();

				addNewItem(startLoc, -1);
			}
		} else {
			ItemInfo firstItem = mItems.get(0);
			ItemInfo lastItem = mItems.get(mItems.size() - 1);

			int lastItemPos = mItems.size();

			// Add any new items BEFORE our current position
			mBookAdapter.jumpToLocation(startLoc);
			// New earlier pages go in at indexes 0, 1, ... before the first kept item; addNewItem
			// with an index recomputes offsets backwards from the item after it.
			for (int i = 0; mBookAdapter.compareLocations(startLoc, firstItem.location) < 0; ++i) {
				addNewItem(startLoc, i);
				mBookAdapter.moveToNextLocation();
				startLoc = mBookAdapter.getStartOfCurrentScreen();
			}

			// Add any new items AFTER our current position
			mBookAdapter.jumpToLocation(endLoc);
			while (mBookAdapter.compareLocations(lastItem.location, endLoc) < 0) {
				// Once an insertion has made the list longer than lastItemPos, inserting at
				// lastItemPos would need an item at lastItemPos + 1 to exist; this branch appends
				// instead while that slot is the list end.
				if (mItems.size() <= lastItemPos) {
					// We aren't actually going to keep anything
					// from the current set around.
					// XXX: Actually, I'm not sure if we should worry
					// about this case, since we are always gonna show
					// at least two pages in our current viewport.
					addNewItem(endLoc, -1);
				} else {
					addNewItem(endLoc, lastItemPos);
				}
				mBookAdapter.moveToPreviousLocation();
				endLoc = mBookAdapter.getStartOfCurrentScreen();
			}
		}

		dumpPositionsToLog();

		// Find the current page's scroll offset.
		mBookAdapter.jumpToLocation(mCurLoc);
		mCurScrollOffset = findScrollOffsetForItem(mCurLoc);

		// Recorded last so an early return above leaves the next call free to try again.
		mLastPopulateLoc = mCurLoc;
	}

	/**
	 * This is the saved state from a PageTurner.
	 * 
	 */
	public static class SavedState extends BaseSavedState {
		String location;
		Parcelable adapterState;
		ClassLoader loader;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(location);
			out.writeParcelable(adapterState, flags);
		}

		@Override
		public String toString() {
			return "FragmentPager.SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " position=" + location + "}";
		}

		public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat
				.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in,
							ClassLoader loader) {
						return new SavedState(in, loader);
					}

					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				});

		SavedState(Parcel in, ClassLoader loader) {
			super(in);
			// A null loader falls back to this class's loader so the nested adapter state can
			// still be read.
			if (loader == null) {
				loader = getClass().getClassLoader();
			}
			location = in.readString();
			adapterState = in.readParcelable(loader);
			this.loader = loader;
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.location = mCurLoc;
		// Requires a PageTurnerAdapter; saving without one throws.
		ss.adapterState = mPageTurnerAdapter.saveState();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Without a PageTurnerAdapter yet, the state is kept until setPTAdapter or setBookAdapter
		// can apply it.
		if (mPageTurnerAdapter != null) {
			mPageTurnerAdapter.restoreState(ss.adapterState, ss.loader);
		} else {
			mRestoredCurItem = ss.location;
			mRestoredAdapterState = ss.adapterState;
			mRestoredClassLoader = ss.loader;
		}
	}

	/**
	 * This method should be the one we are going to use for the "addingToLayout"
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// During layout, views are added without a new layout request and measured at once with
		// the last specs from onMeasure.
		if (mInLayout) {
			addViewInLayout(child, index, params);
			child.measure(mChildWidthMeasureSpec, mChildHeightMeasureSpec);
		} else {
			super.addView(child, index, params);
		}
	}

	/**
	 * I believe that this is used for locating the right view through the parent container when android wants to remove it.
	 * 
	 */
	ItemInfo infoForChild(View child) {
		for (int i = 0; i < mItems.size(); i++) {
			ItemInfo info = mItems.get(i);
			if (mPageTurnerAdapter.isViewFromObject(child, info.object)) {
				return info;
			}
		}
		return null;
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (mPageTurnerAdapter != null) {
			populate();
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This method JUST determines the correct size to draw our children.
		// We are fixed size, so we can ignore all of their thoughts.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));

				// Children are just made to fill our space.
				mChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
						getMeasuredWidth() - getPaddingLeft()
						- getPaddingRight(), MeasureSpec.EXACTLY);
				mChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
						getMeasuredHeight() - getPaddingTop()
						- getPaddingBottom(), MeasureSpec.EXACTLY);

						final int size = getChildCount();
						for (int i = 0; i < size; ++i) {
							final View child = getChildAt(i);
							if (child.getVisibility() != GONE) {
								RMLog.v(TAG, "Measuring #" + i + " " + child + ": "
										+ mChildWidthMeasureSpec);

								child.measure(mChildWidthMeasureSpec,
										mChildHeightMeasureSpec);
							}
						}

	}


	/**
	 * When the size changes we want to adjust our scroller to match.
	 * 
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Reset our scroll offset.
		int scrollPos = mCurScrollOffset;
		// After a size change the view is snapped to the current page's offset, ending any running
		// scroll first.
		if (scrollPos != getScrollX()) {
			completeScroll();
			scrollTo(scrollPos, getScrollY());
		}
	}

	/**
	 * This method is used for not just laying out in the first time, but to refresh the layout when a signficant global layout change occurred (Object added or removed)
	 * 
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// This method JUST positions our children within our layout.
		final int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final ItemInfo ii = infoForChild(child);
				if (ii != null) {
					final int loff = ii.scrollOffset;
					// Children are placed side by side at their scrollOffset; the view's scrollX
					// chooses which one is visible.
					int childLeft = getPaddingLeft() + loff;
					final int childTop = getPaddingTop();

					RMLog.v(TAG,
							"Positioning #" + i + " " + child + " f="
									+ ii.object + ":" + childLeft + "," + childTop
									+ " " + child.getMeasuredWidth() + "x"
									+ child.getMeasuredHeight());

					child.layout(childLeft, childTop, childLeft
							+ child.getMeasuredWidth(), childTop
							+ child.getMeasuredHeight());
				}
			}
		}
	}

	@Override
	public void computeScroll() 
	{		
		RMLog.i(TAG, "computeScroll: finished="
				+ mScroller.isFinished());

		// While the scroller runs, position reports divide by the view width; a width of 0 would
		// throw here.
		if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
			RMLog.i(TAG, "computeScroll: still scrolling");

			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();

			if (oldX != x || oldY != y) {
				scrollTo(x, y);

			}

			if (mOnPageChangeListener != null) {
				final int width = getWidth();

				final int position = x / width;
				final int offsetPixels = x % width;
				final float offset = (float) offsetPixels / width;

				mOnPageChangeListener
				.onPageScrolled(position, offset, offsetPixels);
			}


			// Keep on drawing until the animation has finished.
			invalidate();
			return;
		}

		// Done with scroll, clean up state.
		completeScroll();
	}

	/**
	 * This method completes the current scroll operation.
	 */
	private void completeScroll() {
		// A repopulate is needed if a scroll was running or any item was flagged as scrolling by a
		// single page move.
		boolean needPopulate = mScrolling;
		if (needPopulate) {
			// Done with scroll, no longer want to cache view drawing.
			setScrollingCacheEnabled(false);
			mScroller.abortAnimation();
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}
			setScrollState(SCROLL_STATE_IDLE);
		}

		mScrolling = false;
		for (int i = 0; i < mItems.size(); i++) {
			ItemInfo ii = mItems.get(i);
			if (ii.scrolling) {
				needPopulate = true;
				ii.scrolling = false;
			}
		}

		if (needPopulate) {
			populate();
		}
	}

	/**
	 * In right-to-left books the left page is the next one; the page matching the new location is
	 * told so it can show its touch zone colour.
	 */
	private String turnPageToLeft() {
		mBookAdapter.jumpToLocation(mCurLoc);

		if (mBookAdapter.isRightToLeft())
		{
			mBookAdapter.moveToNextLocation();
		}
		else
		{
			mBookAdapter.moveToPreviousLocation();
		}

		// Requires setNavigationBar to have been called, otherwise this throws.
		mNavigationBar.updateCurrentPosition();

		for (int i = 0; i < mItems.size(); i++)
		{
			if (mBookAdapter.compareLocations(mItems.get(i).location, mBookAdapter.getCurrentLocation()) != 0)
			{
				continue;
			}

			ReadActivity.PageView pv = (ReadActivity.PageView) mItems.get(i).object;

			// Send a notification to PageView that there has been
			// a left page turn, so that the appropriate touch zone
			// color will be added.
			pv.notifyLeftPage();

			// Cause a page redraw with the color visible.
			pv.invalidateWithRedraw();
			break;
		}

		return mBookAdapter.getStartOfCurrentScreen();

	}

	private String turnPageToRight() {
		mBookAdapter.jumpToLocation(mCurLoc);

		if (mBookAdapter.isRightToLeft())
		{
			mBookAdapter.moveToPreviousLocation();
		}
		else
		{
			mBookAdapter.moveToNextLocation();
		}

		mNavigationBar.updateCurrentPosition();

		for (int i = 0; i < mItems.size(); i++) 
		{
			if (mBookAdapter.compareLocations(mItems.get(i).location, mBookAdapter.getCurrentLocation()) != 0)
			{
				continue;
			}

            ReadActivity.PageView pv = (ReadActivity.PageView) mItems.get(i).object;

            // Send a notification to PageView that there has been
            // a right page turn, so that the appropriate touch zone
            // color will be added.
            pv.notifyRightPage();

            // Cause a page redraw with the color visible.
			pv.invalidateWithRedraw();
			break;
		}

		return mBookAdapter.getStartOfCurrentScreen();
	}

	public void disablePageTurning() {
		mTurningEnabled = false;
	}

	public void enablePageTurning() {
		mTurningEnabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {


		/*
		 * This method JUST determines whether we want to intercept the motion.
		 * If we return true, onMotionEvent will be called and we do the actual
		 * scrolling there.
		 */

		final int action = ev.getActionMasked();
		

		// Always take care of the touch gesture being complete.
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			// Release the drag.
			RMLog.v(TAG, "Intercept done!");
			mIsBeingDragged = false;
			mIsUnableToDrag = false;
			mActivePointerId = INVALID_POINTER;
			return false;
		}


		// Nothing more to do here if we have decided whether or not we
		// are dragging.
		if (action != MotionEvent.ACTION_DOWN) {
			if (mIsBeingDragged) {
				RMLog.v(TAG, "Intercept returning true!");
				return true;
			}
			if (mIsUnableToDrag) {
				RMLog.v(TAG, "Intercept returning false!");
				return false;
			}
		}

		switch (action) {
		case MotionEvent.ACTION_MOVE: {
			/*
			 * mIsBeingDragged == false, otherwise the shortcut would have
			 * caught it. Check whether the user has moved far enough from his
			 * original down touch.
			 */

			/*
			 * Locally do absolute value. mLastMotionY is set to the y value of
			 * the down event.
			 */
			final int activePointerId = mActivePointerId;
			if (activePointerId == INVALID_POINTER) {
				// If we don't have a valid id, the touch down wasn't on
				// a page viewer, or we are in an invalid state.
				break;
			}

			final int pointerIndex = MotionEventCompat.findPointerIndex(
					ev, activePointerId);
			if (pointerIndex == -1) {
				// The active pointer is not part of this event.
				break;
			}
			final float x = MotionEventCompat.getX(ev, pointerIndex);
			final float dx = mLastMotionX - x;
			final float xDiff = Math.abs(dx);
			final float y = MotionEventCompat.getY(ev, pointerIndex);
			final float yDiff = Math.abs(mLastMotionY - y);
			RMLog.v(TAG, "Moved x to " + x + "," + y + " diff=" + xDiff + ","
					+ yDiff);

			// A horizontal drag starts only past the touch slop, more horizontal than vertical,
			// and only toward an edge of the page that is visible, so a zoomed page pans first.
			if (xDiff > mTouchSlop && xDiff > yDiff && mTurningEnabled) {
				// Only allow the drag if the user is already attempting to 
				// move at the appropriate scale (in or out)
				if ((mPageLeftEdgeVisible && dx < 0)  ||
					(mPageRightEdgeVisible && dx > 0))
				{
					RMLog.v(TAG, "Starting page drag!");
					if (getCurrentView() != null)
					{
						getCurrentView().finishPanZoom();
					}
	
					mIsBeingDragged = true;
					setScrollState(SCROLL_STATE_DRAGGING);
					mLastMotionX = x;
					setScrollingCacheEnabled(true);
				}
			} else if (yDiff > mTouchSlop) {
				// The finger has moved enough in the vertical
				// direction to be counted as a drag... abort any attempt to drag horizontally,
				// to avoid accidental horizontal scrolling.
				RMLog.v(TAG, "Starting unable to drag!");
				mIsUnableToDrag = true;
			}
			break;
		}

		case MotionEvent.ACTION_DOWN: {
			/*
			 * Remember location of down touch. ACTION_DOWN always refers to
			 * pointer index 0.
			 */
			mLastMotionX = mInitialMotionX = ev.getX();
			mLastMotionY = ev.getY();
			mActivePointerId = MotionEventCompat.getPointerId(ev, 0);


			// A touch stops any settling scroll so the new gesture starts from a fixed position.
			completeScroll();
			mIsBeingDragged = false;
			mIsUnableToDrag = false;

			RMLog.v(TAG, "Down at " + mLastMotionX + "," + mLastMotionY
					+ " mIsBeingDragged=" + mIsBeingDragged + "mIsUnableToDrag="
					+ mIsUnableToDrag);
			break;
		}
		}

		return mIsBeingDragged;
	}

	public ReadActivity.PageView getCurrentView()
	{
		// Find the actual view for the current location.
		for (int i = 0; i < mItems.size(); i++) 
		{
			if (mBookAdapter.compareLocations(mItems.get(i).location, mCurLoc) == 0)
			{
				ReadActivity.PageView pv = (ReadActivity.PageView) mItems.get(i).object;
				return pv;
			}

		}
		return null;
	}
	
	public void disableCurrentViewHighlight()
	{
		// Find the actual view for the current location.
		for (int i = 0; i < mItems.size(); i++) 
		{
			if (mBookAdapter.compareLocations(mItems.get(i).location, mCurLoc) == 0)
			{
				RMLog.v(TAG, "PageTurner: refresh mItems(" + Integer.toString(i) + ") @ " + mCurLoc );

                ReadActivity.PageView pv = (ReadActivity.PageView) mItems.get(i).object;
				pv.disableHighlightedLink();

				invalidate();		
				
				break;
			}
		}
	}


	public void refreshViewZoomFactor(float factor)
	{
		int size = mItems.size();
		// Send a zoom level change notification to all views, and instruct the 
		// views to refresh themselves immediately so the changes
		// will appear on the screen right after the scale event.
		for (int i = 0; i < size; ++i) 
		{
			RMLog.v(TAG, "PageTurner: refresh zoom factor mItems(" + Integer.toString(i) + ") @ " + mCurLoc );

            ReadActivity.PageView pv = (ReadActivity.PageView) mItems.get(i).object;
			pv.notifyZoomChanged(factor);

            pv.invalidateWithRedraw();
		}
	}
	
	public void refreshViews()
	{
		int size = mItems.size();
		// Instruct all views to refresh themselves immediately.
		for (int i = 0; i < size; ++i) 
		{
			RMLog.v(TAG, "PageTurner: refresh mItems(" + Integer.toString(i) + ") @ " + mCurLoc );

            ReadActivity.PageView pv = (ReadActivity.PageView) mItems.get(i).object;

            pv.invalidateWithRedraw();
		}
	}


	/**
	 * We always consume the touch event if we have a valid PageTurnerAdapter
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {


		final int action = ev.getActionMasked();

		// Edge touches on DOWN are left to children.
		if ((ev.getAction() == MotionEvent.ACTION_DOWN)
				&& ev.getEdgeFlags() != 0) {
			// Don't handle edge touches immediately -- they may actually belong to
			// one of our descendants.
			return false;
		}

		if (mPageTurnerAdapter == null) {
			return false;
		}

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		try {
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				/*
				 * If being flinged and user touches, stop the fling. isFinished
				 * will be false if being flinged.
				 */
				completeScroll();

				mInitialMotionX = mLastMotionX = ev.getX();
				mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (mActivePointerId == INVALID_POINTER) 
				{
					// Child view consumed the touch because it took focus.  Pretend that
					// it never happened and show the touch!
					break;
				}

				if (!mIsBeingDragged) 
				{
					final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
					final float x = MotionEventCompat.getX(ev, pointerIndex);
					final float xDiff = Math.abs(x - mLastMotionX);
					final float y = MotionEventCompat.getY(ev, pointerIndex);
					final float yDiff = Math.abs(y - mLastMotionY);			
					RMLog.v(TAG, "Moved x to " + x + "," + y
							+ " diff=" + xDiff + "," + yDiff);

					if (xDiff > mTouchSlop && xDiff > yDiff) {

						RMLog.v(TAG, "Starting drag!");

						mIsBeingDragged = true;
						mLastMotionX = x;
						setScrollState(SCROLL_STATE_DRAGGING);
						setScrollingCacheEnabled(true);

					}
				}

				if (mIsBeingDragged) {
					// Scroll to follow the motion event
					final int activePointerIndex = MotionEventCompat
							.findPointerIndex(ev, mActivePointerId);
					final float x = MotionEventCompat.getX(ev, activePointerIndex);

					final float deltaX = mLastMotionX - x;
					mLastMotionX = x;

					float oldScrollX = getScrollX();
					float scrollX = oldScrollX + deltaX;
					final int width = getWidth();

					// The fraction dropped by the int cast is carried into mLastMotionX so slow
					// drags do not lose motion.
					mLastMotionX += scrollX - (int) scrollX;
					scrollTo((int) scrollX, getScrollY());
					if (mOnPageChangeListener != null) {
						final int position = (int) scrollX / width;
						final int positionOffsetPixels = (int) scrollX
								% width;
						final float positionOffset = (float) positionOffsetPixels
								/ width;
						mOnPageChangeListener.onPageScrolled(position,
								positionOffset, positionOffsetPixels);
					}
				}

				
				break;
			}
			case MotionEvent.ACTION_UP: 
			{
				if (mIsBeingDragged) {
					final VelocityTracker velocityTracker = mVelocityTracker;
					velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int initialVelocity = 0;
					if (mActivePointerId == INVALID_POINTER)
					{
						setCurrentPageInternal(mCurLoc, false, true);
						endDrag();
					}
					else
					{

						// This reads the horizontal velocity; the direction of the turn is
						// chosen by horizontal travel.
						initialVelocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker,
								mActivePointerId);

						// Don't flip pages if there is no velocity, unless the move was more than 1/3 
						// of the maximum distance. Velocity is only really reliable if
						// the pointer is moving very fast at the end of the swipe (i.e. you SWIPED the
						// screen).
						if (Math.abs(initialVelocity) > mMinimumVelocity ||
								Math.abs(mInitialMotionX - mLastMotionX) >= getWidth() / 3)
						{
							if (mLastMotionX > mInitialMotionX)
							{
								String item = turnPageToLeft();
								setCurrentPageInternal(item, true, true);
							}
							else
							{
								String item = turnPageToRight();
								setCurrentPageInternal(item, true, true);
							}
						}
						else
						{
							setCurrentPageInternal(mCurLoc, false, true);
						}

						mActivePointerId = INVALID_POINTER;
						endDrag();
					}
				}	
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				if (mIsBeingDragged) {
					setCurrentPageInternal(mCurLoc, false, true);
					mActivePointerId = INVALID_POINTER;
					endDrag();
				}
				break;
			}
			}
		}
		catch(Exception e) {
			RMLog.i(TAG, "Exception caught in touch event: " + e.toString());
		}

		return true;
	}

	private void endDrag() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;

		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}

		hideDrawer();
		dismissNavigationBar();

	}

	/**
	 * Requires setTitleBar and setDrawer to have been called, otherwise endDrag throws.
	 */
	private void hideDrawer()
	{
		titleBar.setVisibility(View.GONE);
		drawer.hideDrawer();
	}

	private void setScrollingCacheEnabled(boolean enabled) {
		if (mScrollingCacheEnabled != enabled) {
			mScrollingCacheEnabled = enabled;
		}
	}

	public void setNavigationBar(ReadActivity.NavigationBar navBar)
	{
		mNavigationBar = navBar;
		mNavigating = false;
	}

	/**
	 * The navigation bar is added to and removed from the parent, which must be a FrameLayout.
	 */
	public void dismissNavigationBar()
	{
		if (mNavigationBar != null && mNavigating)
		{
			((FrameLayout)this.getParent()).removeView(mNavigationBar);
			mNavigating = false;
		}
	}

	public void showNavigationBar()
	{
		if (mNavigationBar != null && !mNavigating)
		{
			mNavigationBar.updateCurrentPosition();
			((FrameLayout)this.getParent()).addView(mNavigationBar);
			mNavigating = true;
		}
	}

	public void toggleNavigationBar()
	{
		if (mNavigating)
		{
			dismissNavigationBar();
		}
		else
		{
			showNavigationBar();
		}
	}
	
	public void setTitleBar(View titleBar) {
		this.titleBar = titleBar;
	}
	
	public void setDrawer(Drawer drawer)
	{
		this.drawer = drawer;
	}

	/**
	 * Dump the position related state of the page turner to the log.
	 * 
	 */
	public void dumpPositionsToLog() {
		RMLog.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

		RMLog.i(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>");

		RMLog.i(TAG, "Current page list (in mItems):");

		int i;
		for (i = 0; i < mItems.size(); i++) {
			RMLog.d(TAG, "#" + i + ": page " + mItems.get(i).location
					+ ", scroll offset " + mItems.get(i).scrollOffset);
		}

		RMLog.i(TAG, "<><><><><><><><><><><><><><><><><><><><><><><>");

		RMLog.i(TAG,
				"Curent ViewGroup list (views that will be mesured and laid out):");

		for (i = 0; i < getChildCount(); i++) {
			ItemInfo ii = infoForChild(getChildAt(i));

			if (ii != null) {
				RMLog.i(TAG, "#" + i + ": child " + ii.location);
			} else {
				RMLog.i(TAG, "#" + i + ": NO CHILD FOUND!!");
			}
		}

		RMLog.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<");
		RMLog.i(TAG, "mCurItem = " + mCurLoc);
		RMLog.i(TAG, "mCurScrollOffset = " + mCurScrollOffset);
		RMLog.i(TAG, "ScrollX position (should match mCurScrollOffset) = "
				+ getScrollX());

		RMLog.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
	}

	/**
	 * Simple internal representation of current information. Have a class to
	 * remember information about each of the pages in the current view.
	 * 
	 */
	static class ItemInfo {
		Object object;
		String location;
		boolean scrolling;
		int scrollOffset = 0;
	}
}
