/*
 * The activity keeps one cursor of device books in a SimpleCursorAdapter and requeries it through
 * updateViewCursor after anything changes the books table. Book files are read on the RMSDK thread
 * through submitRMSDKOperation, and the main thread often waits on the returned futures.
 * Fulfilment runs through DRMProcessorClient on its own queue, and cloud answers arrive on the
 * cloud service's thread. pendingFulfillments joins the two ends of a fulfilment: fulfillBook adds
 * the book Uri, and fulfillmentListener acts only on Uris it can remove. The cloud sync is a
 * chain: syncWithCloud lists books per user, cloudReceptor then runs syncCloudBooks, uploads lead
 * to thumbnail downloads, and fetched loan tokens lead to fulfilment.
 */
package com.peldevo.reader;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldevo.cloud.BookMetadata;
import com.peldevo.cloud.CloudAdapter;
import com.peldevo.cloud.ContentType;
import com.peldevo.cloud.DownloadFulfillmentTokenOperation;
import com.peldevo.cloud.DownloadThumbnailOperation;
import com.peldevo.cloud.FulfilledBook;
import com.peldevo.cloud.ListBooksOperation;
import com.peldevo.cloud.UploadBookOperation;
import com.peldevo.reader.jni.RMActivationRecord;
import com.peldevo.reader.jni.RMBook;
import com.peldevo.reader.jni.RMLog;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;
import es.velvitro.odiloapp.syncbook.SyncBooksTask;
import es.velvitro.odiloapp.uicomponents.Drawer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The bookshelf: lists the books on the device, opens one in the reader, imports book files
 * handed in by a VIEW intent (ACSM files go to fulfilment), deletes books, syncs the library's
 * loans and the cloud's books and hands audiobook links on to the download screen.
 */
public class LibraryActivity extends FragmentActivity implements
		PrivacyFragment.onPrivacyPolicyFragmentDismissedListener {

	private static final String TAG = "DL Reader [LibraryActivity]";

	/** Extra with an audiobook link, from the web store. */
	public static final String QUANEREL_RESOURCE_URL = "quanerel.resource_url";

	/**
	 * The preference stores the chosen SQL order itself, not its position, so onCreate looks the
	 * position up again in SORT_ORDERS.
	 */
	private static final String SORT_ORDER_PREF = "librarySortOrder";
	/**
	 * With this tag, showPrivacyPolicyIfNotAccepted can find a dialog already on screen, and
	 * onPrivacyPolicyFragmentDismissed can dismiss it.
	 */
	private static final String PRIVACY_FRAGMENT = "privacyFragment";

	/** Sort orders of the books, in the order of R.array.library_sort_options. */
	private static final String[] SORT_ORDERS = {
			DLReaderDataCommon.Books.DEFAULT_SORT_ORDER,
			"dc_title COLLATE NOCASE ASC",
			"dc_creator COLLATE NOCASE ASC"
	};

	private DLReaderApplication dlreader;
	private StorageUtil storage;
	private SharedPreferences viewerPreferences;
	private Drawer drawer;
	private SimpleCursorAdapter adapter;
	private String sortOrder;
	/**
	 * Screen density, passed to every RMBook and to gatherFulfillmentInfo.
	 */
	private float dpi;
	/** Books this activity sent to fulfilment; other copies of the library take their own. */
	private final Set<Uri> pendingFulfillments = Collections.synchronizedSet(new HashSet<Uri>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, and the custom title layout is
		// set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.library);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.library_titlebar);

		dlreader = (DLReaderApplication) getApplication();
		// Runs before scanDocumentDirectory and handleIntent below, which read book files.
		dlreader.initializeRMSDK();
		storage = new StorageUtil(this);
		viewerPreferences = getSharedPreferences(DLReaderApplication.SHARED_PREFERENCES_NAME, 0);
		dpi = getResources().getDisplayMetrics().densityDpi;

		drawer = new Drawer(this, (DrawerLayout) findViewById(R.id.drawer_layout_library),
				(ListView) findViewById(R.id.left_drawer), (ImageView) findViewById(R.id.view_logo_image));
		drawer.create();
		TextView titlebar = (TextView) findViewById(R.id.titlebar_text);
		titlebar.setText(getResources().getStringArray(R.array.main_menu_options)[3]);

		// Covers are thumbnail files; SimpleCursorAdapter loads an image view from a path.
		String[] from = { "thumbnail_url", "dc_title", "dc_creator" };
		int[] to = { R.id.library_item_cover, R.id.library_item_title, R.id.library_item_author };
		// Starts without a cursor until updateViewCursor fills it; the row id given to the click
		// handlers is the books table _id.
		adapter = new SimpleCursorAdapter(this, R.layout.library_item, null, from, to, 0);
		ListView bookList = (ListView) findViewById(R.id.library_list);
		bookList.setAdapter(adapter);
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openBook(position, id);
			}
		});
		bookList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				new AlertDialog.Builder(LibraryActivity.this)
						.setMessage(R.string.delete_book_confirm)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteBook(id);
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
				return true;
			}
		});

		// Falls back to the first order when none is stored.
		sortOrder = viewerPreferences.getString(SORT_ORDER_PREF, SORT_ORDERS[0]);
		Spinner sort = (Spinner) findViewById(R.id.library_sort);
		sort.setSelection(Arrays.asList(SORT_ORDERS).indexOf(sortOrder));
		// A spinner also reports its initial selection once it is laid out, so this runs on start
		// too; it saves the same order again and runs the first query.
		sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				viewerPreferences.edit().putString(SORT_ORDER_PREF, SORT_ORDERS[position]).commit();
				updateViewCursor(SORT_ORDERS[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.library_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The library URL and credentials come from the viewer preferences, as empty
				// strings when nothing is stored; the current order and the book folder path go
				// along.
				new SyncBooksTask(LibraryActivity.this,
						viewerPreferences.getString("libraryUrl", ""),
						viewerPreferences.getString("user", ""),
						viewerPreferences.getString("password", ""),
						sortOrder,
						storage.getBookStorageFolder().getAbsolutePath()).execute();
				// Starts right after the library task; outside classroom mode it blocks until the
				// activation records are read.
				syncWithCloud();
			}
		});

		// Registered for the activity's whole life and removed in onDestroy; every registered
		// instance hears every fulfilment, which is why pendingFulfillments filters them.
		DRMProcessorClient.getInstance().registerListener(fulfillmentListener);

		// A recreated activity has handled its intent already.
		if (savedInstanceState == null) {
			// Scanning first adds the files already in the folder; addBook's file_name check keeps
			// a file from being added twice when the import below also reaches it.
			scanDocumentDirectory();
			handleIntent(getIntent());
		}

		// Runs on every creation, and the tag check inside keeps a restored dialog from being
		// shown twice.
		showPrivacyPolicyIfNotAccepted();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent pointing at the newest intent.
		setIntent(intent);
		handleIntent(intent);
		// Requeries so a book imported by this intent shows at once.
		updateViewCursor(sortOrder);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (dlreader.isClassroomMode()) {
			dlreader.checkForClassroomLogout(this);
		}
		// The reader changes the date last read, which orders the list.
		updateViewCursor(sortOrder);
	}

	@Override
	protected void onDestroy() {
		// changeCursor closes the old cursor, so this closes the last one; no loader owns the
		// cursors this activity queries.
		DRMProcessorClient.getInstance().unregisterListener(fulfillmentListener);
		adapter.changeCursor(null);
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		// Only a VIEW intent with data imports a file; the audiobook extra is checked on its own,
		// so one intent can do both.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			importBook(intent.getData());
		}
		// The download screen reads the link under its own extra name.
		String resourceUrl = intent.getStringExtra(QUANEREL_RESOURCE_URL);
		if (resourceUrl != null) {
			downloadAudiobooks(Collections.singletonList(resourceUrl));
		}
	}

	/**
	 * Shows the books on the device in the given order.
	 *
	 * @param sortOrder SQL order of the books table.
	 */
	public void updateViewCursor(String sortOrder) {
		// The order is kept so later refreshes from onResume, fulfilment and cloud answers reuse
		// it.
		this.sortOrder = sortOrder;
		// Only books with a file on the device are listed, so rows with CloudStatus.CLOUD alone
		// stay hidden.
		String selection = String.format("(%s=?) OR (%s=?)", "cloud_status", "cloud_status");
		String[] selectionArgs = {
				String.valueOf(DLReaderDataCommon.CloudStatus.DEVICE),
				String.valueOf(DLReaderDataCommon.CloudStatus.CLOUD_AND_DEVICE) };
		String[] projection = { "_id", "dc_title", "dc_creator", "dc_format", "thumbnail_url", "file_name" };
		Cursor cursor = getContentResolver().query(DLReaderDataCommon.Books.getContentURI(this),
				projection, selection, selectionArgs, sortOrder);
		// changeCursor closes the previous cursor, so repeated refreshes do not leave cursors
		// open.
		adapter.changeCursor(cursor);
	}

	/**
	 * Adds a books row for every book file in the book folder that has none yet.
	 */
	public void scanDocumentDirectory() {
		// listFiles returns null when the folder is missing or cannot be read, and then nothing is
		// scanned.
		File[] files = storage.getBookStorageFolder().listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					// addBook ignores other file types and files that already have a row.
					addBook(file.getName());
				}
			}
		}
	}

	/**
	 * Hands each audiobook link to the audiobook download screen.
	 *
	 * @param resourceUrls Links of the audiobook loans.
	 */
	public void downloadAudiobooks(List<String> resourceUrls) {
		for (String resourceUrl : resourceUrls) {
			// One screen per link, so several links start several activities in list order.
			Intent intent = new Intent(this, QuanerelDownloadActivity.class);
			intent.putExtra(QuanerelDownloadActivity.RESOURCE_URL, resourceUrl);
			startActivity(intent);
		}
	}

	/**
	 * Copies the book file into the book folder, unless it is there already, and adds it.
	 */
	private void importBook(Uri data) {
		// For a file: Uri this is the file's own name; a content: Uri's path need not end in a
		// file name, so the display name below replaces it when one is given.
		String fileName = new File(data.getPath()).getName();
		if ("content".equals(data.getScheme())) {
			// The providing app's name for the document carries the ending that addBook needs.
			Cursor cursor = getContentResolver().query(data, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getString(0) != null) {
					// getName keeps only the part after the last '/', so "a/b.epub" gives
					// "b.epub".
					fileName = new File(cursor.getString(0)).getName();
				}
				cursor.close();
			}
		}
		String bookPath = storage.getBookPathFromFilename(fileName);
		// A file of the same name already in the folder is kept, not overwritten, and the row is
		// still added if it is missing.
		if (!new File(bookPath).exists()) {
			try {
				InputStream in = getContentResolver().openInputStream(data);
				DLReaderApplication.downloadFileFromStream(bookPath, in);
				in.close();
			} catch (IOException e) {
				RMLog.w(TAG, "Could not import " + data + ": " + e);
				// When copying fails, no row is added.
				return;
			}
		}
		addBook(fileName);
	}

	/**
	 * Adds a books row for a file of the book folder. An EPUB or PDF row carries the book's
	 * metadata and licence data; an ACSM row needs fulfilment, which starts at once.
	 */
	private void addBook(String fileName) {
		// The ending is compared in lower case, so "Book.EPUB" counts, while file_name keeps its
		// original case.
		String name = fileName.toLowerCase();
		if (!(name.endsWith(".epub") || name.endsWith(".pdf") || name.endsWith(".acsm"))) {
			return;
		}
		Uri booksUri = DLReaderDataCommon.Books.getContentURI(this);
		String[] projection = { "_id" };
		String[] selectionArgs = { fileName };
		// The lookup uses the original-case name; a row is added only when no row has this exact
		// file_name.
		Cursor cursor = getContentResolver().query(booksUri, projection, "file_name=?", selectionArgs, null);
		boolean known = cursor.moveToFirst();
		cursor.close();
		if (known) {
			return;
		}

		String bookPath = storage.getBookPathFromFilename(fileName);
		ContentValues values = new ContentValues();
		values.put("cloud_status", DLReaderDataCommon.CloudStatus.DEVICE);
		values.put("file_name", fileName);
		if (name.endsWith(".acsm")) {
			// The ACSM row is inserted first so fulfilment has a row Uri to report against; its
			// metadata is written later by fulfillmentListener.
			Uri bookUri = getContentResolver().insert(booksUri, values);
			fulfillBook(bookUri, bookPath);
		} else {
			// The metadata is read before the insert; if reading fails, the row still goes in with
			// only status and file name.
			values.putAll(readBookInfo(bookPath));
			getContentResolver().insert(booksUri, values);
		}
	}

	/**
	 * Reads the metadata and licence data of a book file on the RMSDK thread.
	 */
	private ContentValues readBookInfo(final String bookPath) {
		Future<ContentValues> info = DLReaderApplication.submitRMSDKOperation(new Callable<ContentValues>() {
			@Override
			public ContentValues call() {
				return bookInfo(bookPath);
			}
		});
		// Blocks the caller until the RMSDK thread answers; an interrupted or failed read gives
		// empty values.
		try {
			return info.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return new ContentValues();
	}

	/**
	 * Must run on the RMSDK thread.
	 */
	private ContentValues bookInfo(String bookPath) {
		// Licence values come from gatherFulfillmentInfo, and the dc_ values are added to the same
		// object.
		ContentValues values = dlreader.gatherFulfillmentInfo(bookPath, dpi);
		RMBook book = new RMBook(bookPath, dpi);
		// A book that does not load returns only the licence values.
		book.load();
		if (book.isLoaded()) {
			book.getMetadata();
			// Without a title the provider names the book after its file.
			if (book.getTitle() != null) {
				values.put("dc_title", book.getTitle());
			}
			values.put("dc_creator", book.getCreator());
			values.put("dc_publisher", book.getPublisher());
			values.put("dc_language", book.getLanguage());
			values.put("dc_description", book.getDescription());
			values.put("dc_identifier", book.getIdentifier());
		}
		// Closed whether or not it loaded, since only its metadata was needed.
		book.close();
		return values;
	}

	private void fulfillBook(final Uri bookUri, final String acsmPath) {
		// Added before the submit, so the listener can find the Uri however early the fulfilment
		// ends.
		pendingFulfillments.add(bookUri);
		// The result does not come back to this call; it reaches fulfillmentListener.
		DLReaderApplication.submitFulfillmentOperation(new Runnable() {
			@Override
			public void run() {
				DRMProcessorClient.getInstance().fulfillItem(bookUri, acsmPath);
			}
		});
	}

	/**
	 * Receives the end of a fulfilment: the fulfilled book replaces the ACSM file in its row, or
	 * the most severe error is shown.
	 */
	private final DRMProcessorClientListener fulfillmentListener = new DRMProcessorClientAdapter() {
		@Override
		public void onFulfillmentFinished(Set<String> errors, Uri fulfilledFileUri) {
			DRMProcessorClient client = DRMProcessorClient.getInstance();
			// Cleared before the ownership check, so a fulfilment started by any instance ends the
			// client's fulfilling state.
			client.setFulfilling(false);
			final Uri bookUri = client.getFulfillmentId();
			// remove both tells whether this instance started the fulfilment and consumes the Uri,
			// so the result is handled once.
			if (!pendingFulfillments.remove(bookUri)) {
				return;
			}
			final String fulfilledPath = fulfilledFileUri.getPath();
			// A missing file means the fulfilment failed; the message is formatted here and shown
			// on the main thread.
			if (fulfilledPath == null || !new File(fulfilledPath).exists()) {
				final String message = dlreader.formatErrorMessage(dlreader.getMostSevereError(errors));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showErrorBox(message);
					}
				});
				return;
			}

			// These are read from the client here, before the work moves to the RMSDK thread; the
			// runnable uses these copies.
			final long expiration = client.getBookExpirationDate();
			final boolean returnable = client.isReturnable();
			final String operatorURL = client.getOperatorURL();
			DLReaderApplication.submitRMSDKOperation(new Runnable() {
				@Override
				public void run() {
					String[] projection = { "file_name" };
					// The row still names the ACSM file, so its name is read before the update
					// replaces file_name.
					Cursor cursor = getContentResolver().query(bookUri, projection, null, null, null);
					String acsmFileName = cursor.moveToFirst() ? cursor.getString(0) : null;
					cursor.close();

					String fileName = DLReaderApplication.getBookFilenameFromPath(fulfilledPath);
					ContentValues values = bookInfo(fulfilledPath);
					values.put("file_name", fileName);
					// The format follows the fulfilled file's ending: ".pdf" in any case gives
					// PDF, anything else EPUB.
					values.put("dc_format", fileName.toLowerCase().endsWith(".pdf")
							? RMBook.RMMimeTypes.PDF.toString() : RMBook.RMMimeTypes.EPUB.toString());
					values.put("fulfillment_status", DLReaderDataCommon.FulfillmentStatus.NOT_NEEDED);
					values.put("date_expiration", expiration);
					// The returnable flag is stored as 1 or 0.
					values.put("is_returnable", returnable ? 1 : 0);
					values.put("operator_url", operatorURL);
					getContentResolver().update(bookUri, values, null, null);
					// The ACSM file is deleted only after the row points at the fulfilled book; a
					// row that had no file_name skips the delete.
					if (acsmFileName != null) {
						new File(storage.getBookPathFromFilename(acsmFileName)).delete();
					}
					// The requery goes back to the main thread, where the adapter is used.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateViewCursor(sortOrder);
						}
					});
				}
			});
		}
	};

	/**
	 * Asks the cloud for the book list of each cloud user of this device: the classroom user, or
	 * the users the device is activated for. The answers lead on to syncCloudBooks.
	 */
	private void syncWithCloud() {
		if (!dlreader.isCloudEnabled()) {
			return;
		}
		List<String> users = new ArrayList<String>();
		// In classroom mode only the classroom user is synced, and activations are not read.
		if (dlreader.isClassroomMode()) {
			users.add(dlreader.classroomUserUUID());
		} else {
			// Activation records are refreshed and read on the RMSDK thread while this method
			// waits for them.
			Future<List<RMActivationRecord>> updated = DLReaderApplication.submitRMSDKOperation(
					new Callable<List<RMActivationRecord>>() {
				@Override
				public List<RMActivationRecord> call() {
					DRMProcessorClient.getInstance().updateActivationRecords();
					return DRMProcessorClient.getInstance().getActivationsWithCredentials();
				}
			});
			try {
				List<RMActivationRecord> activations = updated.get();
				if (activations != null) {
					for (RMActivationRecord activation : activations) {
						users.add(activation.getUserID());
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		for (String user : users) {
			// A null user is skipped; each remaining user gets its own ListBooksOperation, and all
			// of them answer through cloudReceptor.
			if (user != null) {
				dlreader.submitCloudOperation(new ListBooksOperation(), user, 1, cloudReceptor, null);
			}
		}
	}

	/**
	 * Once the cloud's book list is applied: a device book that the cloud lacks goes up, cloud
	 * books get their covers, and a cloud book that never was on the device gets its loan token.
	 */
	private void syncCloudBooks() {
		// The index reads below depend on this order: 0 status, 1 cloud uuid, 2 user, 3 and 4
		// local and cloud covers, 5 token url, 6 has media, 7 to 16 the upload fields.
		String[] projection = { "cloud_status", "cloud_uuid", "cloud_user_id", "thumbnail_url",
				"cloud_thumbnail_url", "cloud_fulfillment_token_url", "cloud_has_media", "distributor_id",
				"resource_id", "fulfillment_id", "dc_title", "dc_creator", "dc_publisher", "dc_description",
				"dc_language", "dc_format", "dc_identifier" };
		Cursor cursor = getContentResolver().query(DLReaderDataCommon.Books.getContentURI(this), projection,
				"cloud_user_id IS NOT NULL", null, null);
		while (cursor.moveToNext()) {
			int status = cursor.getInt(0);
			String bookUUID = cursor.getString(1);
			String user = cursor.getString(2);
			// A device-only book is uploaded with its metadata; its cover is fetched later, once
			// receiveUploadBookResult arrives.
			if (status == DLReaderDataCommon.CloudStatus.DEVICE) {
				FulfilledBook book = new FulfilledBook();
				book.setUUID(bookUUID);
				book.setUserUUID(user);
				book.setDistributor(cursor.getString(7));
				book.setResource(cursor.getString(8));
				book.setFulfillment(cursor.getString(9));
				BookMetadata metadata = book.getMetadata();
				metadata.setTitle(cursor.getString(10));
				metadata.setCreator(cursor.getString(11));
				metadata.setPublisher(cursor.getString(12));
				metadata.setDescription(cursor.getString(13));
				metadata.setLanguage(cursor.getString(14));
				metadata.setFormat(cursor.getString(15));
				metadata.setIdentifier(cursor.getString(16));
				dlreader.submitCloudOperation(new UploadBookOperation(bookUUID, book), user, 1, cloudReceptor, null);
			} else if (cursor.isNull(3) && !cursor.isNull(4)) {
				// Any other row without a local cover but with a cloud one gets the cover
				// downloaded, for example thumbnail_url null and cloud_thumbnail_url set.
				dlreader.submitCloudOperation(new DownloadThumbnailOperation(cursor.getString(4), bookUUID),
						user, 1, cloudReceptor, null);
			}
			// One whose loan token came here once (cloud_has_media) and was deleted since stays in the cloud only.
			if (status == DLReaderDataCommon.CloudStatus.CLOUD && cursor.getInt(6) == 0 && !cursor.isNull(5)) {
				// For a row with status CLOUD, cloud_has_media 0 and a token url, the token is
				// fetched; the same row may also have started a cover download above.
				dlreader.submitCloudOperation(new DownloadFulfillmentTokenOperation(cursor.getString(5), bookUUID),
						user, 1, cloudReceptor, null);
			}
		}
		cursor.close();
	}

	/**
	 * Receives the cloud's answers once CloudContentAdapter has applied them to the books table,
	 * on the cloud service's thread; the operations that follow start on the main thread.
	 */
	private final CloudAdapter cloudReceptor = new CloudAdapter() {
		@Override
		public void receiveFulfilledBooks(List<FulfilledBook> books) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Each user's list answer starts its own full pass over every cloud-linked
					// row.
					syncCloudBooks();
				}
			});
		}

		@Override
		public void receiveUploadBookResult(String bookID, final FulfilledBook book) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The upload answer carries the cloud's cover link, which is downloaded next
					// for that book.
					dlreader.submitCloudOperation(new DownloadThumbnailOperation(book.getThumbnailLink(), book.getUUID()),
							book.getUserUUID(), 1, cloudReceptor, null);
				}
			});
		}

		@Override
		public void receiveThumbnail(String bookUUID, ContentType type, InputStream thumbnail) {
			// Only refreshes the list; the type and the stream are not used here.
			runOnUiThread(showCloudChanges);
		}

		/** The adapter has stored the token as the book's file: the book goes to fulfilment. */
		@Override
		public void receiveFulfillmentToken(String bookUUID, ContentType type, InputStream acsmStream) {
			// Runs on the cloud service's thread: the query and fulfillBook run directly, and only
			// the list refresh moves to the main thread.
			Uri booksUri = DLReaderDataCommon.Books.getContentURI(LibraryActivity.this);
			String[] projection = { "_id", "file_name" };
			String[] selectionArgs = { bookUUID };
			Cursor cursor = getContentResolver().query(booksUri, projection, "cloud_uuid=? AND file_name IS NOT NULL",
					selectionArgs, null);
			if (cursor.moveToFirst()) {
				fulfillBook(ContentUris.withAppendedId(booksUri, cursor.getLong(0)),
						storage.getBookPathFromFilename(cursor.getString(1)));
			}
			cursor.close();
			runOnUiThread(showCloudChanges);
		}
	};

	/**
	 * One shared runnable, so each refresh uses whatever sortOrder holds when it runs.
	 */
	private final Runnable showCloudChanges = new Runnable() {
		@Override
		public void run() {
			updateViewCursor(sortOrder);
		}
	};

	/**
	 * Opens the chosen book for the reader, which needs it as the application's current book.
	 * An ACSM book is sent to fulfilment again.
	 */
	private void openBook(int position, final long id) {
		// The adapter's cursor is moved to the clicked row, so file_name and dc_format belong to
		// that book.
		Cursor cursor = (Cursor) adapter.getItem(position);
		final String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
		String format = cursor.getString(cursor.getColumnIndex("dc_format"));
		Uri bookUri = ContentUris.withAppendedId(DLReaderDataCommon.Books.getContentURI(this), id);
		final String bookPath = storage.getBookPathFromFilename(fileName);

		// Audiobooks have no reader screen here.
		if ("audio".equals(format)) {
			return;
		}
		if (fileName.toLowerCase().endsWith(".acsm")) {
			fulfillBook(bookUri, bookPath);
			return;
		}

		// Filled on the RMSDK thread and read here only after get() returns, so the errors are
		// complete when shown.
		final List<String> errors = new ArrayList<String>();
		Future<RMBook> opened = DLReaderApplication.submitRMSDKOperation(new Callable<RMBook>() {
			@Override
			public RMBook call() {
				RMBook book = new RMBook(bookPath, dpi);
				// This load passes the activity, unlike the load in bookInfo.
				book.load(LibraryActivity.this);
				if (!book.isLoaded()) {
					errors.addAll(book.getProcessErrorMessages());
					errors.addAll(book.getStateErrorMessages());
					// A book that fails to load is closed there, and null tells the caller that it
					// failed.
					book.close();
					return null;
				}
				book.getMetadata();
				book.initializePageProgressionDirection();
				dlreader.pruneInvalidBookmarks(String.valueOf(id), book);
				return book;
			}
		});
		RMBook book = null;
		try {
			book = opened.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// An interrupted or failed wait also leaves book null, with no errors collected.
		if (book == null) {
			showErrorBox(dlreader.formatErrorMessage(dlreader.getMostSevereError(errors)));
			return;
		}

		// The reader takes the open book from the application, so it is set before ReadActivity
		// starts; the intent carries only the Uri and the file name.
		dlreader.currentBook = book;
		Intent intent = new Intent(this, ReadActivity.class);
		intent.putExtra(ReadActivity.URI, bookUri);
		intent.putExtra(ReadActivity.FILE_NAME, fileName);
		startActivity(intent);
	}

	private void deleteBook(long id) {
		Uri bookUri = ContentUris.withAppendedId(DLReaderDataCommon.Books.getContentURI(this), id);
		String[] projection = { "file_name", "thumbnail_url", "cloud_status" };
		// removeBook gets the file path, the cover and the cloud status; when the row is missing
		// nothing is removed, but the list is still refreshed.
		Cursor cursor = getContentResolver().query(bookUri, projection, null, null, null);
		if (cursor.moveToFirst()) {
			String bookPath = storage.getBookPathFromFilename(cursor.getString(0));
			dlreader.removeBook(bookUri, bookPath, cursor.getString(1), cursor.getInt(2));
		}
		cursor.close();
		updateViewCursor(sortOrder);
	}

	private void showErrorBox(String message) {
		// A finishing activity can no longer show a dialog, so late errors are dropped.
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.general_error)
				.setMessage(message != null ? message : getString(R.string.general_error))
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * The privacy policy shows until the current version of it has been accepted.
	 */
	private void showPrivacyPolicyIfNotAccepted() {
		// Acceptance needs both the flag and a stored version at least R.integer.eulaVersion; a
		// stored 2 against a resource value of 3 shows the policy again.
		boolean accepted = viewerPreferences.getBoolean(DLReaderApplication.PREF_ACCEPTED_PRIVACY_EULA, false)
				&& viewerPreferences.getInt(DLReaderApplication.EULA_VERSION, DLReaderApplication.NO_EULA_VERSION)
						>= getResources().getInteger(R.integer.eulaVersion);
		// The tag check keeps a second dialog from opening when the activity is recreated with the
		// fragment still attached.
		if (!accepted && getSupportFragmentManager().findFragmentByTag(PRIVACY_FRAGMENT) == null) {
			PrivacyFragment privacy = new PrivacyFragment();
			// Not cancelable, so the back key and outside taps do not close it.
			privacy.setCancelable(false);
			privacy.show(getSupportFragmentManager(), PRIVACY_FRAGMENT);
		}
	}

	@Override
	public void onPrivacyPolicyFragmentDismissed(boolean accepted) {
		DialogFragment privacy = (DialogFragment) getSupportFragmentManager().findFragmentByTag(PRIVACY_FRAGMENT);
		if (privacy != null) {
			privacy.dismiss();
		}
		// Without acceptance the library cannot be used.
		if (!accepted) {
			finish();
		}
	}
}
