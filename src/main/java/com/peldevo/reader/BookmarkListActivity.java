/*
 * Shows the current book's table of contents and its bookmark list in a view switcher, and returns
 * a chosen reading location to the caller through the activity result. The contents tree is
 * fetched on the SDK operation executor, and onCreate blocks until that fetch ends. Bookmark edits
 * go through EditBookmarkDialog, and when a cloud annotations URL came with the intent, the
 * affected annotations are uploaded. Cloud download callbacks send a local broadcast, and a
 * receiver registered between onResume and onPause uses it to take the open edit dialog out of
 * waiting mode.
 */
package com.peldevo.reader;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.peldevo.cloud.Annotation;
import com.peldevo.cloud.CloudAdapter;
import com.peldevo.cloud.CloudError;
import com.peldevo.cloud.DownloadAnnotationOperation;
import com.peldevo.cloud.VectorClock;
import com.peldevo.reader.jni.RMLog;
import com.peldevo.reader.jni.RMTocItem;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeViewList;

public class BookmarkListActivity extends FragmentActivity implements
		EditBookmarkDialog.EditBookmarkDialogListener {

	/**
	 * Action of the local broadcast sent when a cloud annotation download ends, on success or on
	 * error; MyReceiver filters on it.
	 */
	private static String ACTION_ANNOTATIONS_SYNC = "com.peldevo.reader.SyncAnnotations";
	/**
	 * Keys of the intent extras read in onCreate; any of them may be absent, leaving its field
	 * null.
	 */
	private static final String CLOUD_USER_ID = "cloudUserID";
	private static final String CLOUD_ANNOTATIONS_URL= "cloudAnnotationsURL";
	private static final String CURRENT_BOOK_ID = "currentBookID";
	private static final String TAG = "DL Reader [BookmarkListActivity]";
	private static final String URI = "uri";
	public static final int BOOKMARK_LIST_VIEW_CURSOR_LOADER = 0;

	/**
	 * Loader id handed to the edit dialog through getEditBookmarkDialogLoaderID, kept apart from
	 * BOOKMARK_LIST_VIEW_CURSOR_LOADER.
	 */
	private static final int EDIT_BOOKMARK_VIEW_CURSOR_LOADER = 1;

	/*
	 * Indexes into R.array.text_sizes, used to pick the size of the text
	 * for the TOC list based on screen size.
	 */

	private static final int XLARGE_FONT_SIZE = 0;
	private static final int LARGER_FONT_SIZE = 1;
	private static final int LARGE_FONT_SIZE = 2;
	private static final int NORMAL_FONT_SIZE = 3;

	/**
	 * Used by removeAnnotationFromCloud; onFinishedEditBookmarkDialog uses its own bookID
	 * parameter instead.
	 */
	private String bookID;

	private Button favButton;
	
	private Uri bookURI;
	private String cloudUserID;
	private String cloudAnnotationsURL;

	private DLReaderApplication dlreader;

	private MyReceiver broadcastReceiver;

	private TextView cancel;
	private ViewSwitcher switcher;

	/**
	 * Written by getTableOfContents on the SDK executor and read afterwards by the tree adapter
	 * and the item click handler.
	 */
	private TreeBuilder<RMTocItem> tableOfContents;

	private Button tocButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, or Android throws when
		// the feature is requested after content is added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.toc);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.toc_titlebar);

		broadcastReceiver = new MyReceiver();

		dlreader = (DLReaderApplication) getApplication();
		// The SDK is initialized before initTOCTree because the contents fetch runs as an SDK
		// operation.
		dlreader.initializeRMSDK();

		initTOCTree();
		
		// With no extras the first line throws, and that exception is swallowed: all four fields
		// stay null, the list gets no bookURI argument, and cloud uploads and removals are skipped
		// because cloudAnnotationsURL is empty.
		try {
			bookURI = (Uri) getIntent().getExtras().get(URI);
			cloudUserID = (String) getIntent().getExtras().get(CLOUD_USER_ID);
			cloudAnnotationsURL = (String) getIntent().getExtras().get(CLOUD_ANNOTATIONS_URL);
			bookID = (String) getIntent().getExtras().get(CURRENT_BOOK_ID);
		}
		// the intent may come without extras
		catch (NullPointerException npe) {
		}

		// Only add the fragment when none was restored with the activity state.
		FragmentManager fragMan = getSupportFragmentManager();
		if (fragMan.findFragmentById(android.R.id.content) == null) {
			BookmarkList list = new BookmarkList();
			list.setBookmarkList((ListView) findViewById(android.R.id.list));
			if (bookURI != null) {
				Bundle args = new Bundle();
				args.putParcelable("bookURI", bookURI);
				list.setArguments(args);
			}
			fragMan.beginTransaction().add(android.R.id.content, list)
					.commit();
		}

		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		tocButton = (Button) findViewById(R.id.toc_button);
		// The contents side starts selected, so the switcher's first shown child is taken to be
		// the contents tree.
		tocButton.setSelected(true);

		tocButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Switching only when this button is not already selected keeps the selected flags
				// in step with the shown child; a second tap on the same button does nothing.
				if(!tocButton.isSelected()){
					switcher.showNext();
				}
				
				tocButton.setSelected(true);
				favButton.setSelected(false);

			}

		});
		
		

		favButton = (Button) findViewById(R.id.fav_button);
		favButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(!favButton.isSelected()){
					switcher.showPrevious();
				}
				
				tocButton.setSelected(false);
				favButton.setSelected(true);

			}
		});
		
		

		cancel = (TextView) findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No result is set here, so the caller receives RESULT_CANCELED.
				finish();
			}
		});
	}

	/*
	 * Instantiate the Tree, set up manager to get elements, and Adapter to pass
	 * in correct text size for XML to render
	 */
	private void initTOCTree() {
		// Must run before the adapter is built, since the adapter reads the manager and level
		// count from tableOfContents.
		getTableOfContents();
		float fontSize = calculateFontSize();
		TocAdapter<RMTocItem> adapter = new TocAdapter<RMTocItem>(this,
				tableOfContents.getManager(),
				tableOfContents.getNumberOfLevels(), fontSize);
		TreeViewList vTocTree = (TreeViewList) findViewById(R.id.tocTree);

		vTocTree.setAdapter(adapter);

		vTocTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes the visible list, which holds only rows of expanded nodes, so
				// it matches the row the tree view shows.
				RMTocItem item = tableOfContents.getManager().getVisibleList()
						.get(position);
				Intent intent = new Intent();
				// Uses the same "Location" extra key as navigateToLocationAndFinish, so the caller
				// handles both results alike.
				intent.putExtra("Location", RMTocItemThreadAdapter
						.getLocation(item));
				BookmarkListActivity.this.setResult(RESULT_OK, intent);
				BookmarkListActivity.this.finish();
			}
		});
	}

	/**
	 * Maps the screen size class to an index into R.array.text_sizes: small picks 3, normal or
	 * undefined picks 2, large picks 1, and any other class, such as xlarge, picks 0. For example,
	 * a large-layout screen parses entry 1 as a float. Each entry must parse as a float.
	 */
	private float calculateFontSize() {
		float fontSize;
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			fontSize = Float
					.parseFloat(getResources().getStringArray(
							R.array.text_sizes)[NORMAL_FONT_SIZE]);
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL
				&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				fontSize = Float
						.parseFloat(getResources().getStringArray(
								R.array.text_sizes)[LARGER_FONT_SIZE]);
			} else {
				fontSize = Float.parseFloat(getResources().getStringArray(
						R.array.text_sizes)[XLARGE_FONT_SIZE]);
			}
		} else {
			fontSize = Float.parseFloat(getResources().getStringArray(
					R.array.text_sizes)[LARGE_FONT_SIZE]);
		}
		return fontSize;

	}

	private void getTableOfContents() {

		Runnable getToc = new Runnable() {

			public void run() {
				tableOfContents = dlreader.currentBook.getTableOfContents();
			}
		};

		// get() blocks the calling thread until the runnable finishes; an interrupt or an
		// exception in the runnable is only printed, and tableOfContents keeps whatever value it
		// had.
		Future<?> futureToc = DLReaderApplication.submitRMSDKOperation(getToc);
		try {
			futureToc.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (dlreader.isClassroomMode()) {
			dlreader.checkForClassroomLogout(this);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_ANNOTATIONS_SYNC);

		// Registration here pairs with the unregister in onPause, so the receiver acts only while
		// the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				broadcastReceiver, filter);

	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				broadcastReceiver);
	}

	public void showEditDialog(int bookmarkID, String annotationType, String cloudURLPath) {
		FragmentManager fm = getSupportFragmentManager();
		// The dialog is shown under the tag "fragment_editbookmark", which MyReceiver looks up to
		// end waiting mode.
		EditBookmarkDialog editNoteDialog = EditBookmarkDialog.newInstance(
				bookmarkID, annotationType);
		editNoteDialog.show(fm, "fragment_editbookmark");

		// Without a connection or a cloud path, the dialog opens without waiting mode and nothing
		// is downloaded.
		if (dlreader.isOnline() && !TextUtils.isEmpty(cloudURLPath)) {
			
			editNoteDialog.setWaitingModeEnabled(true);
			
			DownloadAnnotationOperation operation  = new DownloadAnnotationOperation(cloudURLPath, String.valueOf(bookmarkID));
			// The success and error callbacks send the same broadcast, so waiting mode ends
			// whatever the download's outcome.
			dlreader.submitCloudOperation(operation, cloudUserID, 1, new CloudAdapter() {
				@Override
				public void receiveAnnotation(String id, Annotation annotation) {
					Intent intent = new Intent(ACTION_ANNOTATIONS_SYNC);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
				}
			}, new CloudAdapter() {
				@Override
				public void receiveError(CloudError error, Intent intent) {
					Intent i = new Intent(ACTION_ANNOTATIONS_SYNC);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
				}
			});
		}
	}

	public void navigateToLocationAndFinish(String location) {
		Intent intent = new Intent();
		intent.putExtra("Location", location);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onFinishedEditBookmarkDialog(String bookID,
			String bookmarkType, String highlightContent, String noteContent,
			String startLocation, String endLocation, VectorClock vclock) {
		
		// The local record is written first; the upload below then reads the annotations in the
		// start-to-end range back, with the deletion flag false, and sends each one.
		dlreader.updateBookmarkRecord(bookID, bookmarkType, highlightContent, noteContent, startLocation, endLocation, vclock);

		if (!TextUtils.isEmpty(cloudAnnotationsURL)) {			
			List<ReaderAnnotation> toUpload = dlreader.getAnnotationsToUpload(startLocation, endLocation, bookID, false, null);
			for (Annotation annotation : toUpload) {
				dlreader.uploadAnnotationToCloud(annotation, cloudUserID, cloudAnnotationsURL);
			}
		}
	}

	@Override
	public int getEditBookmarkDialogLoaderID() {
		return EDIT_BOOKMARK_VIEW_CURSOR_LOADER;
	}

	/**
	 * Returns true if at least one row update ran without throwing; it returns false when
	 * cloudAnnotationsURL is empty or no annotation matches.
	 */
	public boolean removeAnnotationFromCloud(String startLocation, String endLocation, String annotationID) {
		
		boolean result = false;

		if (!TextUtils.isEmpty(cloudAnnotationsURL)) {			

			List<ReaderAnnotation> toUpload = dlreader.getAnnotationsToUpload(startLocation, endLocation, bookID, true, annotationID);		
			for (ReaderAnnotation annotation : toUpload) {
				VectorClock vclock = annotation.getVclock();
				CloudContentAdapter contentAdapter = new CloudContentAdapter(dlreader);
				// The vector clock entry for this device and app is incremented, so the deletion
				// counts as a newer change than earlier versions.
				vclock.incrementKey(contentAdapter.getDeviceAndAppID());
				
				Uri bookmarksUri = DLReaderDataCommon.Bookmarks.getContentURI(this);
				ContentValues values = new ContentValues();
				
				// One timestamp goes into both the database row and the annotation object, so the
				// stored and uploaded copies agree.
				Long currentTime = System.currentTimeMillis();				
				values.put("vclock",  vclock.toJSON().toString());
				values.put("date_last_modified", currentTime);
				// The row is flagged as pending cloud deletion rather than deleted.
				values.put("cloud_deletion_is_pending", 1);				
				annotation.setDateModified(currentTime);
				annotation.setVclock(vclock);
				
				// Selects the single row whose _id equals the annotation id.
				String selection = String.format("(%s=?)", "_id");
				String[] selectionArgs = { String.valueOf(annotation.getID()) };
				
				try {
					getContentResolver().update(bookmarksUri, values, selection, selectionArgs);			
					result = true;
				} catch (IllegalArgumentException e) {
					RMLog.d(TAG , "Caught IllegalArgumentException" + e.toString());
				}
				// The upload runs even when the row update threw.
				dlreader.uploadAnnotationToCloud(annotation, cloudUserID, cloudAnnotationsURL);
			}
		}
		return result;
	}

	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (ACTION_ANNOTATIONS_SYNC.equals(action)) {
				// The dialog may have been dismissed before the broadcast arrives, so a missing
				// fragment is skipped.
				EditBookmarkDialog dialog = (EditBookmarkDialog) getSupportFragmentManager().findFragmentByTag("fragment_editbookmark");
				if (dialog != null) {
					dialog.setWaitingModeEnabled(false);
				}
			}
		}
	}

}
