package com.peldevo.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.cloud.Annotation;
import com.peldevo.cloud.CloudAdapter;
import com.peldevo.cloud.CloudError;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.DownloadAnnotationOperation;
import com.peldevo.cloud.DownloadAnnotationsOperation;
import com.peldevo.cloud.DownloadLocationsOperation;
import com.peldevo.cloud.ReadingLocation;
import com.peldevo.cloud.UploadLocationOperation;
import com.peldevo.cloud.VectorClock;
import com.peldevo.dictionaryfragment.DownloadDefinitionTaskWithActivityIndicator;
import com.peldevo.dictionaryfragment.lib.Glossary;
import com.peldevo.dictionaryfragment.lib.GlossaryFactory;
import com.peldevo.dictionaryfragment.lib.Term;
import com.peldevo.dictionaryfragment.lib.activity.ReaderDisplayTerm;
import com.peldevo.reader.jni.RMBook;
import com.peldevo.reader.jni.RMContentIterator;
import com.peldevo.reader.jni.RMContentIteratorFlags;
import com.peldevo.reader.jni.RMHitTestFlags;
import com.peldevo.reader.jni.RMLinkInfo;
import com.peldevo.reader.jni.RMLocation;
import com.peldevo.reader.jni.RMLog;
import com.peldevo.reader.jni.RMSurface;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;
import es.velvitro.odiloapp.uicomponents.Drawer;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the edit-bookmark, font-size and loader callbacks, so those dialogs and loaders
 * report straight back into this activity. Most fields below are read and written on the UI
 * thread, but the page-drawing runnables submitted by PageView also read the book adapter, page
 * location and surfaces.
 */
public class ReadActivity extends FragmentActivity implements
		EditBookmarkDialog.EditBookmarkDialogListener,
		SelectFontSizeDialog.OnSelectFontSizeListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "DL Reader [ReadActivity]";

	DLReaderApplication dlreader;
	/**
	 * Keys used both in the saved-instance bundle and in the launching intent's extras. The two
	 * search-result keys are written together only when a search result exists, and they are read
	 * back only when both are present.
	 */
	public static final String SEARCH_RESULT_START = "searchResultStart";
	public static final String SEARCH_RESULT_END = "searchResultEnd";
	public static final String URI = "uri";
	public static final String PASSWORD = "password";
	public static final String FILE_NAME = "fileName";
	public static final String WAS_PAUSED = "wasPaused";
	
	/**
	 * Keys in the "viewerPreferences" shared preferences. BRIGHTNESS_PREF holds a 0 to 255 value
	 * that screenBrightness divides by 255.
	 */
	public static final String THEME_PREF = "theme_pref";
	public static final String FONT_SIZE_PREF = "fontSize";
	public static final String BRIGHTNESS_PREF = "brightness";
	
	private static final String REFLOW_PREF = "reflow";
	/**
	 * REFLOW_OFF is 1 and REFLOW_ON is 0, so REFLOW_PREF must be compared against these names, not
	 * read as a boolean. showDrawer reads it with a default of -1, which its toggle handles the
	 * same way as on.
	 */
	private static final int REFLOW_OFF = 1;
	private static final int REFLOW_ON = 0;
	/**
	 * Set by PTAdapter.onPageScrollStateChanged for any scroll state, and cleared again only when
	 * the turner reports SCROLL_STATE_IDLE.
	 */
	public boolean isTurning;
	private int reflow;
	
	private static final String FRAGMENT_READING_LOCATION = "fragment_reading_location";
	
	private String m_bookFileName;
	private Uri m_bookURI;
	
	//dictionary code
	private static final int DICTIONARY_NO_RESULTS_ALERT = 2;
	
	/**
	 * DEFINE shares the value 3 with the define action item's id, but the action switch compares
	 * against literals and does not use this constant.
	 */
	private static final int DEFINE = 3;
	
	private static final int ONE_BUTTON_ALERT = 1;
	
	/**
	 * Request code used both for the search results screen and the bookmark list. onActivityResult
	 * ignores the code and tells the two results apart by the "SearchResult" extra.
	 */
	private static final int GET_RESULT = 1;

	/**
	 * Bounds for the user's zoom multiplier, which is applied on top of each page's fit-to-screen
	 * zoom. constrainScaling keeps mCurrZoomFactor between them, so 1.0 always means the whole
	 * page fits.
	 */
	private static final float ZOOM_MIN = 1.0f;
	private static final float ZOOM_MAX = 5.0f;
	/**
	 * Alpha out of 255 applied to every overlay paint in makePaintObjects, so links, search hits,
	 * highlights and selections stay partly see-through over the page text.
	 */
	private static final int HIGHLIGHT_OPACITY = 160;
	private RMBookAdapter mBookAdapter;
	private PTAdapter m_ptAdapter;
	private PageTurner m_pageTurner;

	private Bitmap m_bookmarkBitmap;
	/**
	 * Touch target for the dog-ear corner, 1.5 times the dog-ear bitmap's size, set in
	 * handleIntent and used by bookmarkHitTest.
	 */
	private Point m_bookmarkHitBoxSize;
	
	/**
	 * Rendered page surfaces keyed by PageView.makePageCacheTag. The budget is in kilobytes,
	 * because sizeOf reports kilobytes.
	 */
	private LruCache<String, RMSurface> m_memoryCache;
	Paint linkPaint;
	Paint searchResultPaint;
	Paint textHighlightPaint;
	Paint selectedTextPaint;
	
	private Drawer drawer;
	/**
	 * Static so every instance of this activity shares one preferences object and one editor.
	 * Every write in this class is followed at once by commit().
	 */
	private static SharedPreferences viewerPreferences;
	private static SharedPreferences.Editor viewerPreferencesEditor;
	
	private ImageView addBookMark;
	
	DisplayMetrics metrics;
	
	//Cloud-related fields
	private static String ACTION_INIT_LOCATION_LOADER = "com.peldevo.reader.LoadReadingLocations";
	private static String ACTION_ANNOTATIONS_SYNC = "com.peldevo.reader.SyncAnnotations";
	/**
	 * Filled from the book's content-provider row by CLOUD_CURSOR_LOADER. While the URLs are
	 * empty, cloud requests are skipped and deletions remove rows outright instead of marking them
	 * pending.
	 */
	private Integer mBookID;
	private String mCloudUUID;
	private String mCloudReadingLocationsURL;
	private String mCloudAnnotationsURL;
	private String mCloudUserID;
	/**
	 * Extra names under which showDrawer passes the cloud user, the annotations URL and the book
	 * id to BookmarkListActivity.
	 */
	private final String CLOUD_USER_ID = "cloudUserID";
	private final String CLOUD_ANNOTATIONS_URL = "cloudAnnotationsURL";
	private final String CURRENT_BOOK_ID = "currentBookID";
	private CloudServiceReceiver cloudServiceReceiver;
	
	

	//Loader IDs
	private static final int CLOUD_CURSOR_LOADER = 0;
	/**
	 * Loader ids for this activity's LoaderManager. They must stay distinct, and
	 * EDIT_BOOKMARK_VIEW_CURSOR_LOADER is handed to EditBookmarkDialog through
	 * getEditBookmarkDialogLoaderID rather than built in onCreateLoader.
	 */
	private static final int LOCATION_CURSOR_LOADER = 1;
	private static final int MOST_RECENT_ANNOTATION_CURSOR_LOADER = 2;
	private static final int EDIT_BOOKMARK_VIEW_CURSOR_LOADER = 3;
	private static final int PAGE_VIEW_ANNOTATION_CURSOR_LOADER = 4;
	
	/**
	 * The current location and its time, rewritten on each page selection. The "AtResume" pair is
	 * the baseline that the newest cloud reading location is compared with before the user is
	 * offered a jump.
	 */
	private String m_lastReadLocation;
	private long m_lastReadDate;
	private String m_lastReadLocationAtResume;
	private long m_lastReadDateAtResume;

	//Matrix represents global scaling/panning values supplied by PTAdapter
	private float mGlobalZoomFactor = 1.0f;
	/**
	 * The pan and zoom shared across page turns: each new PageView copies them, gestures write
	 * them back, and updateLastReadLocation and updateLastPanZoomPosition save them to the book
	 * record.
	 */
	private float mGlobalPanX = 0.0f;
	private float mGlobalPanY = 0.0f;

	/**
	 * The configuration orientation, captured once in handleIntent and passed to every RMSurface
	 * that is created.
	 */
	private int m_orientation = 0;

	/**
	 * Static; set from the theme's text highlight color before makePaintObjects uses it for
	 * linkPaint.
	 */
	private static int m_linkHighlightColor = 0;

	/**
	 * The message shown by the next managed alert. onCreateDialog falls back to a general error
	 * string when it is null.
	 */
	public String lastErrorMessage = null;

	//the text for which a search result was requested
	private SearchResult m_searchResult = null;

	//the text currently selected by a long touch (if any) 
	private TextRange m_selectedText = null;
	//the text chosen by an initial long touch (if any)
	//(the selected text may expand due to extensions, but this can be thought
	//of as the "origin" of the selected text)
	private TextRange m_initialSelectedText = null;

	//the most recently selected set of highlights or selected text
	private TextRange m_lastContextMenuAnchor = null;
	
	/**
	 * One static toast is reused and has its text replaced, so a quick series of bookmark messages
	 * replaces each other instead of queueing up.
	 */
	private static Toast toast = null;
	
	private QuickAction textAction = null;
	private ActionItem createHighlightAction = null;
	private ActionItem deleteHighlightAction = null;
	private ActionItem editHighlightAction = null;
	private ActionItem defineTextAction = null;

	/**
	 * Restored from WAS_PAUSED in onRestoreInstanceState. onResume consumes it once to skip the
	 * cloud fetch that a recreated activity has already done.
	 */
	private Boolean wasPaused = false;

	/**
	 * Shared layout params: the spinner is centred at its own size, while the page, hi-res and
	 * annotation image views fill the PageView.
	 */
	private static final FrameLayout.LayoutParams mSpinnerLayoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

	private static final FrameLayout.LayoutParams mPageLayoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

	
	/**
	 * The custom title feature must be requested before super.onCreate and before setContentView,
	 * or the window rejects it. All other setup happens in handleIntent, which onNewIntent reuses.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// use a custom title bar for this Activity.
		//should be called before setContentView()
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);
		
		cloudServiceReceiver = new CloudServiceReceiver();
		
		Intent intent = getIntent();
		handleIntent(intent, savedInstanceState);
	}
	
	/**
	 * Set the Activity's intent to the provided intent, and handle this new
	 * intent. See: {@link Activity#onNewIntent(Intent)}
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent, null);
	}
	
	/**
	 * A search intent is forwarded to SearchResultsActivity, and the chosen hit returns through
	 * onActivityResult. Any other intent builds the whole reading screen around
	 * dlreader.currentBook: brightness, cache, layout, drawer, paints, book location, page turner
	 * and highlight menu, in that order.
	 */
	private void handleIntent(Intent intent, Bundle savedInstanceState) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String searchFor = intent
					.getStringExtra(SearchManager.QUERY);
			Intent in = new Intent(ReadActivity.this,
					SearchResultsActivity.class);
			in.setAction(Intent.ACTION_SEARCH);
			in.putExtra(SearchManager.QUERY, searchFor);
			setIntent(null); //null the Intent so that if this Activity gets restored, it will start from scratch
			startActivityForResult(in, GET_RESULT);
		}
		else {
			// get a link to DLReaderApplication object (shared resources)
			dlreader = ((DLReaderApplication) getApplication());
			// The engine must be initialized before the current book is checked or any adapter is
			// created from it.
			dlreader.initializeRMSDK();
	
			// Without an opened book there is nothing to show, so the activity finishes, and no
			// view or field below is set up.
			if (dlreader.currentBook == null) {
				RMLog.w(TAG,"Esta muerta luego desecho");
				
				finish();
			} else {
	    
				// The brightness saved for the reader wins. Otherwise the system brightness is
				// used, and 255 is the value when the system setting is missing.
				viewerPreferences = getSharedPreferences("viewerPreferences", 0);
				viewerPreferencesEditor = viewerPreferences.edit();
				int curBrightnessValue = 255;
				try {
					curBrightnessValue = android.provider.Settings.System
							.getInt(getContentResolver(),
									android.provider.Settings.System.SCREEN_BRIGHTNESS);
				} catch (Settings.SettingNotFoundException e3) {
					e3.printStackTrace();
				}
				int screen_brightness = viewerPreferences.getInt(BRIGHTNESS_PREF,
						curBrightnessValue);
				screenBrightness((double) screen_brightness);
	
				metrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
				// Read once here. A rotation that does not recreate the activity leaves this value
				// unchanged.
				m_orientation = getResources().getConfiguration().orientation;
	
				// use an eighth of the available memory for the page image cache
				int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8192);
				// maxMemory is in bytes, so dividing by 8192 converts to kilobytes (divide by
				// 1024) and takes an eighth (divide by 8). For example, 268435456 bytes gives a
				// 32768 KB budget, in the same unit that sizeOf reports.
				m_memoryCache = new LruCache<String, RMSurface>(cacheSize) {
					@Override
					protected int sizeOf(String key, RMSurface surface) {
						// The cache size will be measured in kilobytes rather
						// than
						// number of items.
						Bitmap bitmap = surface.getBitmap();
						// Row bytes times height is the bitmap's pixel memory. For example, a 600
						// by 800 ARGB_8888 bitmap has 2400 row bytes, or 1920000 bytes, counted as
						// 1875 KB.
						return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	
					}	
				};
	
				// The layout must be inflated before any findViewById below, including the page
				// turner looked up later in createPageTurner.
				this.setContentView(R.layout.book);
				// A saved "orientation" preference locks the screen. Without one, the system
				// chooses.
				this.setRequestedOrientation(viewerPreferences.getInt(
						"orientation",
						ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
				// initialize titlebar
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.library_titlebar);
	
				// keeping the screen still... lights on
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
				// make a drawer to provide navigation between chapters
				DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_book);
				ListView drawerList = (ListView) findViewById(R.id.left_drawer);
				ImageView logo = (ImageView)findViewById(R.id.view_logo_image);
				drawer = new Drawer(this, drawerLayout, drawerList, logo);
	
				// hide navigation bar and drawer (will appear on center tap)
				drawer.create();
				// Starts with the navigation UI hidden and the system bars hidden. A single tap on
				// the page that no other handler takes can show them again.
				hideDrawer();
	
				// makes the menu visible and sets listener
				addBookMark = (ImageView) findViewById(R.id.add_bookmark_button);
				addBookMark.setColorFilter(getResources().getColor(R.color.app_text_color));
				addBookMark.setVisibility(View.VISIBLE);
				// After toggling, refreshViews is asked to redraw so the dog-ear follows the new
				// bookmark state.
				addBookMark.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleBookmark();
						m_pageTurner.refreshViews();
					}
				});
	
				// Must run before makePaintObjects, which reads this field for linkPaint.
				m_linkHighlightColor = getLinkHighlightColor();
				makePaintObjects();
	
				// On recreation, the saved file name, URI and search result win over the launching
				// intent. A restored search result has no page number (-1) and no text.
				if (savedInstanceState != null) {
					if (savedInstanceState.containsKey(FILE_NAME)) {
						m_bookFileName = savedInstanceState.getString(FILE_NAME);
					}
					
					if (savedInstanceState.containsKey(URI)) {
						m_bookURI = Uri.parse(savedInstanceState.getString(URI));
					}
					
					if (savedInstanceState.containsKey(SEARCH_RESULT_START) && savedInstanceState.containsKey(SEARCH_RESULT_END)) {
						String startLocation = savedInstanceState.getString(SEARCH_RESULT_START);
						String endLocation = savedInstanceState.getString(SEARCH_RESULT_END);
						SearchResult searchResult = new SearchResult(startLocation, endLocation, -1, null);
						setSearchResult(searchResult);
					}
				} else { // savedInstanceState == null
					// A fresh start needs the launching intent to carry extras with the book URI
					// and file name; both feed prepareBookForDrawing below.
					m_bookURI = (Uri) getIntent().getExtras().get(URI);
					m_bookFileName = getIntent().getExtras().getString(FILE_NAME);
				}
	
				// initialize book
				mBookAdapter = new RMBookAdapter(dlreader.currentBook);
				// Creates the renderer, restores the saved location and pan and zoom, applies font
				// size and theme, and builds the page turner. The bookmark bitmap and the
				// QuickAction below are needed only once pages are drawn or tapped.
				prepareBookForDrawing();
	
				// create a Bitmap to indicate if page is bookmarked
				m_bookmarkBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.dogear);
	
				// For example, a 40 by 40 dog-ear bitmap gives a 60 by 60 hit box.
				int bookmarkWidth = (int) (1.5f * m_bookmarkBitmap.getWidth());
				int bookmarkHeight = (int) (1.5f * m_bookmarkBitmap.getHeight());
				m_bookmarkHitBoxSize = new Point(bookmarkWidth, bookmarkHeight);
	
				//the text highlighting context menu that is displayed when the user taps a highlighted area
				textAction = new QuickAction(this, 0);
				textAction.setOnActionItemClickListener(new OnHighlightActionItemClickListener());
				// Closing the menu by any means also drops the current selection and redraws, so a
				// stale selection is not left painted on the page.
				textAction.setOnDismissListener(new QuickAction.OnDismissListener() {
					@Override
					public void onDismiss() {
						if (getSelectedText() != null) {
							setSelectedText(null);
							m_pageTurner.invalidate();
						}
					}
				});
				// Ids 0 to 3 are the actionId values that OnHighlightActionItemClickListener
				// switches on: create, delete, note and define.
				createHighlightAction = new ActionItem(0,getString(R.string.highlight));
				deleteHighlightAction = new ActionItem(1,getString(R.string.delete));
				editHighlightAction = new ActionItem(2,getString(R.string.note));
				// defineTextAction stays null when no dictionary key is set. completeTextSelection
				// checks the same key before adding it.
				if (!TextUtils.isEmpty(dlreader.getOnlineDictionaryLookupAPIKey())) {
					defineTextAction = new ActionItem(3, getString(R.string.define));
				}
			}
		}
	}
	
	/**
	 * Converts a 0 to 255 value into the window's 0 to 1 brightness. For example, 128 becomes
	 * about 0.502.
	 */
	private void screenBrightness(double newBrightnessValue) {
	
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = (float) newBrightnessValue / (float) 255;
		this.getWindow().setAttributes(lp);
	
	}

	/**
	 * setAlpha runs after setColor, because setColor also replaces alpha. Each overlay therefore
	 * gets HIGHLIGHT_OPACITY, whatever alpha its color resource has.
	 */
	private void makePaintObjects() {
		linkPaint = new Paint();
		linkPaint.setColor(m_linkHighlightColor);
		linkPaint.setAlpha(HIGHLIGHT_OPACITY);

		searchResultPaint = new Paint();
		searchResultPaint.setColor(getSearchResultHighlightColor());
		searchResultPaint.setAlpha(HIGHLIGHT_OPACITY);

		textHighlightPaint = new Paint();
		textHighlightPaint.setColor(getTextHighlightColor());
		textHighlightPaint.setAlpha(HIGHLIGHT_OPACITY);
		
		selectedTextPaint = new Paint();
		selectedTextPaint.setColor(getSelectedTextColor());
		selectedTextPaint.setAlpha(HIGHLIGHT_OPACITY);
	}
	
	/**
	 * Reloads the annotations for the page window around the current page, listens for cloud
	 * broadcasts, and starts cloud fetches unless the activity is only being recreated.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (dlreader.isClassroomMode()) {
			// Check that the user is still logged in to classroom mode.
			dlreader.checkForClassroomLogout(this);
		}

		// restartLoader rather than initLoader, so the page window is recomputed from the current
		// page every time the screen returns.
		this.getSupportLoaderManager().restartLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER, null, this);
		
		// Register receiver to handle Intents from Cloud Service
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.peldevo.cloud.ActionGetReadingLocationsFinished");
		filter.addAction(ACTION_INIT_LOCATION_LOADER);
		filter.addAction("com.peldevo.cloud.ActionGetAnnotationsFinished");
		filter.addAction("com.peldevo.cloud.ActionGetSingleAnnotationFinished");
		filter.addAction(ACTION_ANNOTATIONS_SYNC);
		// Matched by unregisterReceiver in onPause, so broadcasts sent while the activity is
		// paused are not seen.
		LocalBroadcastManager.getInstance(this).registerReceiver(cloudServiceReceiver, filter);
	
		// The flag is consumed here, so only the first resume after a recreation skips the fetch.
		if (wasPaused) {
			wasPaused = false;
		} else {
			// Populate annotations
			if (!TextUtils.isEmpty(mCloudReadingLocationsURL))
				requestCloudLocations();

			if (!TextUtils.isEmpty(mCloudAnnotationsURL))
				requestCloudAnnotations();
		}

		// No Cloud URLs known yet? Load them from the book record.
		if (TextUtils.isEmpty(mCloudReadingLocationsURL)
				|| TextUtils.isEmpty(mCloudAnnotationsURL))
			getSupportLoaderManager().initLoader(CLOUD_CURSOR_LOADER, null,
					this);

	}
	
	/**
	 * Stops listening for cloud results, takes the shown location as the new comparison baseline,
	 * uploads it, and stops the page-annotation loader that onResume restarts.
	 */
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				cloudServiceReceiver);
	
		// Record last Cloud reading location shown to user
		if (!TextUtils.isEmpty(m_lastReadLocation)) {
			m_lastReadLocationAtResume = m_lastReadLocation;
			m_lastReadDateAtResume = m_lastReadDate;
		}
	
		// Upload local reading location to cloud, if possible
		if (!TextUtils.isEmpty(mCloudReadingLocationsURL))
			uploadCurrentLocationToCloud();

		getSupportLoaderManager().destroyLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER);

		super.onPause();
	}
	
	/**
	 * The book is closed only when the activity is really finishing, not on a configuration
	 * change. The close and the clearing of currentBook are handed to submitRMSDKOperation, the
	 * same route used for page drawing.
	 */
	@Override
	public void onDestroy() {
		if (isFinishing() && dlreader.currentBook != null) {
			Runnable closeBook = new Runnable() {
				@Override
				public void run() {
					dlreader.currentBook.close();
					dlreader.currentBook = null;
				}
			};
			DLReaderApplication.submitRMSDKOperation(closeBook);
		}
		super.onDestroy();
	}
	
	/**
	 * Search results carry "SearchResult" true with a start and end location; the bookmark list
	 * returns a plain "Location". Either way, the jump target becomes the baseline, stamped now,
	 * so a remote location read before this moment is not offered later.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		if (data != null) {
			// user either cancelled or chose a search result/chapter
			if (data.getBooleanExtra("SearchResult", false)) {
				String startLocation = data.getExtras().getString("StartLocation");
				String endLocation = data.getExtras().getString("EndLocation");
	
				// Both ends are needed, because the search result overlay is drawn as the text
				// between them.
				if (!TextUtils.isEmpty(startLocation) && !TextUtils.isEmpty(endLocation)) {
					m_pageTurner.setCurrentPage(startLocation);
	
					m_lastReadLocationAtResume = startLocation;
					m_lastReadDateAtResume = System.currentTimeMillis();
	
					try {
						SearchResult searchResult = new SearchResult(startLocation, endLocation, -1, null);
						setSearchResult(searchResult);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				String location = data.getExtras().getString("Location");
				if (location != null) {
					m_pageTurner.setCurrentPage(location);
	
					m_lastReadLocationAtResume = location;
					m_lastReadDateAtResume = System.currentTimeMillis();
				}
			}
		}
	}
	
	/**
	 * Builds legacy managed dialogs. The platform creates each id only once and calls
	 * onPrepareDialog before every show. The default case gives a plain message dialog with no
	 * buttons.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (lastErrorMessage == null)
			lastErrorMessage = getString(R.string.general_error);
		builder.setMessage(lastErrorMessage);
	
		switch (id) {
			case ONE_BUTTON_ALERT:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.general_error));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
			
			case DICTIONARY_NO_RESULTS_ALERT:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(R.string.dictionary));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				break;
			
			default:
				break;
			}
	
		dialog = builder.create();
	
		return dialog;
	}
	
	/**
	 * Resets the message each time, because a managed dialog created for an earlier error would
	 * otherwise keep its old text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AlertDialog alert = (AlertDialog) dialog;
		alert.setMessage(lastErrorMessage);
	}
	
	/**
	 * Sets the message before showDialog, since onPrepareDialog reads lastErrorMessage.
	 */
	private void showErrorBox(String error) {
		lastErrorMessage = error;
		showDialog(ONE_BUTTON_ALERT);
	}
	
	private void showDictionaryNoResultsBox() {
		lastErrorMessage = getString(R.string.no_definitions);
		showDialog(DICTIONARY_NO_RESULTS_ALERT);
	}
	
	/**
	 * Saves enough to rebuild the reader and any search highlight. WAS_PAUSED is true only when
	 * the activity is not finishing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putString(FILE_NAME, m_bookFileName);

		if (!isFinishing())
			savedInstanceState.putBoolean(WAS_PAUSED, true); //a hint to onResume() that it shouldn't fetch the Cloud data again
		else
			savedInstanceState.putBoolean(WAS_PAUSED, false);
	
		if (m_bookURI != null) {
			savedInstanceState.putString(URI, m_bookURI.toString());
		}
	
		//if there is a search result, record it as well
		if (m_searchResult != null) {
			savedInstanceState.putString(SEARCH_RESULT_START, m_searchResult.getStartLocation());
			savedInstanceState.putString(SEARCH_RESULT_END, m_searchResult.getEndLocation());
		}
	 
	}
	
	/**
	 * Runs after onCreate and before onResume, so wasPaused is already set when onResume checks
	 * it.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	
		wasPaused = savedInstanceState.getBoolean(WAS_PAUSED);
	}
	
    //Cloud stuff follows
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // Builds the cursor loader for each id. EDIT_BOOKMARK_VIEW_CURSOR_LOADER has no case here,
	    // and CLOUD_CURSOR_LOADER gives null when the book URI is unknown.
	    Loader<Cursor> theLoader = null;
	    
	    switch (id) {
	    
	    case LOCATION_CURSOR_LOADER: {
	        // Remote reading locations are stored per cloud uuid. onLoadFinished reads only the
	        // first row returned.
	        String[] locationsProjection = {
	                "last_read_time",
	                "page_number",
	                "device_name",
	                "bookmark"};
	        String locationsSelection = String.format("%s=?", "cloud_uuid");
	        String[] locationsSelectionArgs = {mCloudUUID};
	        
	        // Read most recent reading location from Cloud from database
	        theLoader = new CursorLoader(this, DLReaderDataCommon.ReadingLocations.getContentURI(this), 
	                locationsProjection, locationsSelection, locationsSelectionArgs, null);
	        
	        break;
	    }
	    	
	    // Sorting by cloud modification date descending puts the newest synced annotation first.
	    // Its date becomes the lower bound of the next download.
	    case MOST_RECENT_ANNOTATION_CURSOR_LOADER: {
	    	String[] mostRecentAnnotProjection = {
	    			"cloud_uuid",
	    			"cloud_date_last_modified"
	    	};
	    	String mostRecentAnnotSelection = String.format("%s=?", "book_id");
	    	String[] mostRecentAnnotSelectionArgs = {mBookID.toString()};
	    	String mostRecentAnnotOrdering = String.format("%s DESC", "cloud_date_last_modified");
	    	theLoader = new CursorLoader(this, DLReaderDataCommon.Bookmarks.getContentURI(this), mostRecentAnnotProjection, mostRecentAnnotSelection, mostRecentAnnotSelectionArgs, mostRecentAnnotOrdering);
	    	
	    	break;
	    }
	    
	    // Reads the book's own row for its id, cloud uuid, user id and both cloud URLs.
	    case CLOUD_CURSOR_LOADER: {
	        //Read URL for reading locations from database
	        if (m_bookURI != null) {
	            String[] cloudProjection = {
	                    "_id",
	                    "cloud_uuid",
	                    "cloud_user_id",
	                    "cloud_reading_locations_url",
	                    "cloud_annotations_url"};
	            
	            theLoader = new CursorLoader(this, m_bookURI,
	                    cloudProjection, null,
	                    null, null);
	            
	        } else
	            RMLog.w(TAG, "Could not create cloud cursor loader; " +
	                    "book URI is null.");
	        
	        break;
	    }
	    
	    // Covers five pages on each side of the current page, clamped to the book. For example,
	    // current page 2 of 4 gives -3 to 7, clamped to 0 to 3. The bookmark_type column is not
	    // filtered, so bookmarks and highlights both arrive.
	    case PAGE_VIEW_ANNOTATION_CURSOR_LOADER: 
	    	int currentPage = (int) mBookAdapter.getCurrentPageNumber();
	    	int totalPages = (int) mBookAdapter.getPageCount();	    	
	    	int displayPageMinimum = currentPage - 5;
	    	int displayPageMaximum = currentPage + 5;
	    	
	    	if (displayPageMinimum < 0) {
	    		displayPageMinimum = 0;
	    	}
	    	
	    	if (displayPageMaximum >= totalPages) {
	    		displayPageMaximum = totalPages -1;
	    	}
	    	
	    	String[] snapshotProjection = {
	    			"_id",
	    			"book_id",
	    			"bookmark_type",
	    			"page_number",
	    			"start_location",
	    			"end_location",
	    			"cloud_url",
	    			"vclock",
	    	};
	    	
	    	// Rows marked cloud_deletion_is_pending are left out, so soft-deleted bookmarks and
	    	// highlights disappear from the page at once.
	    	String snapshotSelection = String.format("(%s=?) AND (%s BETWEEN ? AND ?) AND (%s=?)",
	    			"book_id",
	    			"page_number", 
	    			"cloud_deletion_is_pending");
	    	
	    	String[] snapshotSelectionArgs = {
	    			String.valueOf(getBookId()),
	    			String.valueOf(displayPageMinimum),
	    			String.valueOf(displayPageMaximum),
	    			Integer.toString(0) //boolean value for false
	    	};
	    	
	    	theLoader = new CursorLoader(this, DLReaderDataCommon.Bookmarks.getContentURI(this),
	    			snapshotProjection, 
	    			snapshotSelection, 
	    			snapshotSelectionArgs, null);
	    	
	    	break;
	    }	    
	    return theLoader;
	}
    	
	
	/**
	 * Handles each loader result. Every loader except PAGE_VIEW_ANNOTATION_CURSOR_LOADER is
	 * destroyed after its single use, so a later initLoader builds a fresh query.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
	    
	    switch (id) {
	    
	    //Loaded user ID and Cloud URLs
	    case CLOUD_CURSOR_LOADER: {
	        if (data != null && data.moveToFirst()) {
	            
	            // The row's _id is kept as mBookID, which the most-recent-annotation query and the
	            // bookmark list use.
	            mBookID = data.getInt(data.getColumnIndex("_id"));
	            mCloudUUID = data.getString(
	                    data.getColumnIndex("cloud_uuid"));
	            mCloudReadingLocationsURL = data.getString(
	                    data.getColumnIndex("cloud_reading_locations_url"));
	            mCloudAnnotationsURL = data.getString(
	                    data.getColumnIndex("cloud_annotations_url"));
	            mCloudUserID = data.getString(
	                    data.getColumnIndex("cloud_user_id"));
	            
	            // Without a cloud user id, neither request is sent. The user id gets the urn-uuid
	            // prefix from CloudService before either request uses it.
	            if (!TextUtils.isEmpty(mCloudUserID)) {
	            	mCloudUserID = CloudService.addPrefix(mCloudUserID, CloudService.PREFIX_URN_UUID);
	                requestCloudLocations(); 
	                requestCloudAnnotations();
	            }
	        } 
	        
	        //We've got the URLs, so don't need the loader anymore
	        this.getSupportLoaderManager().destroyLoader(id);
	        
	        break;
	    }

	    
	    //Loaded most recent (remote) location stored in db, for displaying to user
	    case LOCATION_CURSOR_LOADER: {
	    	
	        long mostRecentLastReadTime;
	        String mostRecentBookmark;
	        
	        // An empty cursor offers nothing and only destroys the loader.
	        if (data != null && data.moveToFirst()) {
	        	
	        	mostRecentLastReadTime = data.getLong(
	        			data.getColumnIndex("last_read_time"));
	        	mostRecentBookmark = data.getString(
	        			data.getColumnIndex("bookmark"));
	            
	            ReadingLocation location = new ReadingLocation();
	            location.setLastReadTime(mostRecentLastReadTime);
	            location.setBookmark(mostRecentBookmark);
	            location.setDeviceName(data.getString(
	                    data.getColumnIndex("device_name")));
	            location.setPageNumber(data.getDouble(
	            		data.getColumnIndex("page_number")));
	            
	            // The current screen holds the location when start is at or before it and end is
	            // after it, a half-open range. A location equal to the screen end belongs to the
	            // next screen.
	            boolean currentPageAtOrAfterBeginning = (mBookAdapter.compareLocations(
	                    mBookAdapter.getStartOfCurrentScreen(), mostRecentBookmark) <= 0);
	            boolean currentPageBeforeEnd = (mBookAdapter.compareLocations(
	                    mBookAdapter.getEndOfCurrentScreen(), mostRecentBookmark) > 0);
	            boolean currentPageContainsLocation = (currentPageAtOrAfterBeginning && currentPageBeforeEnd);
	            boolean currentPageIsBeginningPage = (mBookAdapter.compareLocations(
	                    mBookAdapter.getBeginningLocation(), mostRecentBookmark) == 0);
	            // A remote time at or before the baseline is older than what this device already
	            // showed.
	            boolean remoteLocationWasReadBeforeLocalLocation = mostRecentLastReadTime <= m_lastReadDateAtResume;
	            
	            // The prompt is shown only when the remote location is off this screen, not the
	            // book's beginning, and newer than the baseline.
	            if (currentPageContainsLocation || currentPageIsBeginningPage || remoteLocationWasReadBeforeLocalLocation) {
	            	if (remoteLocationWasReadBeforeLocalLocation) {
	            		RMLog.d(TAG, String.format("The cloud location date (%s) is older than or equivalent to the local location date (%s)",
	            				DateFormat.getDateTimeInstance().format(new Date(mostRecentLastReadTime)),
	            				DateFormat.getDateTimeInstance().format(new Date(m_lastReadDateAtResume))));
	            	} else if (mostRecentBookmark.equals(m_lastReadLocationAtResume)) {
	            		RMLog.d(TAG, String.format("The cloud location (%s) is the same as the local location (%s)",
	            				mostRecentBookmark, m_lastReadLocationAtResume));
	            	}
	            	// The most recent reading location from the cloud is not newer or is already shown,
	            	// so don't offer to move there
	            } else {
	            	// User had previously read passage, AND that passage was read AFTER the local date we saved;
	            	// we should ask them if they want to go to that location
	            	showReadingLocationFragment(location);
	            }
	            
	        } 
	                    
	        //We're done with this location data
	        getSupportLoaderManager().destroyLoader(id);
	        
	    
	        break;
	    }
	    
	    case MOST_RECENT_ANNOTATION_CURSOR_LOADER: {
	    	// Stays null when the book has no annotation rows. That null is passed as the lower
	    	// date bound of the download.
	    	Long mostRecentCloudDate = null;
	    	
	    	if (data != null && data.moveToFirst()) {
	    		mostRecentCloudDate = data.getLong(data.getColumnIndex("cloud_date_last_modified"));
	    	}
	    
	    	DownloadAnnotationsOperation connection = new DownloadAnnotationsOperation(mCloudAnnotationsURL, mCloudUUID, mostRecentCloudDate, null, null);
	    	dlreader.submitCloudOperation(connection, mCloudUserID, 1);
	    	
	    	getSupportLoaderManager().destroyLoader(id);
	    
	    	break;
	    }
	    
	    // This loader is kept alive, so changes to the bookmarks table deliver fresh cursors and
	    // the overlay follows them.
	    case PAGE_VIEW_ANNOTATION_CURSOR_LOADER: {
	    	processAnnotationsForCurrentPageView(data);
	    	
	    	break;
	    }
	    }
	}
	
	/**
	 * Nothing keeps a cursor from these loaders, so there is nothing to release on reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		loader.getId();
	}
	
	/**
	 * Push to Cloud the most recent location viewed by user
	 * when this activity is paused
	 * 
	 * There is no immediate result; the Loaders will receive updates when
	 * changes to the Content Provider take effect.
	 */
	private void uploadCurrentLocationToCloud() {
	    // Sends the location recorded by the last page selection, with the current page number,
	    // under the book's cloud uuid.
	    ReadingLocation location = new ReadingLocation();
	    location.setBookmark(m_lastReadLocation); //the 'm_lastReadLocation' field should be updated on each page change
	    location.setLastReadTime(m_lastReadDate);
	    location.setPageNumber(mBookAdapter.getCurrentPageNumber());
	    
	    UploadLocationOperation connection = new UploadLocationOperation(
	            location, mCloudReadingLocationsURL, mCloudUUID);
	    
	    dlreader.submitCloudOperation(connection, mCloudUserID, 1);
	}
	
	/**
	 * Fires off a request to get most recently saved Cloud location
	 * for current article.
	 * 
	 * There is no immediate result; the Loaders will receive updates when
	 * changes to the Content Provider take effect.
	 */
	private void requestCloudLocations() {
	    // On error, ACTION_INIT_LOCATION_LOADER is broadcast, and the receiver starts the location
	    // loader anyway, so rows already stored locally are still compared.
	    DownloadLocationsOperation connection = new DownloadLocationsOperation(mCloudReadingLocationsURL, mCloudUUID);
	    dlreader.submitCloudOperation(connection, mCloudUserID, 1, null, new CloudAdapter() {
	    	@Override
	    	public void receiveError(CloudError error, Intent request) {
	            //Trigger the location loader so that local reading locations can be retrieved
	            Intent broadcast = new Intent(ReadActivity.ACTION_INIT_LOCATION_LOADER);
	            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
	    	}
	    });
	}
	
	/**
	 * Starts a loader that finds the most recent cloud modification date of this
	 * book's annotations and then requests the newer annotations from the cloud.
	 */
	private void requestCloudAnnotations() {
	      
		// MOST_RECENT_ANNOTATION_CURSOR_LOADER is destroyed when it finishes, so each call runs
		// the date query again before downloading.
		this.getSupportLoaderManager().initLoader(MOST_RECENT_ANNOTATION_CURSOR_LOADER, null, this);
	}
	
    //end Cloud stuff
    
	public void clearCacheAndResetPageTurner() {
		// Drops every rendered surface and the turner's last populated location, then sets the
		// page again so it is drawn with the current font, theme or paging mode. Without a last
		// location, the current screen's start is used.
		m_memoryCache.evictAll();
		m_pageTurner.clearLastPopulateLocation();
		// setCurrentPage will force current view to be redrawn using the fresh
		// settings.
		m_pageTurner.setCurrentPage(m_lastReadLocation != null ? m_lastReadLocation : mBookAdapter.getStartOfCurrentScreen());
	}
	
	public RMSurface getSurfaceFromMemoryCache(String key) {
		return m_memoryCache.get(key);
	}
	
	/**
	 * The first surface stored under a key is kept. A later surface with the same key does not
	 * replace it.
	 */
	public void addSurfaceToMemoryCache(String key, RMSurface surface) {
		if (getSurfaceFromMemoryCache(key) == null) {
			m_memoryCache.put(key, surface);
		}
	}
	
	/**
	 * Saves the page numbers, location, time and pan and zoom into the book row on every page
	 * selection. Pan is cut to whole pixels. The in-memory location and time are updated even when
	 * there is no book URI.
	 */
	private void updateLastReadLocation(String loc) {
		long now = System.currentTimeMillis();
	
		if (m_bookURI != null) {
			ContentValues values = new ContentValues();
			double currentPageNumber = mBookAdapter.getCurrentPageNumber();
			double totalPagesNumber = mBookAdapter.getPageCount();
			
			values.put("page_number_last_read", currentPageNumber);
			values.put("page_number_total", totalPagesNumber);
			values.put("location_last_read", loc);
			values.put("date_last_read", now);
	
			values.put("zoom_level", mGlobalZoomFactor);
			values.put("pan_x", (int) mGlobalPanX);
			values.put("pan_y", (int) mGlobalPanY);
			try {
				getContentResolver().update(m_bookURI, values, null, null);
			} catch (IllegalArgumentException e) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
			}
		}
	
		// save most recently viewed page
		m_lastReadLocation = loc;
		m_lastReadDate = now;
	
	}
	
	/**
	 * Saves only the zoom and whole-pixel pan, after a gesture or a reflow change, without
	 * touching the reading location.
	 */
	public void updateLastPanZoomPosition() {
		if (m_bookURI != null) {
			ContentValues values = new ContentValues();
	
			values.put("zoom_level", mGlobalZoomFactor);
			values.put("pan_x", (int) mGlobalPanX);
			values.put("pan_y", (int) mGlobalPanY);
			try {
				getContentResolver().update(m_bookURI, values, null, null);
	
			} catch (IllegalArgumentException e) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
			}
		}
	}
	
	/**
	 * Searching-related methods follow, for saving and restoring search results.
	 */

	protected String getBookId() {
		// The book id is the last segment of the book URI; for a URI ending in /42 this is "42".
		// It needs m_bookURI to be set.
		return m_bookURI.getLastPathSegment();
	
	}

	/**
	 * onDraw reads m_searchResult on every draw. A page selection clears it through
	 * clearSearchResult.
	 */
	private void setSearchResult(SearchResult searchResult) {
		m_searchResult = searchResult;
	}
	
	private void clearSearchResult() {
		setSearchResult(null);
	}

	/**
	 * Text selection methods follow
	 */

	protected TextRange getLastContextMenuAnchor() {
		// The text range that the highlight menu was last opened for.
		// OnHighlightActionItemClickListener acts on this range, not on the current selection.
		return m_lastContextMenuAnchor;
	}

	protected void setLastContextMenuAnchor(TextRange anchor) {
		m_lastContextMenuAnchor = anchor;
	}

	/**
	 * Bookmarking methods follow.
	 */

	public void toggleBookmark() {
		// The current page view's bookmark state picks the branch. Removal scans bookmark rows
		// near the current page; adding inserts one row at the screen start. Either branch updates
		// the toolbar icon first, and the page view's state only when the change succeeds.
		Uri bookmarksUri = DLReaderDataCommon.Bookmarks.getContentURI(this);
	
		String bookId = getBookId();
		String startLocation = mBookAdapter.getStartOfCurrentScreen();
		String endLocation = mBookAdapter.getEndOfCurrentScreen();
		int currentPageNumber = (int) mBookAdapter.getCurrentPageNumber();
		
		if (m_pageTurner.getCurrentView().getBookmarkState()) {
			
			// remove bookmark
			addBookMark.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
	
			//Limit the search to bookmarks on nearby pages
	    	String[] projection = {
	    			"_id",
	    			"book_id",
	    			"page_number",
	    			"start_location",
	    			"end_location",
	    			"note",
	    			"content",
	    			"vclock",
	    			"cloud_url",
	    			"_id"
	    	};
	    	
	    	// Only rows of type "bookmark" that are not already pending deletion, within the
	    	// five-page window on each side of the current page, are candidates.
	    	String selection = String.format("(%s=?) AND (%s=?) AND (%s BETWEEN ? AND ?) AND (%s=?)", 
	    											"book_id", 
	    											"bookmark_type",
	    											"page_number",
	    											"cloud_deletion_is_pending");
	    	
	    	// The same clamp as the page-view loader. For example, page 0 of 3 gives 0 to 2.
	    	int totalPages = (int) mBookAdapter.getPageCount();	    	
	    	int displayPageMinimum = currentPageNumber - 5;
	    	int displayPageMaximum = currentPageNumber + 5;
	    	
	    	if (displayPageMinimum < 0) {
	    		displayPageMinimum = 0;
	    	}
	    	
	    	if (displayPageMaximum >= totalPages) {
	    		displayPageMaximum = totalPages -1;
	    	}
	    	
	    	String[] selectionArgs = {String.valueOf(getBookId()),"bookmark",String.valueOf(displayPageMinimum), String.valueOf(displayPageMaximum), Integer.toString(0)}; //false
	    	RMLog.v(TAG, "Deleting bookmarks with the following constraints :");
	    	RMLog.v(TAG, "\tBookmark type: bookmark");
	    	RMLog.v(TAG, "\tBook ID: " + bookId);
	    	RMLog.v(TAG, "\t between Start location: " + startLocation);
	    	RMLog.v(TAG, "\t and End location: " + endLocation);
	    	RMLog.v(TAG, "\t on Pages: " + displayPageMinimum + " to " + displayPageMaximum);
	    	Cursor cursor = getContentResolver().query(bookmarksUri, projection, selection, selectionArgs, null);
	    
	    	boolean removedBookmark = false;
	    	while (cursor.moveToNext()) {

				boolean deleteBookmark = false;
				String bookmarkStartLocation = cursor.getString(cursor.getColumnIndex("start_location"));
				String bookmarkEndLocation = cursor.getString(cursor.getColumnIndex("end_location"));

				// Each candidate's clock is parsed and incremented for this device in memory, but
				// it is written back only for rows that are deleted.
				VectorClock vclock = null;
				String clockString = cursor.getString(cursor.getColumnIndex("vclock"));
				try {
		    		JSONObject json = new JSONObject(clockString);
		    		vclock = VectorClock.fromJSON(json);
	    		}
	    		catch (JSONException e) {
		    		RMLog.d(TAG, String.format("Error parsing json object %s",clockString));
	    		}
	    		vclock.incrementKey(new CloudContentAdapter(dlreader).getDeviceAndAppID());

				// A result below 1 means the screen start is at or before the bookmark start. The
				// bookmark is then removed when the screen end is past its end or, for a
				// single-point bookmark, past its start.
				if (mBookAdapter.compareLocations(startLocation, bookmarkStartLocation) < 1)
				{
					if (bookmarkEndLocation != null && mBookAdapter.compareLocations(endLocation, bookmarkEndLocation) > 0)
					{
						deleteBookmark = true;
					}
					else if (mBookAdapter.compareLocations(endLocation, bookmarkStartLocation) > 0)
					{
						deleteBookmark = true;
					}
				}
				
	    		// The deleted annotation copies the row's text, note and cloud URL, so the upload
	    		// names the exact cloud record that is marked deleted.
	    		if (deleteBookmark) {
	    			Long currentTime = System.currentTimeMillis();
	    			
	    			//Build the annotation to upload
	    			Annotation toggledBookmark = new Annotation();
	    			toggledBookmark.setAnnotationType("bookmark");
	    			toggledBookmark.setStartLocation(bookmarkStartLocation);
	    			toggledBookmark.setEndLocation(bookmarkEndLocation);
	    			toggledBookmark.setDeleted(true);
	    			toggledBookmark.setDateModified(currentTime);
	    			toggledBookmark.setSelectedText(cursor.getString(cursor.getColumnIndex("content")));
	    			toggledBookmark.setNotes(cursor.getString(cursor.getColumnIndex("note")));
	    			toggledBookmark.setCloudURL(cursor.getString(cursor.getColumnIndex("cloud_url")));
	    			toggledBookmark.setVclock(vclock);
		    	    			
	    			//Update the database for the benefit of Loaders
		    		ContentValues values = new ContentValues();
		    		// Soft delete: the row stays with a bumped clock and the pending flag, which
		    		// keeps it out of the page query until the cloud round trip.
		    		values.put("vclock", vclock.toJSON().toString());
		    		values.put("date_last_modified", currentTime);
		    		values.put("cloud_deletion_is_pending", 1); 
		    		
		    		String bookmarkID = cursor.getString(cursor.getColumnIndex("_id"));
		    		String deletePendingSelection = String.format("(%s=?)", "_id");
		    		String[] deletePendingSelectionArgs = {bookmarkID};
		    		try {
		    			getContentResolver().update(bookmarksUri, values, deletePendingSelection, deletePendingSelectionArgs);
		    		} catch (IllegalArgumentException e) {
			    		RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
		    		}
		    		
		    		// With a cloud URL, the deletion is uploaded. Without one, the just-marked row
		    		// is removed outright by its _id.
		    		if (!TextUtils.isEmpty(mCloudAnnotationsURL)) {
	    				dlreader.uploadAnnotationToCloud(toggledBookmark, mCloudUserID, mCloudAnnotationsURL);
	    			}
	    			else
	    			{
	    				getContentResolver().delete(ContentUris.withAppendedId(bookmarksUri, cursor.getInt(cursor.getColumnIndex("_id"))), null, null);
	    			}
	    			removedBookmark = true;
				}
			}
	    	
	    	// The toast and page state change only if at least one row matched. Otherwise the icon
	    	// has changed but the page still shows as bookmarked.
	    	if (removedBookmark) {
	    		displayToastNotification(getString(R.string.page_bookmark_removed));
	    		m_pageTurner.getCurrentView().setBookmarkState(false);
	    	}
	    	
	    	cursor.close();
	    
		} else {
			//add bookmark
			addBookMark.setImageResource(R.drawable.ic_bookmark_black_24dp);
	
			// The note holds the first ten words of the screen's text, as a short label; the full
			// text goes only into the uploaded annotation.
			String text = mBookAdapter.getTextAtLocation(startLocation, endLocation);
			String content = captureFirstFewWords(text, 10);
	
			CloudContentAdapter contentAdapter = new CloudContentAdapter(dlreader);
		    // A new bookmark starts a fresh clock with one tick for this device.
		    VectorClock vclock = new VectorClock();
		    vclock.incrementKey(contentAdapter.getDeviceAndAppID());
	
		    ContentValues bookmark = new ContentValues();
	    	bookmark.put("bookmark_type", "bookmark");
	    	bookmark.put("book_id", bookId);
	    	bookmark.put("start_location", startLocation);
	    	bookmark.put("page_number", currentPageNumber);
	    	bookmark.put("note", content);
	    	bookmark.put("vclock", vclock.toJSON().toString());
	    
	    	RMLog.v(TAG, "Adding bookmark to URI: " + bookmarksUri);
	    	RMLog.v(TAG, "\tBookmark type: bookmark");
	    	RMLog.v(TAG, "\tBook ID: " + bookId);
	    	RMLog.v(TAG, "\tStart location: " + startLocation);
	    	RMLog.v(TAG, "\tPage number: " + currentPageNumber);
	    	RMLog.v(TAG, "\tNote: " + content);
	    	RMLog.v(TAG, "\tVector clock: " + vclock.toJSON().toString());
	    	// A failed insert skips the upload, the toast and the state change together, because
	    	// all of them sit inside this try.
	    	try {
	    		getContentResolver().insert(bookmarksUri, bookmark);
	    
	        	final Annotation toggledBookmark = new Annotation();
	        	toggledBookmark.setAnnotationType("bookmark");
	        	toggledBookmark.setStartLocation(startLocation);
	        	toggledBookmark.setStartPageNumber(currentPageNumber);
	        	toggledBookmark.setDeleted(false);
	        	toggledBookmark.setDateModified(System.currentTimeMillis());
	        	toggledBookmark.setSelectedText(text);
	        	toggledBookmark.setNotes(content);
	        	toggledBookmark.setVclock(vclock);

	        	if (!TextUtils.isEmpty(mCloudAnnotationsURL)) {
	        		dlreader.uploadAnnotationToCloud(toggledBookmark, mCloudUserID, mCloudAnnotationsURL);
	        	}
	    
	        	displayToastNotification(getString(R.string.page_bookmark_added));
	        	m_pageTurner.getCurrentView().setBookmarkState(true);
	    	} catch (Exception e) {
	    		Log.e(TAG, "Caught exception from ContentResolver.insert()", e);
	    	}
		}
	}

	/**
	 * Runs the menu action that was tapped on the text last anchored by
	 * displayContextMenuNearText. Highlights on the current page that intersect that text are
	 * gathered first, because create, delete and note all act on them.
	 */
	public class OnHighlightActionItemClickListener implements QuickAction.OnActionItemClickListener {
	
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
	
			TextRange anchorText = getLastContextMenuAnchor();
	
			if (anchorText != null) {
				ArrayList<ReaderAnnotation> highlights = m_pageTurner.getCurrentView().getHighlightList();
				ArrayList<ReaderAnnotation> overlappedHighlights = new ArrayList<ReaderAnnotation>();
				for (ReaderAnnotation highlight : highlights) {
					TextRange highlightRange = new TextRange(highlight.getStartLocation(), highlight.getEndLocation());
					if (TextRange.intersects(mBookAdapter, highlightRange , anchorText))
					{
						overlappedHighlights.add(highlight);
					}
				}

				LoaderManager manager = getSupportLoaderManager();
				
				switch (actionId) {
	
				// Create: a new highlight when nothing overlaps, the union with the one
				// overlapping highlight, or all overlapping highlights merged into one.
				case 0: //create a new highlight
					
					setSelectedText(null);
					// The page-annotation loader is stopped during the writes and restarted
					// afterwards, so the page reloads once from the finished state instead of
					// after each write.
					manager.destroyLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER);

					if (overlappedHighlights.isEmpty()) {
						
						addTextHighlight(anchorText);
					}
					//1 existing highlight
					else if (overlappedHighlights.size() == 1) {
						ReaderAnnotation highlight = overlappedHighlights.get(0);
						TextRange highlightRange = new TextRange(highlight.getStartLocation(), highlight.getEndLocation());
						// For example, an existing highlight over words 3 to 6 and a selection
						// over words 5 to 9 become one record covering 3 to 9, keeping the old
						// clock.
						TextRange union = TextRange.union(mBookAdapter, highlightRange, anchorText);
						modifyHighlightRange(highlightRange, union, null, highlight.getVclock());
					}
					//multiple existing highlights
					else {
						combineHighlights(overlappedHighlights, anchorText);
					}

					manager.restartLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER, null, ReadActivity.this);

					break;

				// Each overlapping highlight is removed by its exact range. removeTextHighlight
				// decides between a pending cloud deletion and a direct delete.
				case 1: //delete existing highlights (if any)

					manager.destroyLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER);
					for (ReaderAnnotation highlight : overlappedHighlights) {
						removeTextHighlight(new TextRange(highlight.getStartLocation(), highlight.getEndLocation()));
					}
					manager.restartLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER, null, ReadActivity.this);
					
	
					break;
	
				// With no overlapping highlight, nothing opens.
				case 2: //display note-editing screen
					if (overlappedHighlights.size() == 1) {
						int bookmarkID = overlappedHighlights.get(0).getID();
						String cloudURL = overlappedHighlights.get(0).getCloudURL();
						showEditHighlightDialog(bookmarkID, cloudURL);
					}
					else if (overlappedHighlights.size() > 1) {
						RMLog.w(TAG, "There are multiple highlights here -- picking the most recent one for editing.");
	
						//take the most recently modified exactly matching highlight and edit its notes
						ReaderAnnotation mostRecentHighlight = null;
						for (ReaderAnnotation overlappedHighlight : overlappedHighlights) {
							TextRange range = new TextRange(overlappedHighlight.getStartLocation(), overlappedHighlight.getEndLocation());
							
							// Among several overlaps, only highlights whose range equals the
							// anchor are considered, and the one with the latest modification date
							// wins.
							if (TextRange.compareSets(mBookAdapter, range, anchorText).equals(TextRange.SetComparison.Equivalent)) {
			 					if (mostRecentHighlight == null || overlappedHighlight.getDateModified() > mostRecentHighlight.getDateModified()) {
									mostRecentHighlight = overlappedHighlight;
								}
							}
						}
						int bookmarkID = mostRecentHighlight.getID();
						String cloudURL = mostRecentHighlight.getCloudURL();
	
						showEditHighlightDialog(bookmarkID, cloudURL);
					}
					break;
					
				// Non-letters are stripped from both ends after trimming. For example, "  (run!) "
				// becomes "(run!)", then "run!)", then "run".
				case 3: //define currently selected text
					String text = mBookAdapter.getTextAtLocation(anchorText.getStartLocation(), anchorText.getEndLocation()).trim();
					text = text.replaceFirst("^[^a-zA-Z]+", "");
					text = text.replaceAll("[^a-zA-Z]+$", "");
					defineTextAndDisplayResults(text);
					break;
				}
			}
		}
		
		/**
		 * Looks the text up only when a dictionary key is set. The task's own indicator shows
		 * while the lookup runs.
		 */
		private void defineTextAndDisplayResults(String text) {
			if (!TextUtils.isEmpty(dlreader.getOnlineDictionaryLookupAPIKey())) {
				Glossary myGlossary = GlossaryFactory.newGlossary(getApplicationContext(), dlreader.getOnlineDictionaryURL(), dlreader.getOnlineDictionaryLookupAPIKey());
			
				new DownloadDefinitionTaskWithActivityIndicator(ReadActivity.this, myGlossary) {
					// The definitions arrive here on the UI thread once the lookup has finished.
					@Override
					protected void onPostExecute(List<Term> myDefinitions) {
						super.onPostExecute(myDefinitions);
						// Only the first returned term is shown. An empty or null list shows the
						// dictionary no-results alert.
						if (myDefinitions != null && myDefinitions.size() > 0) {
							
							ReaderDisplayTerm displayTerm = ReaderDisplayTerm.newInstance(myDefinitions.get(0));
							displayTerm.show(getSupportFragmentManager(),"DEFINITIONS");
										
						} else {
							
							RMLog.d(TAG, "DictionaryLibrary returned zero results for the word \"" + text +"\"");
							showDictionaryNoResultsBox();
						}
					}
				}.execute(text);
			}
		}
		
	}

	/**
	 * Displays a modal message near the bottom of the screen.
	 * 
	 * @param string
	 *            Message to display.
	 */
	private void displayToastNotification(final String string) {
		// The toast is built on the application context, so the static field keeps no reference to
		// this activity.
		if (toast == null)
			toast = Toast.makeText(dlreader, string, Toast.LENGTH_SHORT);
		else
			toast.setText(string);
	
		toast.show();
	}

	/**
	 * Returns at most n words joined by single spaces. For example, "a  b\tc" with n 10 gives "a b
	 * c"; twelve words with n 10 give the first ten. Throws IllegalArgumentException for n at or
	 * below zero.
	 */
	protected static String captureFirstFewWords(String s, int n)
			throws IllegalArgumentException {
		String result = "";
	
		if (n <= 0)
			throw new IllegalArgumentException(
					"Expected a positive number of words");
	
		// words are delimited by one or more whitespace boundaries
		String regularExpression = "\\s+";
		// With a limit of n + 1, split puts everything after the nth word into one last chunk, and
		// that chunk is then left out.
		int limit = n + 1; // if there are more than n words, the last element stores the remainder of the string
		String[] chunks = s.split(regularExpression, limit);
	
		int nChunks;
		if (chunks.length == limit) {
			nChunks = limit - 1;
		} else {
			nChunks = chunks.length;
		}
		for (int i = 0; i < nChunks; i++) {
			result += chunks[i];
			if (i != nChunks - 1) {
				result += " ";
			}
		}
	
		return result;
	}

	/**
	 * Inserts a highlight row covering the range, with its text, the current page number and a
	 * fresh clock. When a cloud annotations URL is known, the same highlight is uploaded with its
	 * color and an empty note.
	 */
	public void addTextHighlight(TextRange textHighlight) {
		Uri bookmarksUri = DLReaderDataCommon.Bookmarks.getContentURI(this);
	
		String bookId = getBookId();
		int currentPageNumber = (int) mBookAdapter.getCurrentPageNumber();
	
		String startLocation = textHighlight.getStartLocation();
		String endLocation = textHighlight.getEndLocation();
		String text = mBookAdapter.getTextAtLocation(startLocation,
				endLocation);
	
	    CloudContentAdapter contentAdapter = new CloudContentAdapter(dlreader);
	    VectorClock vclock = new VectorClock();
	    vclock.incrementKey(contentAdapter.getDeviceAndAppID());
	    
	    ContentValues highlight = new ContentValues();
		highlight.put("bookmark_type", "highlight");
		highlight.put("book_id", bookId);
		highlight.put("start_location", startLocation);
		highlight.put("end_location", endLocation);
		highlight.put("page_number", currentPageNumber);
		highlight.put("content", text);
		highlight.put("vclock", vclock.toJSON().toString());
		
		// A failed insert returns before the upload, so the cloud never receives a highlight that
		// is missing locally.
		try {
			getContentResolver().insert(bookmarksUri, highlight);
		} catch (Exception e) {
			Log.e(TAG, "Caught exception from ContentResolver.insert()", e);
			return;
		}
		
		if (!TextUtils.isEmpty(mCloudAnnotationsURL)) {
			
	        final Annotation newHighlight = new Annotation();
	        newHighlight.setAnnotationType("highlight");
	        newHighlight.setStartLocation(startLocation);
	        newHighlight.setEndLocation(endLocation);
	        newHighlight.setDeleted(false);
	        // Only the RGB part of the highlight color is sent. For example, 0x99FFCC00 becomes
	        // "#FFCC00".
	        newHighlight.setColor(String.format("#%06X", 0xFFFFFF & getTextHighlightColor()));
	        newHighlight.setSelectedText(text);
	        newHighlight.setDateModified(System.currentTimeMillis());
	        newHighlight.setVclock(vclock);
	        newHighlight.setNotes("");
	        newHighlight.setStartPageNumber((int) mBookAdapter.getCurrentPageNumber());
	        
	        dlreader.uploadAnnotationToCloud(newHighlight, mCloudUserID, mCloudAnnotationsURL);
		}
	}

	/**
	 * Marks or deletes highlight rows whose start and end match the range exactly. Rows reported
	 * by getAnnotationsToUpload get a bumped clock and the pending flag, and are uploaded when a
	 * cloud URL is known.
	 */
	public void removeTextHighlight(TextRange textHighlight) {
		Uri highlightUrl = DLReaderDataCommon.Bookmarks.getContentURI(this);
	
		String where = String.format("(%s=?) AND (%s=?) AND (%s=?) AND (%s=?)",
				"book_id", "bookmark_type",
				"start_location", "end_location");
		String[] selectionArgs = { String.valueOf(getBookId()),
				"highlight", textHighlight.getStartLocation(), textHighlight.getEndLocation() };		

		List<ReaderAnnotation> toUpload = dlreader.getAnnotationsToUpload(textHighlight.getStartLocation(), textHighlight.getEndLocation(), String.valueOf(getBookId()), true, null);

		for (Annotation a : toUpload) {
            VectorClock vclock = a.getVclock();
            CloudContentAdapter contentAdapter = new CloudContentAdapter(dlreader);
            vclock.incrementKey(contentAdapter.getDeviceAndAppID());
            Uri bookmarksUri = DLReaderDataCommon.Bookmarks.getContentURI(this);
            ContentValues values = new ContentValues();
            
            Long currentTime = System.currentTimeMillis();
    		values.put("vclock", vclock.toJSON().toString());
    		values.put("date_last_modified", currentTime);
    		values.put("cloud_deletion_is_pending", 1);
    		
    		a.setDateModified(currentTime);
    		a.setVclock(vclock);
    		
    		try {
        		// The where clause selects by range, not by the annotation's id, so each loop pass
        		// writes this annotation's clock to every row with that exact range.
        		getContentResolver().update(bookmarksUri, values, where, selectionArgs);
    		} 
    		catch (IllegalArgumentException e) {
        		RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
    		}
    		
    		if (!TextUtils.isEmpty(mCloudAnnotationsURL)) {
    			dlreader.uploadAnnotationToCloud(a, mCloudUserID, mCloudAnnotationsURL);
    		}
		}

		// if there are no cloud annotations, we remove them from the database without making special notes of deletion
		if (TextUtils.isEmpty(mCloudAnnotationsURL)) {
			int nDeleted = getContentResolver().delete(highlightUrl, where,
					selectionArgs);
			RMLog.d(TAG, "Deleted " + nDeleted + " highlight(s)");
		}

	}
	
	/**
	 * Turns the page-window cursor into the current page view's bookmark flag and highlight list.
	 * A row counts when its bookmark location, or either end of a highlight, falls in the screen's
	 * half-open range, or when a highlight spans the whole screen.
	 */
	private void processAnnotationsForCurrentPageView(Cursor cursor) {
		ArrayList<ReaderAnnotation> highlights = new ArrayList<ReaderAnnotation>();
		boolean pageViewIsBookmarked = false;
		
		if (cursor.moveToFirst()) {
			String screenStart = mBookAdapter.getStartOfCurrentScreen();
			String screenEnd = mBookAdapter.getEndOfCurrentScreen();

			do {
				ContentValues row = new ContentValues();
		    	DatabaseUtils.cursorRowToContentValues(cursor, row);
				String bookmarkType = row.getAsString("bookmark_type");
				
				// One bookmark on screen is enough, so later bookmark rows skip the location test.
				if (bookmarkType.equals("bookmark") && !pageViewIsBookmarked) {
					String bookmarkLocation = row.getAsString("start_location");

					// For example, with the screen running from location S to location E, a
					// bookmark at S counts, but one at E belongs to the next screen.
					if (mBookAdapter.compareLocations(screenStart, bookmarkLocation) <= 0 && mBookAdapter.compareLocations(bookmarkLocation, screenEnd) < 0) {
						RMLog.d(TAG, "bookmark location <" + bookmarkLocation + "> is contained by the screen");
						pageViewIsBookmarked = true;
					}
				} else if (bookmarkType.equals("highlight")) {

					boolean highlightStartsOnScreen = false;
					boolean highlightEndsOnScreen = false;
					
					String highlightStart = row.getAsString("start_location");
					String highlightEnd = row.getAsString("end_location");

					if (mBookAdapter.compareLocations(screenStart, highlightStart) <= 0 && mBookAdapter.compareLocations(highlightStart, screenEnd) < 0) {
						highlightStartsOnScreen = true;
					}
	
					if (mBookAdapter.compareLocations(screenStart, highlightEnd) <= 0 && mBookAdapter.compareLocations(highlightEnd, screenEnd) < 0) {
						highlightEndsOnScreen = true;
					}

					ReaderAnnotation highlight = new ReaderAnnotation();
					highlight.setStartLocation(highlightStart);
					highlight.setEndLocation(highlightEnd);
					highlight.setAnnotationType(row.getAsString("bookmark_type"));
					highlight.setStartPageNumber(row.getAsDouble("page_number"));
					highlight.setID(row.getAsInteger("_id"));
					highlight.setBookID(row.getAsInteger("book_id"));
					highlight.setCloudURL(row.getAsString("cloud_url"));
		    		
					// A clock that cannot be parsed is replaced by an empty one, so the highlight
					// still draws and can still be merged.
					VectorClock result = null;
					try { 
						result = VectorClock.fromJSON(row.getAsString("vclock"));
					}
					catch(JSONException e) {
						RMLog.w(TAG,"Error parsing vector clock from database.");
						result = new VectorClock();
					}
					
					highlight.setVclock(result);
					
					if (highlightStartsOnScreen || highlightEndsOnScreen) {
						highlights.add(highlight);
					} else if (mBookAdapter.compareLocations(highlightStart, screenStart) < 0 && mBookAdapter.compareLocations(highlightEnd, screenEnd) >= 0)
						// a highlight totally surrounds the entire page
						highlights.add(highlight);
				}
			} while (cursor.moveToNext());
		}

		// provide annotations to the current PageView
		PageView currentPage = m_pageTurner.getCurrentView();
		// The turner may have no current view yet. The processed lists are then dropped, and a
		// later load delivers them again.
		if (currentPage != null) {
			currentPage.setBookmarkState(pageViewIsBookmarked);
			currentPage.setHighlightList(highlights);
			
			currentPage.invalidate();
		} else {
			RMLog.w(TAG, "Could not deliver processed annotations. Current PageView is null!");
		}
	}

	/**
	 * Rewrites the stored highlight found by its old range with the new range, its text, the given
	 * note and clock. It returns whatever updateBookmarkRecord reports, which combineHighlights
	 * uses to decide whether to delete the others.
	 */
	protected boolean modifyHighlightRange(TextRange highlight, TextRange range, String note, VectorClock vclock) {
		boolean result = false;
		String rangeStart = range.getStartLocation();
		String rangeEnd = range.getEndLocation();
		
		String content = mBookAdapter.getTextAtLocation(rangeStart, rangeEnd);
		result = dlreader.updateBookmarkRecord(String.valueOf(getBookId()), 
				"highlight", 
				content, note, highlight.getStartLocation(), highlight.getEndLocation(), 
				rangeStart, rangeEnd, vclock);
		
		return result;
	}

	/**
	 * Combine the content of multiple highlights into a single highlight
	 * 
	 * @param highlights the highlights to combine
	 * @param range the text range to include in the combined highlight
	 * @return true if the combined highlight was written to the database
	 */
	protected boolean combineHighlights(ArrayList<ReaderAnnotation> highlights, TextRange range) {
		// Merges the given highlights and the range into the record of the first list entry. Notes
		// are concatenated and the clock of the first highlight in comparator order is kept. The
		// other highlights are removed only when that write succeeds. An empty or null list
		// returns false and changes nothing.
		boolean result = false;

		if (highlights != null && !highlights.isEmpty()) {

			//create a set of Annotated Highlights, sorted in the order they appear in the book
			Comparator<Annotation> comparator = new HighlightComparator(mBookAdapter);
			// A TreeSet keeps only one of any highlights that the comparator ranks as equal.
			SortedSet<Annotation> sortedHighlights = new TreeSet<Annotation>(comparator);
			sortedHighlights.addAll(highlights);

			// concatenate note content and keep the vclock of the first highlight in book order
			StringBuilder notes = new StringBuilder();
			TextRange union = range;
			VectorClock vclock = null;
			//concatenate highlights
			for (Annotation highlight : sortedHighlights) {
				String highlightStart = highlight.getStartLocation();
				String highlightEnd = highlight.getEndLocation();
				TextRange highlightRange = new TextRange(highlightStart, highlightEnd);

				// grab vclock of the first highlight in book order
				ContentValues highlightValues = dlreader.getHighlightRecord(getBookId(), highlightStart, highlightEnd);
				if (highlight.equals(sortedHighlights.first())) { 
					String vclockJSON = highlightValues.getAsString("vclock");
		    		try
		    		{
		    			vclock = VectorClock.fromJSON(vclockJSON);
		    		}
		    		catch(JSONException e)
		    		{
		    			RMLog.d(TAG, String.format("Error parsing json object %s",vclockJSON));
		    		}
				}
					
				if (highlightValues != null) {
					String note = highlightValues.getAsString("note");

					// Empty notes are skipped, and the rest are joined by a blank line. For
					// example, notes "A", "" and "B" give "A", a blank line, then "B".
					if (!TextUtils.isEmpty(note)) {
						// separate current annotation from previous annotations
						// with a new line.
						if (!TextUtils.isEmpty(notes)) {
							notes.append("\n\n");
						}
						notes.append(note);
					}
				}

				// calculate the union of all text regions
				if (union == null) {
					union = highlightRange;
				} else {
					union = TextRange.union(mBookAdapter, union, highlightRange);
				}
			}

			// write the combined range and notes to the first highlight's record
			Annotation firstHighlight = highlights.get(0);
			TextRange firstHighlightRange = new TextRange(firstHighlight.getStartLocation(), firstHighlight.getEndLocation());
			result = modifyHighlightRange(firstHighlightRange, union, notes.toString(), vclock);

			// After the merge, every annotation in the union's range is uploaded so the cloud gets
			// the widened highlight.
			if (!TextUtils.isEmpty(mCloudAnnotationsURL)) {
				List<ReaderAnnotation> toUpload = dlreader.getAnnotationsToUpload(union.getStartLocation(),union.getEndLocation(),String.valueOf(getBookId()),false,null); 
				for (Annotation a: toUpload) {
					dlreader.uploadAnnotationToCloud(a, mCloudUserID, mCloudAnnotationsURL);
				}
			}

			// if the updated records were written to the database, remove the
			// now overlapping highlights. if updated records failed to write,
			// don't remove highlights
			if (result) {
				// Starts at 1 because entry 0 now holds the merged record.
				for (int i = 1; i < highlights.size(); i++) {
					Annotation highlight = highlights.get(i);
					removeTextHighlight(new TextRange(highlight.getStartLocation(),
							highlight.getEndLocation()));
				}
			}

		}

		return result;
	}

	public TextRange getSelectedText() {
		return m_selectedText;
	}

	/**
	 * null clears both the selection and its starting word. A non-null range is kept only when it
	 * lies wholly on the current screen, bounds included. Otherwise the previous selection stays
	 * and a warning is logged.
	 */
	public void setSelectedText(TextRange text) {
		if (text == null) {
			m_selectedText = null;
			setInitialSelectedText(null);
		} else {
			String screenStart = mBookAdapter.getStartOfCurrentScreen();
			String screenEnd = mBookAdapter.getEndOfCurrentScreen();
	
			String textStart = text.getStartLocation();
			String textEnd = text.getEndLocation();
	
			if (mBookAdapter.compareLocations(screenStart, textStart) <= 0 && mBookAdapter.compareLocations(textEnd, screenEnd) <= 0)
				m_selectedText = text;
			else
				Log.w(TAG, "Text selection is not on the current screen! -- (" +
						textStart + ", " + textEnd + ")");
		}
	}
	
	/**
	 * Jumps to a bookmark or table-of-contents location, then checks the engine's messages from
	 * that jump. An invalid-bookmark message shows an error and jumps back. An empty location
	 * shows the error for the book's type and does not move.
	 */
	public void setCurrentLocation(String location) {
	
	    RMBook book = dlreader.currentBook;
	    if (!TextUtils.isEmpty(location))
	    {
	    	String previousLocation = m_lastReadLocation;
	    	Vector<String> processErrors = book.getProcessErrorMessages();
	    	// Clearing first means the loop below sees only messages from this jump.
	    	processErrors.clear();
	    	
	    	m_pageTurner.dismissNavigationBar();
	    	m_pageTurner.setCurrentPage(location); 
	    	
	    	String errorMsg = null;
	    	for (String s : processErrors) {
	    		if (s.contains("W_PKG_BKMK_INVALID")) {
	        		errorMsg = getString(R.string.PKG_BKMK_INVALID);
	    	    	break;
	    	    }
	    		if (s.contains("W_PDF_BKMK_INVALID")) {
	    			errorMsg = getString(R.string.PDF_BKMK_INVALID);
	    	    	break;
	    	    }
	    	}
	    	if (errorMsg != null) {

	    		showErrorBox(errorMsg);
	        	// Returns to the page shown before the failed jump and clears its messages, so
	        	// they are not reported again.
	        	m_pageTurner.setCurrentPage(previousLocation);
	        	processErrors.clear();
	    	}
	    }
	    else	    {
	    	if(book.getMimeType().equals(RMBook.RMMimeTypes.PDF)) {
	    		showErrorBox(getString(R.string.PDF_BKMK_INVALID));
	    	}
	    	else if(book.getMimeType().equals(RMBook.RMMimeTypes.EPUB)) {
	    		showErrorBox(getString(R.string.PKG_BKMK_INVALID));
	    	}   	
	    }
	}

	protected TextRange getInitialSelectedText() {
		return m_initialSelectedText;
	}

	/**
	 * Sets the word a long touch started on, which also becomes the selection. It has the same
	 * on-screen rule as setSelectedText, so an off-screen word leaves both unchanged.
	 */
	protected void setInitialSelectedText(TextRange text) {
		if (text == null) {
			m_initialSelectedText = null;
		} else {
			String screenStart = mBookAdapter.getStartOfCurrentScreen();
			String screenEnd = mBookAdapter.getEndOfCurrentScreen();
			String textStart = text.getStartLocation();
			String textEnd = text.getEndLocation();
	
			if (mBookAdapter.compareLocations(screenStart, textStart) <= 0
					&& mBookAdapter.compareLocations(textEnd, screenEnd) <= 0) {
				m_initialSelectedText = text;
				setSelectedText(text);
			} else {
				Log.w(TAG, "Text selection is not on the current screen! -- (" +
						textStart + ", " + textEnd + ")");
			}
		}
	}

	/*
	 * Reflow-related methods follow
	 */
	protected void setDBReflowField(boolean enabled) {
		// Saves the reflow choice both in the preferences and in the book row, where
		// prepareBookForDrawing reads it back on the next open. Nothing is written when the book
		// URI is unknown.
		if (m_bookURI != null) {
			ContentValues values = new ContentValues();
			viewerPreferencesEditor.putInt(REFLOW_PREF, enabled ? REFLOW_ON : REFLOW_OFF);
			viewerPreferencesEditor.commit();
			values.put("reflow_enabled", enabled ? 1 : 0);
			
			try {
				getContentResolver().update(m_bookURI, values, null, null);
			} catch (IllegalArgumentException e) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
			}
		}
	}

	/**
	 * The margins array is read in the order top, right, bottom, left, which is also the order
	 * setMargins takes.
	 */
	private void setDefaultMargins() {
		double top = Double.parseDouble(getResources().getStringArray(R.array.margins)[0]) ;
		double right = Double.parseDouble(getResources().getStringArray(R.array.margins)[1]) ;
		double bottom = Double.parseDouble(getResources().getStringArray(R.array.margins)[2]) ;
		double left = Double.parseDouble(getResources().getStringArray(R.array.margins)[3]) ;
		mBookAdapter.setMargins(top, right, bottom, left);
	}

	/**
	 * Reads textColorHighlight from the platform TextAppearance style. The opaque starting value
	 * is returned when the theme lacks the attribute.
	 */
	private int getHighlightColor(Context ctx) {
		int color = 0xFF00FF00;
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(ctx,android.R.style.TextAppearance);
		TypedArray appearance =
				contextThemeWrapper.getTheme().
				obtainStyledAttributes(new int[] {
						android.R.attr.textColorHighlight
				});
		if (appearance.getIndexCount() > 0) {

		int attr = appearance.getIndex(0);
		color = appearance.getColor(attr, color);
		}
		appearance.recycle();

		return color;
	}

	private int getLinkHighlightColor() {
		return getHighlightColor(this);
	}

	private int getSelectedTextColor() {
		return getResources().getColor(R.color.textSelectionColor);
	}

	private int getSearchResultHighlightColor() {
		return getResources().getColor(R.color.searchResultColor);
	}

	private int getTextHighlightColor() {
		return getResources().getColor(R.color.textHighlightColor);
	}

	/**
	 * Chooses reflow from the book row and whether reflow is allowed, creates the renderer,
	 * restores the last location and, for page-mode PDF only, the saved pan and zoom. It then
	 * applies font size and theme and builds the page turner. It returns whether the renderer was
	 * created.
	 */
	public boolean prepareBookForDrawing() {
		boolean canDraw = false;

		if (m_bookURI != null) {
			String[] proj = { "reflow_enabled" };
			Cursor cursor = getContentResolver().query(m_bookURI, proj, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int reflowEnabled = cursor.getInt(cursor.getColumnIndex("reflow_enabled"));
					// The book row can ask for reflow, but it is used only when the application
					// allows reflow.
					if (1 == reflowEnabled && dlreader.isReflowAllowed() ) {
						viewerPreferencesEditor.putInt(REFLOW_PREF, REFLOW_ON);
						viewerPreferencesEditor.commit();
					} else {
						viewerPreferencesEditor.putInt(REFLOW_PREF, REFLOW_OFF);
						viewerPreferencesEditor.commit();
					}
				}
				cursor.close();
			}
		} else {
			viewerPreferencesEditor.putInt(REFLOW_PREF, REFLOW_OFF);
			viewerPreferencesEditor.commit();
		}

		if (mBookAdapter.createRenderer()) {
			canDraw = true;
			// Only PDFs switch paging mode. For other books the reflow preference is written but
			// not applied here.
			if (dlreader.currentBook.getMimeType().equals(RMBook.RMMimeTypes.PDF) && viewerPreferences.getInt(REFLOW_PREF, REFLOW_OFF) == REFLOW_ON){
				mBookAdapter.setPageMode(RMBook.PagingMode.FLOW_PAGES); //FLOW_PAGES is reflow mode for PDF
			}
			
			setDefaultMargins();
			mBookAdapter.getRootOfToc();
		}

		// get current location
		if (m_bookURI != null) {
			String[] locationProjection = {
					"location_last_read",
					"date_last_read",
					"zoom_level",
					"pan_x",
					"pan_y" };

			Cursor cursor = getContentResolver().query(m_bookURI, locationProjection, null, null, null);
			if (cursor.moveToFirst()) {
				m_lastReadLocation = cursor.getString(cursor.getColumnIndex("location_last_read"));
				m_lastReadDate = cursor.getLong(cursor.getColumnIndex("date_last_read"));
				
				//In case location loader isn't able to be initialized
				m_lastReadLocationAtResume = m_lastReadLocation;
				
				// With no saved location, the baseline time is 0, so any remote location is newer.
				if (TextUtils.isEmpty(m_lastReadLocationAtResume))
					m_lastReadDateAtResume = 0; //no existing location
				else
					m_lastReadDateAtResume = m_lastReadDate;

				// Pan and zoom belong to page-mode PDFs only; reflowed PDFs and other books start
				// at 1x with no pan.
				if (dlreader.currentBook.getMimeType().equals(RMBook.RMMimeTypes.PDF) && viewerPreferences.getInt(REFLOW_PREF, REFLOW_OFF) != REFLOW_ON){
					mGlobalPanX = cursor.getInt(cursor.getColumnIndex("pan_x"));
					mGlobalPanY = cursor.getInt(cursor.getColumnIndex("pan_y"));
					mGlobalZoomFactor = cursor.getFloat(cursor.getColumnIndex("zoom_level"));
				}
			}
			cursor.close();
		}

		// The preference holds an index into the text_sizes array, not a size. Its value parsed as
		// a double is the font size passed on.
		int sizeIndex = viewerPreferences.getInt(FONT_SIZE_PREF,
				getResources().getInteger(R.integer.defaul_font_size_index));
		mBookAdapter.setFontSize(Double.parseDouble(getResources()
				.getStringArray(R.array.text_sizes)[sizeIndex]));

		// The theme name must match an RMBook.CSSMediaType constant; valueOf throws
		// IllegalArgumentException for any other name.
		String themeName = viewerPreferences.getString(THEME_PREF, "WHITEDEFAULT100");
		mBookAdapter.setCSSMediaType(RMBook.CSSMediaType.valueOf(themeName));

		// Last, because the turner's first setCurrentPage uses the location and settings restored
		// above.
		createPageTurner();

		return canDraw;
	}

	/**
	 * Connects the layout's page turner to the book adapter, its own adapter and page listener,
	 * the display, the titlebar and the drawer, then shows the last read location.
	 */
	private void createPageTurner() {
		m_pageTurner = (PageTurner) findViewById(R.id.book);
		m_ptAdapter = new PTAdapter();
		m_pageTurner.setBookAdapter(mBookAdapter);
	
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int gutterWidth = getResources().getInteger(R.integer.gutter_width);
	
		m_pageTurner.setSpacing(gutterWidth);
	
		m_pageTurner.setPTAdapter(m_ptAdapter);
		m_pageTurner.setDisplay(display);
		m_pageTurner.setOnPageChangeListener(m_ptAdapter);
	
		m_pageTurner.setCurrentPage(m_lastReadLocation);
	
		m_pageTurner.setTitleBar((View) findViewById(R.id.library_titlebar).getParent());
		m_pageTurner.setDrawer(drawer);
	
		new NavigationBar(this, m_pageTurner); //wired into PageTurner
	}
	
	/**
	 * A seek bar that shows and sets the page. It registers itself with the page turner, and the
	 * turner then calls updateCurrentPosition. For right-to-left books, the bar's progress runs
	 * opposite to the page number.
	 */
	public class NavigationBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
	
		private boolean mRightToLeft;
		private int mMaxPage;
		private int mCurrentPage;
		private SeekBar mSeekBar;
		private TextView mPositionText;
		private PageTurner mTurner;
		private PageTurnerAdapter mAdapter;
	
		public NavigationBar(Context context, PageTurner pt) {
			super(context);
	
			mTurner = pt;
			mAdapter = pt.getPTAdapter();
			mRightToLeft = mBookAdapter.isRightToLeft();
	
			getLayoutInflater().inflate(R.layout.navigationbar, this, true);
	
			// Positions are 0-based, so a 100-page book has a maximum position of 99. The label
			// adds 1 to both numbers.
			mMaxPage = (int) mBookAdapter.getPageCount() - 1;
			mCurrentPage = (int) mBookAdapter.getCurrentPageNumber();
	
			mSeekBar = (SeekBar)findViewById(R.id.navigationbar_seek_bar); 
			mSeekBar.setOnSeekBarChangeListener(this);
	
			if (mRightToLeft) {
				Drawable r2l_drawable = getResources().getDrawable(R.drawable.reverse_navibar_layers);
				mSeekBar.setProgressDrawable(r2l_drawable);
			}
	
			mPositionText = (TextView) findViewById(R.id.navigationbar_position_text);
			// The label starts at page 1 whatever the current page is; updateCurrentPosition sets
			// the real page later.
			mPositionText.setText("1 / " + (mMaxPage + 1));
	
			mSeekBar.setMax(mMaxPage);
			mSeekBar.setProgress(mCurrentPage);
	
			// register with the PageTurner so that methods like setDisplay()
			// messages get redirected
			pt.setNavigationBar(this);
		}
	
		/**
		 * Reads the page count again, because a new layout can change it.
		 */
		void updateCurrentPosition() {
			// the page count changes with the layout (font size, font, line spacing, theme)
			mMaxPage = (int) mBookAdapter.getPageCount() - 1;
			mSeekBar.setMax(mMaxPage);
			mCurrentPage = (int) mBookAdapter.getCurrentPageNumber();
			mSeekBar.setProgress(calculatePagePosition(mCurrentPage));
			mPositionText.setText((mCurrentPage + 1) + " / " + (mMaxPage + 1));
		}
	
		/**
		 * The mapping undoes itself. For example, with maximum 99, page 10 becomes progress 89 and
		 * progress 89 becomes page 10 again.
		 */
		private int calculatePagePosition(int position) {
			return mRightToLeft ? mMaxPage - position : position;
		}
	
		/**
		 * Only the label and mCurrentPage follow the thumb; the jump waits for the touch to end.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
			int pagePosition = calculatePagePosition(progress);
			mCurrentPage = pagePosition;
			mPositionText.setText((pagePosition + 1) + " / " + (mMaxPage + 1));
		}
	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// do nothing
	
		}
	
		/**
		 * Jumps to the chosen page, moves the turner to the adapter's new screen start, and asks
		 * the page view to settle onto the starting edge for the reading direction.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			 mBookAdapter.jumpToPage(mCurrentPage);
			 mTurner.setCurrentPage(mBookAdapter.getStartOfCurrentScreen());
			 // reposition the page view for the new page
			 if (mBookAdapter.isRightToLeft()){
					mTurner.getCurrentView().notifyLeftPage();
			 } else {
					mTurner.getCurrentView().notifyRightPage();
			 }			 
		}
	}
	
	/**
	 * Supplies a new PageView for each page the turner shows, and records each selected page as
	 * the last read location.
	 */
	public class PTAdapter extends PageTurnerAdapter implements PageTurner.OnPageChangeListener {
		private static final String TAG = "DL Reader [PTAdapter]";
		private PageView mPV;
	
		public View getView() {
			return mPV;
		}
	
		/**
		 * mPV points to the most recently created view; earlier views are not tracked here.
		 */
		@Override
		public Object instantiateCurrentItem(View container) {
			mPV = new PageView(ReadActivity.this);
			return mPV;
		}
	
		@Override
		public void destroyItem(View container, String location, Object object) {
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == (View) object);
		}
	
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			//unneeded
		}
	
		@Override
		public Parcelable saveState() {
			return null;
		}
	
		/**
		 * isTurning is set for any state and cleared only on idle, so dragging and settling both
		 * count as turning.
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			RMLog.d(TAG, "onPageScrollStateChanged() called: ");
	    	isTurning = true;
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				RMLog.d(TAG, "state == SCROLL_STATE_IDLE");
				isTurning = false;
				RMLog.d(TAG, "state == SCROLL_STATE_IDLE");
	
			} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				RMLog.d(TAG, "state == SCROLL_STATE_DRAGGING");
	
			} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
				RMLog.d(TAG, "state == SCROLL_STATE_SETTLING");
	
			} else {
				RMLog.d(TAG, "state unknown!!");
			}
		}
	
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	
		/**
		 * Writes the location into the book row at each page selection and drops any search
		 * overlay from the previous page.
		 */
		@Override
		public void onPageSelected(String location) {
			updateLastReadLocation(location);
	
			clearSearchResult();
	
			RMLog.d(TAG, "onPageSelected() called, location:" + location);
		}
	
	}
	
	/**
	 * One screen of the book, stacked as a spinner, the base page image, an optional hi-res image
	 * for page-mode PDF and an annotation overlay on top. Page coordinates reach the screen
	 * through three matrices: default zoom, current pan and zoom, and default offset.
	 */
	public class PageView extends FrameLayout {
	
		private static final String TAG = "DL Reader [ReadActivity(PageView)]";
		private RMSurface m_rmSurface;  //overall page render
		private RMSurface mHiResSurface; //super high-res view of the page
		private ProgressBar m_progressSpinner = null;
		private ImageView m_page = null;
		private ImageView mHiResView = null;
		private ImageView mAnnotationView = null;
		private Canvas mAnnotationCanvas = null;
		/**
		 * onDraw renders or loads the page only when this flag is set. Clearing it at the start of
		 * a draw means later invalidations redraw just the overlay.
		 */
		public boolean m_needsRedraw = true;
		public String m_pageLocation = null;
		public String m_last_pageLocationTag = null;

		private Matrix mCurrMatrix = new Matrix(); //the zoom/pan navigation matrix for this PageView
		private Matrix mDefaultZoomMatrix = new Matrix(); //the initial scaling matrix for the page
		private Matrix mDefaultOffsetMatrix = new Matrix(); //the initial offset matrix for the page
		
		private float mCurrZoomFactor = 1.0f; //current scale factor
		private float mCurrPanX = 0.0f; //current X offset
		private float mCurrPanY = 0.0f; //current Y offset
		
		private float mDefaultZoomFactor = 1.0f; //scale factor on first draw
		private float mDefaultOffsetX = 0.0f; //offset applied during first draw
		private float mDefaultOffsetY = 0.0f; //offset applied during first draw
		
		/**
		 * The links from the last time this page was drawn, in page coordinates. findLinkHit uses
		 * them, and they stay null until the first draw finishes.
		 */
		private RMLinkInfo[] m_Links = null;
		private RMLinkInfo m_highlightedLink = null;
		private GestureDetectorCompat mGestureDetector = null;
		private ScaleGestureDetector mScaleGestureDetector = null;
		private LongTouchDetector mLongTouchDetector = null; 
		private PVGestureListener mGestureListener = null; //shared among the gesture detectors

		PageViewEventListener mEventListener = null;
		
		/**
		 * mIsZooming and mIsPanning mark a gesture that is still running, during which the hi-res
		 * layer is hidden. mHasZoomed and mHasPanned ask the next full draw for a new hi-res
		 * render.
		 */
		private boolean mIsZooming = false;
		private boolean mIsPanning = false;
		
		private boolean mHasZoomed = false;
		private boolean mHasPanned = false;
		
		/**
		 * The highlights on this page and their text boxes, worked out once in setHighlightList so
		 * onDraw only fills the rectangles.
		 */
		private ArrayList<ReaderAnnotation> mHighlights = new ArrayList<ReaderAnnotation>();
		private ArrayList<RectF> mHighlightRects = new ArrayList<RectF>();

		PageViewType mPageType; //helps differentiate between standard PDF and reflow PDF modes
		
		/**
		 * Set from the page-annotation loader and from bookmark toggles. onDraw paints the dog-ear
		 * when it is true.
		 */
		private boolean mIsBookmarked = false;
		
		/**
		 * The key under which this page's surface is cached. It depends on the location and font
		 * size.
		 */
		public String m_pageCacheTag = null;
		private Point mDisplaySize; //size of visible portion
		private RectF mNaturalSize; //'true' size of the page
	
		/**
		 * Builds the layers, copies the global pan and zoom, works out the fit-to-screen zoom and
		 * centring offset, and clamps the pan, all before the first draw. The annotation loader is
		 * restarted so this view gets its own bookmark and highlight lists.
		 */
		public PageView(Context context) {
			super(context);
			
			if (dlreader.currentBook.inStandardPDFMode()) { 
				mPageType = PageViewType.STANDARD_PDF;
			}
			else if (dlreader.currentBook.inReflowedPDFMode()) { 
				mPageType = PageViewType.REFLOW_PDF;
			}
			else {
				mPageType = PageViewType.EPUB;
			}
			
			mIsBookmarked = false;
			getSupportLoaderManager().restartLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER, null, ReadActivity.this);
			
			// The page is fixed at the adapter's current screen start when the view is created.
			m_pageLocation = mBookAdapter.getStartOfCurrentScreen();
			m_pageCacheTag = makePageCacheTag(m_pageLocation);
			
			mGestureListener = new PVGestureListener();
			mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
			mScaleGestureDetector = new ScaleGestureDetector(context, mGestureListener);
			mLongTouchDetector = new LongTouchDetector(context, mGestureListener);
	
			mGestureDetector.setIsLongpressEnabled(true);
			
			m_progressSpinner = new ProgressBar(context);
			addView(m_progressSpinner, mSpinnerLayoutParams);
	
			m_page = new ImageView(context);
			addView(m_page, mPageLayoutParams);
			m_page.setScaleType(ImageView.ScaleType.MATRIX);
			
			// Only page-mode PDFs zoom, so only they get the hi-res layer; mHiResView stays null
			// for the other types.
			if (mPageType == PageViewType.STANDARD_PDF) {
				mHiResView = new ImageView(context);
				addView(mHiResView, mPageLayoutParams);
				mHiResView.setScaleType(ImageView.ScaleType.MATRIX);
			}
			
			// Added last so overlays draw above both page images.
			mAnnotationView = new ImageView(context);
			addView(mAnnotationView, mPageLayoutParams);
			mAnnotationView.setScaleType(ImageView.ScaleType.MATRIX);
			
			mDisplaySize = m_pageTurner.getDisplaySize(); //dimensions of the entire view
			mNaturalSize = mBookAdapter.getNaturalSize(); //the real dimensions of the page contents, not yet zoomed
			
			// copy global locations into local locations
			mCurrZoomFactor = mGlobalZoomFactor;
			mCurrPanX = mGlobalPanX;
			mCurrPanY = mGlobalPanY;
		
			mCurrZoomFactor = Math.max(ReadActivity.ZOOM_MIN, mCurrZoomFactor); //ensure we start with valid zoom center
	
			//determine ideal scaling factor so the page is scaled to fit in both width and height
			float horizontalAspectRatio = mDisplaySize.x / mNaturalSize.width();
			float verticalAspectRatio = mDisplaySize.y / mNaturalSize.height();
			
			// For example, a 1080 by 1920 display and a 600 by 800 page give ratios 1.8 and 2.4,
			// so the zoom is 1.8. The scaled page is 1080 by 1440, leaving offsets of 0 and 240.
			mDefaultZoomFactor = Math.min(horizontalAspectRatio, verticalAspectRatio);
			
			//determine ideal offset that will center the page within the display (if possible)
			mDefaultOffsetX = (mDisplaySize.x - (mNaturalSize.width() * mDefaultZoomFactor)) / 2;
			mDefaultOffsetY = (mDisplaySize.y - (mNaturalSize.height() * mDefaultZoomFactor)) / 2;
			
			//set up the default offset and zoom for the Matrix
			//the default zoom is never subject to further scaling, and acts as "1" to the rest of the scale matrix
			//the default offset translation matrix represents a "fixed" position on the screen which the page moves around
			mDefaultZoomMatrix.postScale(mDefaultZoomFactor, mDefaultZoomFactor);
			mDefaultOffsetMatrix.postTranslate(mDefaultOffsetX, mDefaultOffsetY);
			
			//adjust current pan position so page is centered in the screen/view
			PointF panDelta = mGestureListener.constrainPanning(0, 0);
			// Panning by zero distance still runs the edge rules, so a saved pan that no longer
			// fits this page is pulled back inside it. mEventListener is still null here, so no
			// edge events are sent.
			mCurrPanX -= panDelta.x;
			mCurrPanY -= panDelta.y;
			
			//set up the current scale and pan for the Matrix
			mCurrMatrix.postScale(mCurrZoomFactor, mCurrZoomFactor);
			mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);
			
			//we want to deliver a super high-res version of the screen if there is any zoom/pan
			mHasPanned = mHasZoomed = (mPageType == PageViewType.STANDARD_PDF);
			
			// Page-mode PDFs start with both flags set, so the first draw also asks for a hi-res
			// render.
			setBackgroundColor(Color.TRANSPARENT);
		}

		/**
		 * Assigns the PageView an object that listens for PageView events
		 * @param e The object to listen for events
		 */
		public void setPageViewEventListener(PageViewEventListener e) {
			mEventListener = e;
		}

		/**
		 * Retrieves the PageView's event listener
		 * @return The event listener connected to the PageView
		 */
		public PageViewEventListener getPageViewEventListener() {
			return mEventListener;
		}
		/**
		 * Disables links when scrolling across pages to prevent jumping back to
		 * the highlighted link when you press back
		 */
		public void disableHighlightedLink(){
			// Clearing the link also means the next draw does not paint its box.
			m_highlightedLink = null;
		}

		/**
		 * The last field is the font size times 10000, truncated. For example, 1.25 gives 12500,
		 * so a font change produces keys that do not match older surfaces.
		 */
		private String makePageCacheTag(String pageLocation) {
			int fontSizeTag = (int) (10000.0 * mBookAdapter.getFontSize());
			return String.format("%s~%b~%d", pageLocation, m_orientation, fontSizeTag);
		}
		
		public boolean getBookmarkState() {
			return mIsBookmarked;
		}

		public void setBookmarkState(boolean bookmarked)
		{
			mIsBookmarked = bookmarked;
		}

		/**
		 * Replaces the entire highlight list w/o any concern to blending or collision
		 * 
		 * @param highlights
		 */
		public void setHighlightList(ArrayList<ReaderAnnotation> highlights) {
			// Text boxes are computed for every highlight, including ones that only cross the
			// page. onDraw paints all of them through the annotation matrix.
			mHighlights = highlights;
			mHighlightRects = new ArrayList<RectF>();
			for (Annotation highlight : mHighlights) {
				TextRange highlightRange = new TextRange(highlight.getStartLocation(), highlight.getEndLocation());
				ArrayList<RectF> currentRects = mBookAdapter.getTextBoxes(highlightRange, false);
				mHighlightRects.addAll(currentRects);
			}

		}

		/**
		 * A copy, so callers can filter the list without changing what this view draws.
		 */
		public ArrayList<ReaderAnnotation> getHighlightList() {
			return new ArrayList<ReaderAnnotation>(mHighlights);
		}

		public void notifyZoomChanged(float zoomFactor) {
			if (mCurrZoomFactor != zoomFactor) {
				mCurrZoomFactor = zoomFactor;
			}
		}

		/**
		 * Keeps the zoom and moves the pan to the page's top-left corner for left-to-right books,
		 * or to its bottom-left corner for right-to-left books. Both flags are then set so a
		 * hi-res render follows.
		 */
		public void notifyRightPage() {
			//force PageView to update layout and reorient the page draw
			calculateDefaultOffsets();
			
			float scaledPageHeight = (mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor);
			mCurrPanX = 0.0f;
			if (mBookAdapter.isRightToLeft()) {
				mCurrPanY = (mDisplaySize.y - scaledPageHeight) - mDefaultOffsetY * 2;
			} else {
				mCurrPanY = 0.0f;
			}

			//set up the current scale and pan for the Matrix
			mCurrMatrix.setScale(mCurrZoomFactor, mCurrZoomFactor);
			mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);
			
			mHasPanned = true;
			mHasZoomed = true;
			
			invalidateWithRedraw();
		}

		/**
		 * The mirror of notifyRightPage. It moves to the bottom-right corner for left-to-right
		 * books and to the top-right corner for right-to-left books. The pan subtracts twice the
		 * offset because the offset matrix adds it back on screen.
		 */
		public void notifyLeftPage() {
			//force PageView to update layout and reorient the page draw
			calculateDefaultOffsets();
			
			float scaledPageWidth = (mNaturalSize.width() * mDefaultZoomFactor * mCurrZoomFactor);
			float scaledPageHeight = (mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor);
			mCurrPanX = (mDisplaySize.x - scaledPageWidth) - mDefaultOffsetX * 2;
			
			if (mBookAdapter.isRightToLeft()) {
				mCurrPanY = 0.0f;
			} else {
				mCurrPanY = (mDisplaySize.y - scaledPageHeight) - mDefaultOffsetY * 2;
			}

			//set up the current scale and pan for the Matrix
			mCurrMatrix.setScale(mCurrZoomFactor, mCurrZoomFactor);
			mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);
			
			mHasPanned = true;
			mHasZoomed = true;
			
			invalidateWithRedraw();
		}
		
		/**
		 * Ends any running pan or zoom, marks it as done, and forces a full redraw so the hi-res
		 * layer is rendered again.
		 */
		public void finishPanZoom() {
			if (mIsPanning) {
				mIsPanning = false;
				mHasPanned = true;
			}
			
			if (mIsZooming) {
				mIsZooming = false;
				mHasZoomed = true;
			}
			
			invalidateWithRedraw();
		}
		
		public void invalidateWithRedraw() {
			m_needsRedraw = true;
			invalidate();
		}
		
		/**
		 * Centres the visible part of the scaled page with integer arithmetic. For example, a 1080
		 * by 1440 page on a 1080 by 1920 display gives offsets 0 and 240; at 2x zoom, the page is
		 * larger than the display and both offsets become 0.
		 */
		private void calculateDefaultOffsets() {
			int scaledPageWidth = (int) (mNaturalSize.width() * mDefaultZoomFactor * mCurrZoomFactor);
			int scaledPageHeight = (int) (mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor);
			
			int bitmapWidth = Math.min(mDisplaySize.x, scaledPageWidth);
			int bitmapHeight = Math.min(mDisplaySize.y, scaledPageHeight);
			
			mDefaultOffsetX = (mDisplaySize.x - bitmapWidth) / 2;
			mDefaultOffsetY = (mDisplaySize.y - bitmapHeight) / 2;
			
			mDefaultOffsetMatrix.setTranslate(mDefaultOffsetX, mDefaultOffsetY);
		}
		
		/**
		 * Order matters: page units are scaled to fit the screen first, then the user's zoom and
		 * pan apply in screen pixels, then the centring offset shifts the result.
		 */
		private Matrix getPageMatrix() {
			Matrix m = new Matrix(mDefaultZoomMatrix);
			m.postConcat(mCurrMatrix);
			m.postConcat(mDefaultOffsetMatrix);
			return m;
		}
		
		/**
		 * Maps screen touches back into page units, for link hit tests.
		 */
		private Matrix getInversePageMatrix() {
			Matrix m = new Matrix();
			getPageMatrix().invert(m);
			return m;
		}
		
		//create the overall transform matrix for the RMSDK base page
		private Matrix getRMSDKMatrix() {
			// The engine draws in page units, so the screen-pixel pan is divided by the fit zoom.
			// For example, a pan of -360 with a fit zoom of 1.8 becomes -200.
			Matrix m = new Matrix();
			
			//add the user's zoom to the matrix
			m.setScale(mCurrZoomFactor, mCurrZoomFactor);
			
			//add the pan to the matrix (must remove the zoom/view transformation component in pan translation values)
			float transX = (mCurrPanX / mDefaultZoomFactor);
			float transY = (mCurrPanY / mDefaultZoomFactor);
			m.postTranslate(transX, transY);
			
			return m;
		}
		
		/**
		 * Used for text boxes, which are drawn without the fit zoom that getPageMatrix adds for
		 * the dog-ear and links.
		 */
		private Matrix getAnnotationMatrix() {
			Matrix m = new Matrix(mCurrMatrix);
			m.postConcat(mDefaultOffsetMatrix);
			return m;
		}
		
		/**
		 * When the page needs redrawing, it shows the cached surface or renders one in the
		 * background, and may also render a hi-res layer. It then redraws the overlay on every
		 * call. An OutOfMemoryError finishes the activity rather than crashing.
		 */
		@Override
		protected void onDraw(final Canvas canvas) {
			try {
				if (dlreader != null && dlreader.currentBook != null) {
					if (m_needsRedraw) {
						m_needsRedraw = false;

						//remove hi-res view layer while panning and zooming
						if ((mHiResView != null) && (mIsZooming || mIsPanning)) {
							mHiResView.setVisibility(View.INVISIBLE);
						}
						
						//need to make sure we calculate default page offsets before drawing page image
						calculateDefaultOffsets();
						
						// Check to see if we've already drawn this page before
						RMSurface tempSurf = getSurfaceFromMemoryCache(m_pageCacheTag);
						
						// A cached surface is shown at once. Only page-mode PDFs need the pan and
						// zoom matrix set on the image.
						if (tempSurf != null) { //found the page
							m_rmSurface = tempSurf;						
							
							if (mPageType == PageViewType.STANDARD_PDF) {
								// page is a standard PDF, set new pan/zoom parameters
								m_page.setImageMatrix(getPageMatrix());
							}
							m_page.setImageBitmap(m_rmSurface.getBitmap());
							m_progressSpinner.setVisibility(View.GONE);
						}
						else { //haven't drawn this page before
	
							// Draw the page in the background, and then update the UI
							// when drawing is complete.
	
							DLReaderApplication.submitRMSDKOperation(new Runnable() {
								
								// Runs through submitRMSDKOperation. Reflowed PDFs render at
								// display size, while page-mode PDFs and other books render at the
								// page's natural size. An existing surface on this view is reused
								// rather than allocated again.
								@Override
								public void run() {
									if (mPageType == PageViewType.REFLOW_PDF) {
										if (m_rmSurface == null) {
											Bitmap bm = Bitmap.createBitmap(mDisplaySize.x, mDisplaySize.y, Bitmap.Config.ARGB_8888);
											
	 										try {
												m_rmSurface = new RMSurface(bm, m_pageCacheTag, m_orientation);
											} catch (IOException iox) {
												Log.e(TAG,"Could not allocate RMSurface in PageView.onDraw()");
												iox.printStackTrace();
												return;
											}
										}
									} else {
										//standard or ePub page
										if (m_rmSurface == null) {
											int naturalWidth = (int) mNaturalSize.width();
											int naturalHeight = (int) mNaturalSize.height();
											
											Bitmap bm = Bitmap.createBitmap(naturalWidth, naturalHeight, Bitmap.Config.ARGB_8888);
	
											try {
												m_rmSurface = new RMSurface(bm, m_pageCacheTag, m_orientation);
	
										} catch (IOException iox) {
											Log.e(TAG,"Could not allocate RMSurface in PageView.onDraw()");
											iox.printStackTrace();
											return;
										}
										}
									}
									
									// Only jump if the pageturner issues a new location 
									if (m_pageLocation.compareTo(dlreader.currentBook.getCurrentLocation()) != 0) {
										// Jumps only when the book is elsewhere, because the page
										// turner may have already positioned it.
										dlreader.currentBook.jumpToLocation(m_pageLocation);
									}
									
									dlreader.currentBook.draw(m_rmSurface);
									
									// The links read here belong to the page that was just drawn,
									// which findLinkHit relies on.
									m_Links = dlreader.currentBook.getPageLinks();
	
									addSurfaceToMemoryCache(m_pageCacheTag, m_rmSurface);
	
								//remove progress spinner from UI and display the new page image
									runOnUiThread(new Runnable() {
										// View changes must happen on the UI thread, so the
										// finished bitmap is handed over here and the spinner is
										// removed.
										@Override
										public void run() {
											if (mPageType == PageViewType.STANDARD_PDF) { // page is a standard PDF, set new pan/zoom parameters
												m_page.setImageMatrix(getPageMatrix());
											}
											m_page.setImageBitmap(m_rmSurface.getBitmap());
	
											m_progressSpinner.setVisibility(View.GONE);
										}
									});
								}
							});
						}
						
						//deliver super high-res version of screen if we have panned/zoomed (since this is a hit to processor)
						if ((mHiResView != null) && (mHasZoomed || mHasPanned)) {
							// Both flags are cleared before the render is submitted, so redraws
							// during the render do not queue another one.
							mHasPanned = mHasZoomed = false;
							
							Runnable renderHiResPage = new Runnable() {
								@Override
								public void run() {
									// The hi-res bitmap covers only the area inside the centring
									// offsets. For example, on a 1080 by 1920 display with offsets
									// of 0 and 240, it is 1080 by 1440.
									final int bitmapWidth = (int)(mDisplaySize.x - (mDefaultOffsetX * 2));
									final int bitmapHeight = (int)(mDisplaySize.y - (mDefaultOffsetY * 2));
									
									Bitmap bm = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
									
 									try {
										// This surface is never put in the cache, so its fixed tag
										// does not clash with page keys.
										mHiResSurface = new RMSurface(bm, "<<hires>>", m_orientation);
									} catch (IOException iox) {
										Log.e(TAG,"Could not allocate high resolution RMSurface in PageView.onDraw()");
										iox.printStackTrace();
										return;
									}
 									
									// Only jump if the pageturner issues a new location 
									if (m_pageLocation.compareTo(dlreader.currentBook.getCurrentLocation()) != 0) {
										// After the jump, the engine's navigation matrix is
										// swapped for getRMSDKMatrix just for this draw, then put
										// back. This way the base-page renders keep the book's own
										// matrix.
										dlreader.currentBook.jumpToLocation(m_pageLocation);
									}
									
									//get old transform matrix
									Matrix oldMatrix = dlreader.currentBook.getNavigationMatrix();
									
									//set super hi-res transform matrix
									dlreader.currentBook.setNavigationMatrix(getRMSDKMatrix());
									
									//draw to hi res surface
									dlreader.currentBook.draw(mHiResSurface);
									
									//restore old transform matrix
									dlreader.currentBook.setNavigationMatrix(oldMatrix);
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											//NOTE: no pan translation is needed, because we use getRMSDKMatrix() to calculate
											//      the view offset and push that information into the RMSDK Matrix.
											//      The default offset matrix, however, needs to be applied since it pushes
											//      the resulting subview to the correct quadrant of the screen
											mHiResView.setImageMatrix(mDefaultOffsetMatrix);
											mHiResView.setImageBitmap(mHiResSurface.getBitmap());
		
											mHiResView.setVisibility(View.VISIBLE);
										}
									});
								}
							};
							
							// This is queued after any base-page render submitted above in the
							// same draw.
							DLReaderApplication.submitRMSDKOperation(renderHiResPage);
						}
					}
					
					//draw bookmarks, highlights, search results, etc. into their own view and apply current Matrix
					if (mAnnotationCanvas == null) {
						// The overlay bitmap is display-sized and created once per view. Every
						// draw clears it rather than allocating a new one.
						RMLog.d(TAG, "PageView.onDraw(): Creating annotation bitmap");
						
						Bitmap bm = Bitmap.createBitmap(mDisplaySize.x, mDisplaySize.y, Bitmap.Config.ARGB_8888);
						mAnnotationCanvas = new Canvas(bm);
						mAnnotationView.setImageBitmap(bm);
					}
					
					//draw through the annotation Matrix
					mAnnotationCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					// The dog-ear and link boxes are in page units, so they use the full page
					// matrix.
					mAnnotationCanvas.setMatrix(getPageMatrix());
					
					// Dividing by the fit zoom makes the dog-ear appear at its bitmap size at user
					// zoom 1. For example, a 60 pixel bitmap with fit zoom 1.8 covers about 33.3
					// page units, which the matrix turns back into 60 pixels.
					if (mIsBookmarked) {
						Bitmap dogEar = m_bookmarkBitmap;
						float dogEarLeft = mNaturalSize.width() - (dogEar.getWidth() / mDefaultZoomFactor);
						float dogEarTop = 0.0f;
						float dogEarRight = mNaturalSize.width();
						float dogEarBottom = (dogEar.getHeight() / mDefaultZoomFactor);
	
						RectF r = new RectF(dogEarLeft, dogEarTop, dogEarRight, dogEarBottom);
						mAnnotationCanvas.drawBitmap(dogEar, null, r, null);
					}
					
					// draw the highlighted link box, if there is one
					if (m_highlightedLink != null) {
						RectF[] rects = m_highlightedLink.getRects();
						
						for (int j = 0; j < rects.length; j++) {
							mAnnotationCanvas.drawRoundRect(rects[j], 3, 3, linkPaint);
						}
					}

					//draw remaining annotations onto the now-transformed canvas
					mAnnotationCanvas.setMatrix(getAnnotationMatrix());
					// The search result is drawn only while m_searchResult is set; the next page
					// selection clears it.
					if (m_searchResult != null) {
						ArrayList<RectF> rects = mBookAdapter.getTextBoxes(m_searchResult, false);
	
						for (RectF rect : rects) {
							mAnnotationCanvas.drawRoundRect(rect, 3, 3, searchResultPaint);
						}
					}
	
					for (RectF rect : mHighlightRects) {
						mAnnotationCanvas.drawRoundRect(rect, 3, 3, textHighlightPaint);
					}

					// The selection is drawn last, so it sits above search and highlight boxes.
					if (m_selectedText != null) {
						ArrayList<RectF> rects = mBookAdapter.getTextBoxes(m_selectedText, false);
	
						for (RectF rect : rects) {
							mAnnotationCanvas.drawRoundRect(rect, 3, 3, selectedTextPaint);
						}
					}	
				}
			}
			catch(OutOfMemoryError e)
			{
				// Finishing the activity ends reading instead of leaving a half-drawn page after
				// the failed bitmap allocation.
				Log.e(TAG, "PageView.onDraw()--Caught OutOfMemoryError, exiting");
				finish();
			}
		}
	
		/**
		 * Anchors the menu on the first text box of the range, mapped to screen pixels. It records
		 * the range as the anchor the menu's actions will use. An empty range shows nothing and
		 * leaves the anchor unchanged.
		 */
		protected void displayContextMenuNearText(QuickAction action, TextRange text)
		{
			ArrayList<RectF> rects = mBookAdapter.getTextBoxes(text, false);
			
			if ( (rects != null) && (!rects.isEmpty()) )
			{
				RectF rect = rects.get(0);
				getAnnotationMatrix().mapRect(rect);
				
				setLastContextMenuAnchor(text);
				action.show(m_pageTurner.getCurrentView(), rect);
			}
		}

		/**
		 * When a long touch ends on a selection, chooses the menu entries from how the selection
		 * meets existing highlights. It then shows the menu at the selection and clears the
		 * starting word, so a second completion call does nothing.
		 */
		protected void completeTextSelection()
		{
			if (getInitialSelectedText() != null) {
				TextRange selectedText = getSelectedText();
				
				ArrayList<Annotation> overlappedHighlights = new ArrayList<Annotation>();
				for (ReaderAnnotation highlight : mHighlights) {
					TextRange highlightRange = new TextRange(highlight.getStartLocation(), highlight.getEndLocation());
					if (TextRange.intersects(mBookAdapter, highlightRange , selectedText))
						overlappedHighlights.add(highlight);
				}
					
				// No overlap: only "highlight" is offered.
				if (overlappedHighlights.size() == 0) {
					addCreateHighlightActionItems(textAction);
				}
				else if (overlappedHighlights.size() == 1) {
					Annotation highlight = overlappedHighlights.get(0);
					TextRange highlightRange = new TextRange(highlight.getStartLocation(), highlight.getEndLocation());

					// A highlight equal to or covering the selection can only be deleted. A
					// highlight that is smaller or partly overlapping can also be extended by
					// creating a highlight.
					switch (TextRange.compareSets(mBookAdapter, highlightRange, selectedText)) {
					case Equivalent:
					case Superset:
						textAction.removeAllActionItems();
						textAction.addActionItem(deleteHighlightAction);
						break;
					case Subset:
					case Intersection:
						textAction.removeAllActionItems();
						textAction.addActionItem(createHighlightAction);
						textAction.addActionItem(deleteHighlightAction);
						break;
					default:
						Log.w(TAG, "Unexpected TextRange comparison result!");
						break;
					}
				}
				else { //multiple highlights
					//combine selectedText highlight with multiple highlights, delete multiple highlights
					textAction.removeAllActionItems();
					textAction.addActionItem(createHighlightAction);
					textAction.addActionItem(deleteHighlightAction);
				}
				

				// Define is added to whichever entries were chosen above, only when a dictionary
				// key exists.
				if (!TextUtils.isEmpty(dlreader.getOnlineDictionaryLookupAPIKey())) {
					textAction.addActionItem(defineTextAction);
				}

				displayContextMenuNearText(textAction, selectedText);
				setInitialSelectedText(null);
			}
		}

		/**
		 * Every event reaches all three detectors, because each detector call is the left side of
		 * its "or" and so always runs. After them, checkMotionEnded saves the pan when the finger
		 * lifts.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			boolean retval = mLongTouchDetector.onTouchEvent(ev);
			
			if (mScaleGestureDetector.onTouchEvent(ev) || retval) {
				retval = true;
			}
			
			if (mGestureDetector.onTouchEvent(ev) || retval) {
				retval = true;
			}

			mGestureListener.checkMotionEnded(ev);

			return retval;
		}

		/**
		 * Finds the word under a screen point as a text range. EPUB walks the engine's content
		 * iterators out from the hit; page-mode PDF asks the engine for a word boundary. Reflowed
		 * PDF and other types return null. Every engine location and iterator created is released
		 * before returning.
		 */
		private TextRange getSingleWord(final float x, final float y) {
			TextRange result = null;

			RMBook.RMMimeTypes bookMimeType = dlreader.currentBook.getMimeType();
			double[] wordBoundsDocument = new double[] {-1.0, -1.0, -1.0, -1.0};
			double[] wordBoundsDevice = new double[] {-1.0, -1.0, -1.0, -1.0};

			switch (bookMimeType) {
			case EPUB:
				// An empty hit, such as a tap on blank space, skips the word search and returns
				// null.
				String hitLocation = mBookAdapter.hitTest(x, y, RMHitTestFlags.NONE);

				if (!TextUtils.isEmpty(hitLocation)) {
	
					RMLocation hit = null;
					try {
						 hit = mBookAdapter.getLocationFromBookmark(hitLocation);
					}
					catch (Exception e) {
						Log.e(TAG, "Exception thrown creating RMLocation!", e);
						return null;
					}
					
					String word = null;
					String start = null;
					String end = null;
	
					int flags = RMContentIteratorFlags.NONE;
	
					// get beginning of word by iterating backward until we reach a non-alphanumeric character
					RMContentIterator backIterator = mBookAdapter.getContentIterator(hit);
	
					// Steps backward one character at a time while characters are letters or
					// digits; the loop body is empty. The loop also passes the character before
					// the word, so the iterator steps forward over it to the word's start boundary.
					while (!TextUtils.isEmpty(word = RMContentIteratorThreadAdapter.previous(backIterator, flags)) && Character.isLetterOrDigit(word.charAt(0))) { }
					if (!TextUtils.isEmpty(word))
						RMContentIteratorThreadAdapter.next(backIterator, flags);
					
					RMLocation startLoc = RMContentIteratorThreadAdapter.getCurrentLocation(backIterator);
					RMContentIterator forwardIterator = mBookAdapter.getContentIterator(hit);
	
					// get end of word by iterating forward until we reach a non-alphanumeric character
					while (!TextUtils.isEmpty(word = RMContentIteratorThreadAdapter.next(forwardIterator, flags)) && Character.isLetterOrDigit(word.charAt(0))) { }
					// Like the backward walk, the forward walk passes the first character after
					// the word, so it steps back to the word's end boundary.
					if (!TextUtils.isEmpty(word))
						RMContentIteratorThreadAdapter.previous(forwardIterator, flags);
					
					RMLocation endLoc = RMContentIteratorThreadAdapter.getCurrentLocation(forwardIterator);
	
					// The start must come strictly before the end. A hit on a single non-word
					// character leaves both iterators at the same place and gives no word.
					if (RMLocationThreadAdapter.compareTo(startLoc, endLoc) < 0) { // does the word make sense?
						start = RMLocationThreadAdapter.getBookmark(startLoc);
						end = RMLocationThreadAdapter.getBookmark(endLoc);
						result = new TextRange(start, end);
					}
	
					if (hit != null)
						RMLocationThreadAdapter.release(hit);
	
					if (startLoc != null)
						RMLocationThreadAdapter.release(startLoc);
	
					if (endLoc != null)
						RMLocationThreadAdapter.release(endLoc);
	
					if (backIterator != null)
						RMContentIteratorThreadAdapter.release(backIterator);
	
					if (forwardIterator != null)
						RMContentIteratorThreadAdapter.release(forwardIterator);
				}
				break;
				
			case PDF:
				if (mPageType != PageViewType.REFLOW_PDF) {
					// The touch is moved into the unscaled area by removing the centring offset,
					// and the engine is given the current pan and zoom for the lookup.
					float pageX = x - mDefaultOffsetX;
					float pageY = y - mDefaultOffsetY;
					
					Matrix oldMatrix = mBookAdapter.getNavigationMatrix();
					mBookAdapter.setNavigationMatrix(getRMSDKMatrix());

					// The engine fills three handles: the hit, the word start and the word end.
					// Any zero handle means no word was found.
					long[] locations = new long[]{0,0,0};
					mBookAdapter.getWordBoundary(pageX , pageY, RMHitTestFlags.SELECT, locations,wordBoundsDevice, wordBoundsDocument, (int)mBookAdapter.getCurrentPageNumber(), true);
					mBookAdapter.setNavigationMatrix(oldMatrix);
				
					boolean isOutputValid = true;
					for (long location : locations) {
						if (location == 0) {
							isOutputValid = false;
							break;
						}
					}
				
					if (isOutputValid) {
						RMLocation hit = null;
						RMLocation start = null;
						RMLocation end = null;
						String startLocation = null;
						String endLocation = null;
						
						try {
							hit = new RMLocation(locations[0]);
							start = new RMLocation(locations[1]);
							end = new RMLocation(locations[2]);
							
							startLocation = RMLocationThreadAdapter.getBookmark(start);
							endLocation = RMLocationThreadAdapter.getBookmark(end);
						}
						catch (Exception e) {
							Log.e(TAG, "Error creating RMLocation", e);
							
						}
						finally {
							if (hit != null) {
								RMLocationThreadAdapter.release(hit);
							}
							if (start != null) {
								RMLocationThreadAdapter.release(start);
							}
							if (end != null) {
								RMLocationThreadAdapter.release(end);
							}
						
						}
						
						// A failure while reading the bookmarks leaves them null, so no range is
						// built.
						if (!TextUtils.isEmpty(startLocation) && !TextUtils.isEmpty(endLocation) ) { 
							result = new TextRange(startLocation, endLocation);
						}
					}
				}
				break;

			default: //do nothing. getSingleWord() only makes sense for EPUB and PDF. 
				break;
			}

			if (result != null) {
				String text = mBookAdapter.getTextAtLocation(result.getStartLocation(), result.getEndLocation());
				RMLog.d(TAG, "Text to highlight: [" + text + "]");
			}

			return result;
		}
	
		/**
		 * Replaces every entry with "highlight" alone, for a fresh selection.
		 */
		private void addCreateHighlightActionItems(QuickAction quickAction) {
			quickAction.removeAllActionItems();
			quickAction.addActionItem(createHighlightAction);
		}

		/**
		 * Delete and note are the entries for tapping an existing highlight.
		 */
		private void addModifyHighlightActionItems(QuickAction quickAction) {
			quickAction.removeAllActionItems();
			quickAction.addActionItem(deleteHighlightAction);
			quickAction.addActionItem(editHighlightAction);
		}

		/**
		 * One listener shared by the tap, scale and long-touch detectors. Its state from onDown,
		 * such as which link or bookmark box was hit, is carried through the scrolls and taps that
		 * follow.
		 */
		public class PVGestureListener extends GestureDetector.SimpleOnGestureListener
				implements ScaleGestureDetector.OnScaleGestureListener, LongTouchDetector.OnLongTouchListener {
			
			/**
			 * mBoxNum is the index of the rect inside m_highlightedLink that the finger went down
			 * in, or -1 when there is none.
			 */
			boolean mInLinkBox = false;
			boolean mInBookmarkBox = false;
			int mBoxNum = -1;
			
			//temporary storage variables for current event scale focus
			private float mScaleFocusX = 0.0f;
			private float mScaleFocusY = 0.0f;
			
			/**
			 * Hit tests happen on touch down, so the link box is painted right away. Returning
			 * true lets the detector go on to deliver scrolls and taps.
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				float tapX = e.getX();
				float tapY = e.getY();
	
				mInLinkBox = findLinkHit(tapX, tapY);
				mInBookmarkBox = bookmarkHitTest(tapX, tapY);
				RMLog.d(TAG, "onDown(): x, y: " + tapX + ", " + tapY);
	
				return true;
			}
			
			/**
			 * Scrolling while zooming is ignored. Otherwise, the link or bookmark hit is checked
			 * again and the pan moves by the clamped distance. The result is true only while the
			 * finger stays in a link or bookmark box.
			 */
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!mIsZooming) { //allow panning if we're not zooming
					mIsPanning = true;
					float tapX = e2.getX();
					float tapY = e2.getY();
	
					if (mInLinkBox) {
						mInLinkBox = verifyLinkHit(tapX, tapY);
					} else if (mInBookmarkBox) {
						mInBookmarkBox = bookmarkHitTest(tapX, tapY);
					}
	
					//keep the page edges within the screen
					PointF distance = constrainPanning(distanceX, distanceY);
					
					//update pan location
					mCurrMatrix.postTranslate(-distance.x, -distance.y);
					// The pan fields and the matrix move together; they must stay in step because
					// onDraw and onScale read both.
					mCurrPanX += -distance.x;
					mCurrPanY += -distance.y;
					m_needsRedraw = true;
					
					ViewCompat.postInvalidateOnAnimation(m_page);
					
					return mInLinkBox || mInBookmarkBox;
				}
				
				return false;
			}
	
			/**
			 * Handles, in order: tapping the selection or away from it, tapping a highlight,
			 * following a link, and toggling the bookmark. Only a tap no handler took goes to the
			 * event listener and then shows or hides the drawer depending on whether the turner is
			 * navigating.
			 */
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				boolean retval = false;
				float tapX = e.getX();
				float tapY = e.getY();

				// A selection is always handled here. A tap on it reopens the create menu, and a
				// tap elsewhere drops it.
				if (m_selectedText != null) { //textAction may be on screen, but may not be at the selected text
					ArrayList<RectF> rects = mBookAdapter.getTextBoxes(m_selectedText, false);
					
					//if a selected text box isTAPPED, we should display the QuickAction view
					//if a selected text box is NOT TAPPED, dismiss the current QuickAction view (important!)
					boolean selectedTextWasTapped = false;
					for (RectF rect : rects) {
						if (rect.contains(tapX, tapY) ) {
							selectedTextWasTapped = true;
							break;
						}
					}

					if (selectedTextWasTapped) { //display the action menu
						addCreateHighlightActionItems(textAction);
						displayContextMenuNearText(textAction, m_selectedText);
					} else { //dismiss our selection
						setSelectedText(null);
					}
					retval = true; //we've handled the tap in this case! our work's done.
				} 
				
				//Support for displaying highlight edit menu
				if ((mPageType == PageViewType.EPUB) || (mPageType == PageViewType.STANDARD_PDF)) {
					// Text boxes are mapped to screen pixels before the hit test, and the first
					// highlight hit wins.
					TextRange tappedHighlight = null;
					for (ReaderAnnotation highlight : mHighlights) {
						TextRange highlightRange = new TextRange(highlight.getStartLocation(), highlight.getEndLocation());
						ArrayList<RectF> rects = mBookAdapter.getTextBoxes(highlightRange, false);
						for (RectF rect : rects) {
							getAnnotationMatrix().mapRect(rect);
							if (rect.contains(tapX, tapY)) {
								tappedHighlight = highlightRange;
								break;
							}
						}
	
						if (tappedHighlight != null) {
							break;
						}
					}
						
					if (tappedHighlight != null) {
						addModifyHighlightActionItems(textAction);
						
						displayContextMenuNearText(textAction, tappedHighlight);
						retval = true;
					}
				}
	
				if (mInLinkBox) { //we're in a link
					if (verifyLinkHit(tapX, tapY)) {
						m_pageTurner.dismissNavigationBar();
						
						String location = m_highlightedLink.getData();
						// Type 1 opens a location in the book and type 2 opens an outside URI. A
						// missing browser shows an error holding the URI.
						if (m_highlightedLink.getType() == 1) { //internal link
							m_pageTurner.setCurrentPage(location);
						} else if (m_highlightedLink.getType() == 2) { //web link
	
							// send user out to browser to app that supports the URI
							try {
								getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
							} catch (ActivityNotFoundException e1) {
								showErrorBox(getString(R.string.bad_web_URI) + " " + location);
							}
						}
						m_highlightedLink = null;
						invalidate();
	
						retval = true;
					}
					mInLinkBox = false;
					mBoxNum = -1;
	
				} else if (mInBookmarkBox) { // we're touching the bookmark icon
					if (bookmarkHitTest(tapX, tapY)) {
						m_pageTurner.dismissNavigationBar();
						toggleBookmark();
						invalidate();
						retval = true;
					}
					mInBookmarkBox = false;
				}
	
				// Because retval decides whether the drawer toggles, a tap that selected text or
				// followed a link does not also open the menu bar.
				if (!retval) { //ONLY show content if not already handled
					
					retval = mEventListener.onUnhandledSingleTap(e);
					
					if (m_pageTurner.isNavigating()) { 
						showDrawer();
					} else {           
						hideDrawer();
					}
				}
				
				return retval;
			}
			
			/**
			 * Passes long presses on to LongTouchDetector, which turns them into start, drag and
			 * end callbacks.
			 */
			@Override
			public void onLongPress(MotionEvent e) {
				mLongTouchDetector.onLongPressTriggered(e);
			}

			/**
			 * Zoom starts only for page-mode PDFs. Returning false for other types makes the scale
			 * detector drop the gesture.
			 */
			@Override
			public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
				boolean retval = false;
				
				//we'll use the scale focus as the scaling center
				if (mPageType == PageViewType.STANDARD_PDF) { //for now, limit zooming to Standard PDF mode
					mScaleFocusX = scaleGestureDetector.getFocusX();
					mScaleFocusY = scaleGestureDetector.getFocusY();
					
					mIsZooming = true;
					
					retval = true;
				}
				
				return retval;
			}

			/**
			 * Scales around the pinch focus, then pulls any page edge that came inside the screen
			 * back to 0 on that axis. The screen is redrawn at once, without waiting for hi-res.
			 */
			@Override
			public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
				float scaleFactor = scaleGestureDetector.getScaleFactor();

				//adjust our new scale factor to fit within our zoom boundaries
				scaleFactor = constrainScaling(scaleFactor);

				//apply the scaling to the zoom matrix
				mCurrMatrix.postScale(scaleFactor, scaleFactor, mScaleFocusX, mScaleFocusY);
				
				//apply the scaleFactor to the current zoom and pan
				mCurrZoomFactor *= scaleFactor;
				// The focus point stays fixed on screen. For example, pan 0, focus 500 and factor
				// 1.2 give (0 - 500) * 1.2 + 500, which is -100.
				mCurrPanX = ((mCurrPanX - mScaleFocusX) * scaleFactor) + mScaleFocusX;
				mCurrPanY = ((mCurrPanY - mScaleFocusY) * scaleFactor) + mScaleFocusY;

				//dynamically resize the current X and Y offets based on the new scaleFactor
				float pageWidth = (mNaturalSize.width() * mCurrZoomFactor * mDefaultZoomFactor);
				float pageHeight = (mNaturalSize.height() * mCurrZoomFactor * mDefaultZoomFactor);
				
				//if a page edge moved into the screen, reset the pan in that direction
				if (mCurrPanX > 0) { //left edge is coming from the left side of screen
					// Each edge rule moves the matrix by the same amount it resets in the field,
					// so both stay equal.
					mCurrMatrix.postTranslate(-mCurrPanX, 0);
					mCurrPanX = 0;

				}

				if ((mCurrPanX + pageWidth) < mDisplaySize.x) { //right edge is coming from the right side of screen
					mCurrMatrix.postTranslate(-mCurrPanX, 0);
					mCurrPanX = 0;
				}

				if (mCurrPanY > 0) { //top edge is coming from the top of the screen
					mCurrMatrix.postTranslate(0, -mCurrPanY);
					mCurrPanY = 0;

				}

				if ((mCurrPanY + pageHeight) < mDisplaySize.y) { //bottom edge is coming from the bottom of the screen
					mCurrMatrix.postTranslate(0, -mCurrPanY);
					mCurrPanY = 0;
				}
				
	
				m_needsRedraw = true;
				ViewCompat.postInvalidateOnAnimation(m_page);
				
				return true;
			}

			/**
			 * Saves the finished zoom as the global zoom and in the book row, so page turns and
			 * reopening keep it. Page-mode PDFs are then marked for a new hi-res render.
			 */
			@Override
			public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
				//specifically trigger a scale change
				mEventListener.onScaleChanged(mCurrZoomFactor);
				
				//updates the global zoomFactor so that page turns will keep the current zoom level
				mGlobalZoomFactor = mCurrZoomFactor; 
				updateLastPanZoomPosition();
				
				mIsZooming = false;
				mHasZoomed = (mPageType == PageViewType.STANDARD_PDF);
			}
			
			/**
			 * Reflowed PDFs cannot select text. Elsewhere, the word under the finger becomes the
			 * start of the selection, and page turning is paused so dragging selects instead of
			 * turning.
			 */
			@Override
			public boolean onLongTouchStarted(MotionEvent e) {
				boolean result = false;
	
				if (mPageType != PageViewType.REFLOW_PDF) {
					float x = e.getX();
					float y = e.getY();
					TextRange word = getSingleWord(x, y);
	
					if (word != null) {
						result = true;
						setInitialSelectedText(word);
						ViewCompat.postInvalidateOnAnimation(PageView.this);
						m_pageTurner.disablePageTurning();
					}
				}
			
				return result;
			}
	
			/**
			 * Ends a long touch without a drag. Page turning is turned back on whether or not a
			 * word was selected.
			 */
			@Override
			public boolean onLongTouchCompleted(MotionEvent e) {
				boolean result = false;
	
				if (getInitialSelectedText() != null) {
					completeTextSelection();
					result = true;
				}
	
				m_pageTurner.enablePageTurning();
				return result;
			}
	
			/**
			 * Stretches the selection from the starting word to the word under the finger.
			 * Dragging back to the start restores just that word. A word that overlaps the
			 * starting word on neither side leaves the selection unchanged.
			 */
			@Override
			public boolean onLongDragMoved(MotionEvent e) {
				boolean result = false;
	
				TextRange initWord = getInitialSelectedText();
	
				if (initWord != null) {
					result = true;
					
					float x = e.getX();
					float y = e.getY();
					TextRange word = getSingleWord(x, y);
					
					if (word != null) {
						
						String initStart = initWord.getStartLocation();
						String initEnd = initWord.getEndLocation();
						String textStart = word.getStartLocation();
						String textEnd = word.getEndLocation();
	
						// the longtouch was dragged back to its start; reselect the word
						if (textStart.equals(initStart) && textEnd.equals(initEnd)) {
							setSelectedText(initWord);
						} else { // extend the current selection if the initial selection word is inside the new one
							if (mBookAdapter.compareLocations(textStart, initStart) < 0) { //dragging back
								setSelectedText(new TextRange(textStart, initEnd));
							} else if (mBookAdapter.compareLocations(initEnd, textEnd) < 0) { //dragging forward
								setSelectedText(new TextRange(initStart, textEnd));
							}
						}
						ViewCompat.postInvalidateOnAnimation(PageView.this);
					}
				}
	
				return result;
			}
	
			@Override
			public boolean onLongDragCompleted(MotionEvent e) {
				boolean result = false;
	
				if (getInitialSelectedText() != null) {
					completeTextSelection();
					result = true;
				}
	
				m_pageTurner.enablePageTurning();
				return result;
			}
			
			/**
			 * On finger lift, the pan is reported, copied to the global pan and saved. The pan is
			 * saved even when nothing moved.
			 */
			public void checkMotionEnded(MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					mEventListener.onPanChanged(mCurrPanX, mCurrPanY);
					
					mGlobalPanX = mCurrPanX;
					mGlobalPanY = mCurrPanY;
					
					if (mIsPanning) {
						mIsPanning = false;
						mHasPanned = (mPageType == PageViewType.STANDARD_PDF);
					}
					
					updateLastPanZoomPosition();
				}
			}
			
			/**
			 * Returns the factor that keeps the total zoom inside the bounds. For example, zoom 4
			 * with factor 1.5 would reach 6, so 1.25 is returned; zoom 1.2 with factor 0.5 would
			 * reach 0.6, so about 0.833 is returned.
			 */
			private float constrainScaling(float scaleFactor) {
				float result = mCurrZoomFactor * scaleFactor;
				
				if (result <= ZOOM_MIN) {
					result = ZOOM_MIN / mCurrZoomFactor;
				} else if (result >= ZOOM_MAX) {
					result = ZOOM_MAX / mCurrZoomFactor;
				} else {
					result = scaleFactor;
				}
				
				return result;
			}
	
			/**
			 * Returns the scroll distance to apply so the page edges stay outside the screen, and
			 * reports which edges are visible. A page narrower than the screen returns the current
			 * pan, which brings the pan back to 0. For example, with a page width of 1500 on a
			 * 1080 display, the pan can go no further than -420.
			 */
			protected PointF constrainPanning(float distanceX, float distanceY) {
				float pageWidth = (mNaturalSize.width() * mCurrZoomFactor * mDefaultZoomFactor);
				float pageHeight = (mNaturalSize.height() * mCurrZoomFactor * mDefaultZoomFactor);
				
				float newPanX = mCurrPanX - distanceX;
				float newPanY = mCurrPanY - distanceY;
				
				//limit the pan distance so that the page edges stay within the screen
				if (pageWidth <= mDisplaySize.x) { //page isn't as wide as the screen, can't pan horizontally
					distanceX = mCurrPanX;
					
					if (mEventListener != null) {
						mEventListener.onPageLeftEdgeVisible(true);
						mEventListener.onPageRightEdgeVisible(true);
					}
				} 
				else if (newPanX > 0) { //left edge would move into the screen
					distanceX = mCurrPanX;
					if (mEventListener != null) {
						mEventListener.onPageLeftEdgeVisible(true);
						mEventListener.onPageRightEdgeVisible(false);
					}
				} else if (newPanX < mDisplaySize.x - pageWidth) { //right edge would move into the screen
					distanceX = mCurrPanX - (mDisplaySize.x - pageWidth);
					if (mEventListener != null) {
						mEventListener.onPageLeftEdgeVisible(false);
						mEventListener.onPageRightEdgeVisible(true);
					}
				} else {
					if (mEventListener != null) {
						mEventListener.onPageLeftEdgeVisible(false);
						mEventListener.onPageRightEdgeVisible(false);
					}
				}
				
				if (pageHeight <= mDisplaySize.y) { //page isn't as high as the screen, can't pan vertically
					distanceY = mCurrPanY;
					
					if (mEventListener != null) {
						mEventListener.onPageTopEdgeVisible(true);
						mEventListener.onPageBottomEdgeVisible(true);
					}
				} 
				else if (newPanY > 0) { //top edge would move into the screen
					distanceY = mCurrPanY;
					if (mEventListener != null) {
						mEventListener.onPageTopEdgeVisible(true);
						mEventListener.onPageBottomEdgeVisible(false);
					}
				} else if (newPanY < mDisplaySize.y - pageHeight) { //bottom edge would move into the screen
					distanceY = mCurrPanY - (mDisplaySize.y - pageHeight);
					if (mEventListener != null) {
						mEventListener.onPageTopEdgeVisible(false);
						mEventListener.onPageBottomEdgeVisible(true);
					}
				} else {
					if (mEventListener != null) {
						mEventListener.onPageTopEdgeVisible(false);
						mEventListener.onPageBottomEdgeVisible(false);
					}
				}
				
				return new PointF(distanceX, distanceY);
			}
			
			/**
			 * Finds the first link rect containing the point, after mapping the point into page
			 * units. It sets it as the highlighted link and redraws, so the box appears under the
			 * finger.
			 */
			private boolean findLinkHit(float x, float y) {
				//map the screen point into page coordinates through the inverse page Matrix
				mBoxNum = -1;
				
				float[] point = new float[]{x, y};
				
				Matrix invert = getInversePageMatrix();
				invert.mapPoints(point);
				
				x = point[0];
				y = point[1];

				for (int i = 0; m_Links != null && i < m_Links.length; i++) {
					RMLinkInfo link = m_Links[i];
					RectF[] rects = link.getRects();

					for (int j = 0; rects != null && j < rects.length; j++) {
						if (rects[j].contains(x, y)) {
							mBoxNum = j;
							m_highlightedLink = link;
							invalidate();
							return true;
						}
					}
				}

				return false;
			}

			/**
			 * Checks that the finger is still in the rect from onDown. Leaving it clears the link
			 * and redraws, so a drag cancels the link.
			 */
			private boolean verifyLinkHit(float x, float y) {
				float[] point = new float[]{x, y};
				
				Matrix invert = getInversePageMatrix();
				invert.mapPoints(point);
				
				x = point[0];
				y = point[1];

				if (mInLinkBox && mBoxNum >= 0) { // this is what we arrived with
													// and verify
					RMLinkInfo link = m_highlightedLink;
					RectF[] rects = link.getRects();

					if (rects[mBoxNum].contains(x, y)) {
						return true;
					} else { // we've moved out of our previous box
						mBoxNum = -1;
						m_highlightedLink = null;
						invalidate();
					}
				}

				return false;
			}

			/**
			 * The box sits at the top-right corner of the centred page area and does not follow
			 * pan or zoom.
			 */
			private boolean bookmarkHitTest(float x, float y) {
				Point bookmarkBoxSize = m_bookmarkHitBoxSize;
				
				float left = mDisplaySize.x - mDefaultOffsetX - bookmarkBoxSize.x;
				float right = mDisplaySize.x - mDefaultOffsetX;
				float top = mDefaultOffsetY;
				float bottom = mDefaultOffsetY + bookmarkBoxSize.y;

				RectF bookmarkBox = new RectF(left, top, right, bottom);
				return bookmarkBox.contains((int)x, (int)y);				
			}
		}
	}
	
	/**
	 * Opens the note editor for the highlight. When online with a cloud URL, it first fetches the
	 * latest copy of the annotation and shows the dialog in waiting mode. Success and failure both
	 * broadcast ACTION_ANNOTATIONS_SYNC, which the receiver uses to end waiting mode.
	 */
	private void showEditHighlightDialog(int bookmarkID, final String cloudURLPath) {
		FragmentManager fm = getSupportFragmentManager();
		EditBookmarkDialog editNoteDialog = EditBookmarkDialog.newInstance(bookmarkID, "highlight");
		
		editNoteDialog.show(fm, "fragment_editbookmark");

		if (dlreader.isOnline() && !TextUtils.isEmpty(cloudURLPath)) {
			editNoteDialog.setWaitingModeEnabled(true);

	        // The code below fires a request for the specific annotation
	        // so that notes are the most current when the user edits them. 

		        final CloudAdapter errorListener = new CloudAdapter() {

					@Override
					public void receiveError(CloudError error, Intent request) {
						//signal complete 
				        Intent broadcast = new Intent(ReadActivity.ACTION_ANNOTATIONS_SYNC);
				        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
					}
					
		        };
		        
		        final CloudAdapter successListener = new CloudAdapter() {
		        	
			        @Override
			        public void receiveAnnotation(String url, Annotation annotation) {
			        	
	        	        //signal complete 
	        	        Intent broadcast = new Intent(ReadActivity.ACTION_ANNOTATIONS_SYNC);
	        	        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
			        	
			        }
		        };
		        
		        // get the latest update for this annotation's notes
		        DownloadAnnotationOperation operation = new DownloadAnnotationOperation(cloudURLPath, mCloudUUID);
		        dlreader.submitCloudOperation(operation, mCloudUserID, 1, successListener, errorListener);
		}
	}

    /**
     * Sends local cloud broadcasts to the right action. Finished or failed location fetches start
     * the location loader, finished annotation fetches redraw the pages, and a sync signal ends
     * the note editor's waiting mode.
     */
    private class CloudServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            EditBookmarkDialog dialog;
            
            if ("com.peldevo.cloud.ActionGetReadingLocationsFinished".equals(action) || 
                    ACTION_INIT_LOCATION_LOADER.equals(action)) {
                //Kick off location loader
                getSupportLoaderManager().initLoader(LOCATION_CURSOR_LOADER, null,
                		ReadActivity.this);
                
            } else if (("com.peldevo.cloud.ActionGetAnnotationsFinished".equals(action))
            		  || ("com.peldevo.cloud.ActionGetSingleAnnotationFinished".equals(action))) {

            	
            	m_pageTurner.refreshViews();
                
            } else if (ACTION_ANNOTATIONS_SYNC.equals(action)) {
                
                // Remove the progress bar from the dialog
                dialog = (EditBookmarkDialog) getSupportFragmentManager()
                        .findFragmentByTag("fragment_editbookmark");

                if (dialog != null)
                    dialog.setWaitingModeEnabled(false);
            }
            
        }
    }

	/**
	 * The mode that the book was in when each PageView was created. It decides the surface size,
	 * the zoom support and how words are found.
	 */
	private enum PageViewType {
		EPUB,
		STANDARD_PDF,
		REFLOW_PDF
	}
	
	/**
	 * Offers the remote reading location and moves the baseline to it, so the same location is not
	 * offered again. Showing is posted to the main looper, and any dialog already open under the
	 * tag is dismissed first.
	 */
	private void showReadingLocationFragment(ReadingLocation location) {
		final ReadingLocationFragment dialog = ReadingLocationFragment
				.newInstance(location, mBookAdapter.getCurrentPageNumber());
	
		Runnable showFragment = new Runnable() {
			@Override
			public void run() {
				DialogFragment f = (DialogFragment) getSupportFragmentManager()
						.findFragmentByTag(FRAGMENT_READING_LOCATION);
	
				if (f != null)
					f.dismiss();
	
				dialog.show(getSupportFragmentManager(),
						FRAGMENT_READING_LOCATION);
	
			}
		};
		
		m_lastReadLocationAtResume = location.getBookmark();
		m_lastReadDateAtResume = location.getLastReadTime();
	
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(showFragment);
	
	}
	
	/**
	 * Saves the edited highlight, then uploads every annotation in its range when a cloud URL is
	 * known.
	 */
	@Override
	public void onFinishedEditBookmarkDialog(
			String bookID,
			String bookmarkType, String highlightContent, String noteContent,
			String startLocation, String endLocation, VectorClock vclock) {

		dlreader.updateBookmarkRecord(bookID, bookmarkType,
				highlightContent, noteContent, startLocation, endLocation, vclock);

		if (!TextUtils.isEmpty(mCloudAnnotationsURL)) {
			List<ReaderAnnotation> toUpload = dlreader.getAnnotationsToUpload(startLocation, endLocation, bookID, false, null);
			for (Annotation a : toUpload) {
				dlreader.uploadAnnotationToCloud(a, mCloudUserID, mCloudAnnotationsURL);
			}
		}
	}
	
	/**
	 * EditBookmarkDialog uses this id for its own loader, kept apart from the ids used here.
	 */
	@Override
	public int getEditBookmarkDialogLoaderID() {
		return EDIT_BOOKMARK_VIEW_CURSOR_LOADER;
	}
	
	/**
	 * Fills in the toolbar each time it opens: bookmark icon state, book title, contents, search,
	 * font and reflow buttons. Font applies only to non-PDF books and reflow only to PDFs that
	 * allow it. Then the drawer and system bars are shown.
	 */
	private void showDrawer() {
		if (m_pageTurner.getCurrentView().getBookmarkState())
		{
			addBookMark.setImageResource(R.drawable.ic_bookmark_black_48dp);
		}
		
		else
		{
			addBookMark.setImageResource(R.drawable.ic_bookmark_border_black_24dp);			
		}
		
		TextView titlebar = (TextView) findViewById(R.id.navigationbar_title);
		titlebar.setText(dlreader.currentBook.getTitle());
	
		ImageView tableContents = (ImageView) findViewById(R.id.table_of_contents_image);
		tableContents.setVisibility(ImageView.VISIBLE);
		tableContents.setColorFilter(getResources().getColor(R.color.app_text_color));
		tableContents.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ReadActivity.this, BookmarkListActivity.class);
				i.putExtra(URI, m_bookURI);
				i.putExtra(CLOUD_USER_ID, mCloudUserID);
				i.putExtra(CLOUD_ANNOTATIONS_URL, mCloudAnnotationsURL);
				i.putExtra(CURRENT_BOOK_ID, mBookID.toString());
				ReadActivity.this.startActivityForResult(i, GET_RESULT);
	
			}
		});
	
		ImageView search = (ImageView) findViewById(R.id.search_image);
		search.setVisibility(ImageView.VISIBLE);
		search.setColorFilter(getResources().getColor(R.color.app_text_color));
		search.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
	
		ImageView changeFont = (ImageView) findViewById(R.id.change_font_image);
		changeFont.setVisibility(ImageView.VISIBLE);
		changeFont.setColorFilter(getResources().getColor(R.color.app_text_color));
		changeFont.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				showSelectFontSizeDialog();
			}
	
		});
	
		// Reread on each opening, because the reflow toggle and setDBReflowField change the stored
		// value.
		reflow = viewerPreferences.getInt(REFLOW_PREF, -1);
		ImageView reflowImage = (ImageView) findViewById(R.id.reflow_image);
		reflowImage.setColorFilter(getResources().getColor(R.color.app_text_color));
		reflowImage.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				// Switching modes saves the choice, changes the paging mode, saves pan and zoom,
				// and clears the cache, so pages drawn in the old mode are not reused.
				if (reflow == REFLOW_OFF) {
					reflow = REFLOW_ON;
					setDBReflowField(true);
					m_pageTurner.changePagingMode(RMBook.PagingMode.FLOW_PAGES);
				} else {
					reflow = REFLOW_OFF;
					setDBReflowField(false);
					m_pageTurner.changePagingMode(RMBook.PagingMode.HARD_PAGES);
				}
				updateLastPanZoomPosition();
	
				clearCacheAndResetPageTurner();
			}
	
		});
	
		if (dlreader.currentBook.getMimeType().equals(RMBook.RMMimeTypes.PDF)) {
			findViewById(R.id.change_font_image).setVisibility(View.GONE);
			if (!dlreader.isReflowAllowed()) {
				findViewById(R.id.reflow_image).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.reflow_image).setVisibility(View.GONE);
		}
	
		((View) findViewById(R.id.library_titlebar).getParent()).setVisibility(View.VISIBLE);
		drawer.showDrawer();
		showSystemUI();
	}
	
	/**
	 * Hides the titlebar container, closes the drawer and hides the system bars.
	 */
	private void hideDrawer() {
		((View) findViewById(R.id.library_titlebar).getParent()).setVisibility(View.GONE);
		drawer.hideDrawer();
		hideSystemUI();
	}

	/**
	 * Without hardware menu and back keys, both the navigation bar and the status bar are hidden.
	 * Otherwise only the status bar is hidden. The layout flags keep the page from resizing when
	 * the bars come and go.
	 */
	private void hideSystemUI() {
		// This snippet hides the system bars.
		boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		int uiOptions;
		if (!hasMenuKey && !hasBackKey) {
			// this is probably a phone which has no front keys.
			uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
		} else {
			uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		getWindow().getDecorView().setSystemUiVisibility(
				uiOptions);
	}

	/**
	 * Keeps the layout flags, so the page does not jump when the bars appear over it.
	 */
	private void showSystemUI() {
		// Shows the system bars by removing all the flags
		// except for the ones that make the content appear under the system
		// bars.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
	}

	private void showSelectFontSizeDialog() {
		FragmentManager fm = getSupportFragmentManager();
		SelectFontSizeDialog selectFontSizeDialog = new SelectFontSizeDialog();
		selectFontSizeDialog.show(fm, "fragment_selectfontsize");
	}

	/**
	 * The size index is looked up in the same text_sizes array that prepareBookForDrawing reads,
	 * and saved for the next open. Clearing the cache forces pages to be rendered at the new size.
	 */
	@Override
	public void onFontSizeSelected(int sizeIndex) {
		float fontSize = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[sizeIndex]);
		m_pageTurner.changeFontSize(fontSize);
	
		viewerPreferencesEditor.putInt(FONT_SIZE_PREF, sizeIndex);
		viewerPreferencesEditor.commit();
	
		clearCacheAndResetPageTurner();
	}

	/**
	 * The theme is not part of the cache key, so the cache must be cleared or pages would come
	 * back in the old theme.
	 */
	@Override
	public void onThemeSelected(String themeName) {
		m_pageTurner.changeTheme(themeName);
		viewerPreferencesEditor.putString(THEME_PREF, themeName);
		viewerPreferencesEditor.commit();

		clearCacheAndResetPageTurner();
	}

}
