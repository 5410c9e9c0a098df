/*
 * Downloads a borrowed audiobook and records it in the local library. onCreate fetches the
 * resource described by the intent's URL, copies its audiobook and checkout fields into instance
 * fields, loads the cover in the background and starts an OTK authentication whose result arrives
 * in onNext. A successful session initialises the audio engine and calls initDownload, which
 * either jumps to the library when the content is already recorded or starts the download and
 * shows a chapter progress dialog. Download callbacks count finished chapters; on content
 * completion the bookmark and consumer key go to preferences, a book row is inserted, and
 * DownloadThumbnailTask stores the cover before opening the library.
 */
package com.peldevo.reader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanerel.audioengine.DownloadListener;
import com.quanerel.audioengine.config.LogLevel;
import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.mobile.AudioEngine;
import com.quanerel.audioengine.mobile.DownloadEngine;
import com.quanerel.audioengine.model.DownloadError;
import com.quanerel.audioengine.model.DownloadEvent;
import com.quanerel.audioengine.model.DownloadProgressEvent;

import es.velvitro.odiloapp.quanerel.AudioQuanerel;
import es.velvitro.odiloapp.quanerel.AuthenticationEngine;
import es.velvitro.odiloapp.quanerel.QuanerelApiClient;
import es.velvitro.odiloapp.quanerel.QuanerelResource;
import es.velvitro.odiloapp.quanerel.QuanerelSession;
import es.velvitro.odiloapp.provider.DLReaderDataCommon;
import es.velvitro.odiloapp.uicomponents.Drawer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import retrofit.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QuanerelDownloadActivity extends Activity implements
		DownloadListener, Observer<Response<QuanerelSession>> {

	DownloadEngine dlEngine;
	private AuthenticationEngine mAuthenticationEngine;
	public static final String TAG = "QuanerelDownloadAct";
	public static final String RESOURCE_URL = "resource_url";
	public static final String BOOK_TITLE = "book_title";
	public static final String CONTENT_ID = "content_id";
	public static final String CHECKOUT_ID = "checkout_id";
	public static final String ACCOUNT_ID = "account_id";
	public static final String CONSUMER_KEY = "consumer_key";
	public static final String THUMBNAIL_URL = "thumb_url";
	/**
	 * Size limit in bytes for thumbnail downloads in DownloadThumbnailTask; a body whose reported
	 * length is at or above it is not saved.
	 */
	public static final int A_MEGABYTE = 1049000;

	/**
	 * Number of chapters reported finished; reset to 0 in onCreate and shown against a maximum of
	 * totalChapters.
	 */
	int downloadProgress;
	private ProgressDialog progressDialog;

	String resourceUrl;
	String book_title;
	String description;

	String publisher;

	String language;
	String book_author;
	String book_cover;
	String contentId;

	long expirationDate;
	int firstChapter;
	int totalChapters;
	String sessionId;
	String checkoutId;
	String accountId;
	String consumerKey;
	/**
	 * Loan id from the resource, stored as fulfillment_id_otk in the book row.
	 */
	int fullfillmentIdOtk;
	String bookData;

	private SharedPreferences viewerPreferences;
	private SharedPreferences.Editor viewerPreferencesEditor;

	private QuanerelApiClient quanerelApiClient;
	private QuanerelSession quanerelSession;

	private Drawer drawer;
	private TextView titlebar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.quanerel_download);
		// The resource URL extra is the only input this screen reads from its intent.
		resourceUrl = getIntent().getExtras().getString(RESOURCE_URL);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.library_titlebar);

		drawer = new Drawer(this,
				(DrawerLayout) findViewById(R.id.drawer_layout_findawaydownload),
				(ListView) findViewById(R.id.left_drawer),
				(ImageView) findViewById(R.id.view_logo_image));
		drawer.create();

		titlebar = (TextView) findViewById(R.id.titlebar_text);
		titlebar.setText(getResources().getStringArray(R.array.main_menu_options)[1]);

		ImageView bookCover = (ImageView) findViewById(R.id.book_cover);

		quanerelApiClient = new QuanerelApiClient();
		// Mode 0 opens the file privately; it supplies the "user" value for authentication and
		// receives the per-content bookmark.
		viewerPreferences = getSharedPreferences("viewerPreferences", 0);
		viewerPreferencesEditor = viewerPreferences.edit();

		QuanerelResource resource = quanerelApiClient.getResource(resourceUrl);

		// Only the exact code "invalid_request" ends the activity here, as does a resource that could
		// not be fetched. Other checkout codes fall through and try to read the audiobook fields.
		if (resource == null || resource.checkout.code.equals("invalid_request")) {
			finish();
		} else {
			Log.v(TAG, resource.checkout.toString());

			fullfillmentIdOtk = resource.otk_loan_id;
			Log.v("Capítulos: ", resource.audiobook.getTotalChapters() + "");

			mAuthenticationEngine = AudioQuanerel.getAuthenticationEngine(
					viewerPreferences.getString("user", ""), getResources()
							.getString(R.string.libraryUrl));

			// Authentication runs on a new thread while results are delivered on the main thread,
			// so onNext and onError can show toasts and the progress dialog directly.
			mAuthenticationEngine.authenticateOTK()
					.subscribeOn(Schedulers.newThread())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(this);

			book_cover = resource.audiobook.coverUrl;
			book_title = resource.audiobook.title;
			description = resource.audiobook.description;
			language = resource.audiobook.language;
			publisher = resource.audiobook.publisher;
			// Only the first listed author is kept.
			book_author = resource.audiobook.author.get(0);
			totalChapters = resource.audiobook.getTotalChapters();
			firstChapter = resource.audiobook.getFirstChapter();

			// Milliseconds to a seconds timestamp
			expirationDate = (resource.checkout.expirationDate.getTime())
					/ (1000);

			checkoutId = resource.checkout.id;
			contentId = resource.audiobook.contentId;
			consumerKey = resource.checkout.consumerId;
			accountId = resource.checkout.accountId;

			// If the cover URL is malformed, url stays null and the cover is not fetched.
			URL url = null;
			try {
				url = new URL(book_cover);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}

			// Decoding happens off the main thread; onPostExecute sets the bitmap on the UI
			// thread.
			new AsyncTask<URL, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(URL... urls) {
					Bitmap bmp = null;
					// The cover is read and decoded off the main thread. A null result leaves the
					// ImageView empty.
					if (urls[0] != null) {
						try (InputStream is = urls[0].openConnection().getInputStream()) {
							bmp = BitmapFactory.decodeStream(is);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return bmp;
				}

				@Override
				protected void onPostExecute(Bitmap bmp) {
					bookCover.setImageBitmap(bmp);
				}
			}.execute(url);

			downloadProgress = 0;
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	public void update(DownloadEvent event) {
		if (event.code.equals(DownloadEvent.DOWNLOAD_STARTED)) {
			Log.v(TAG, "Comienza descarga capitulo " + event.chapter.chapterNumber);
		} else if (event.code.equals(DownloadEvent.CHAPTER_DOWNLOAD_COMPLETED)) {
			// Example: with totalChapters 12, three CHAPTER_DOWNLOAD_COMPLETED events move the bar
			// to 3 of 12.
			downloadProgress++;
			progressDialog.setProgress(downloadProgress);
		} else if (event.code.equals(DownloadEvent.CONTENT_DOWNLOAD_COMPLETED)) {
			Log.v(TAG, "Temina descarga");
			// The preferences are written before the row is inserted; the saved contentId key is
			// what makes a later initDownload skip the download and go straight to the library.
			saveCustomerData();
			saveBook();
		}
	}

	@Override
	public void error(DownloadError error) {
		// Error codes other than these five produce no message.
		if (error.code.equals(DownloadError.UNAUTHORIZED)) {
			Toast.makeText(this,
					"Permission denied. Please check username and password.",
					Toast.LENGTH_SHORT).show();
		} else if (error.code.equals(DownloadError.FORBIDDEN)) {
			Toast.makeText(this, "You do not have access to this book.",
					Toast.LENGTH_SHORT).show();
		} else if (error.code.equals(DownloadError.CONTENT_NOT_FOUND)) {
			Toast.makeText(this, "Unable to find requested book.",
					Toast.LENGTH_SHORT).show();
		} else if (error.code.equals(DownloadError.CHAPTER_NOT_FOUND)) {
			Toast.makeText(this, "Invalid chapter requested.",
					Toast.LENGTH_SHORT).show();
		} else if (error.code.equals(DownloadError.NETWORK_ERROR)) {
			Toast.makeText(this,
					"A network error has occurred. Please check you connection and try again.",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void update(DownloadProgressEvent progressEvent) {
		// Progress events for other content, or without content, are ignored; matching ones are
		// only logged.
		if (progressEvent.content != null
				&& progressEvent.content.contentId.equals(contentId)) {
			Log.i("QuanerelDownloadAct", "Got content progress of "
					+ progressEvent.contentPercentage
					+ "% and chapter progress of "
					+ progressEvent.chapterPercentage + "%");
		}
	}

	private void saveBook() {
		ContentValues cv = prepareBookValues();

		Uri row = getContentResolver().insert(
				DLReaderDataCommon.Books.getContentURI(this), cv);

		DownloadThumbnailTask downloadThumb = new DownloadThumbnailTask();
		// The row URI and cover URL travel as an Object array; doInBackground reads index 0 as the
		// Uri and index 1 as the String.
		downloadThumb.execute(new Object[] { row, book_cover });

	}

	private void saveCustomerData() {
		// Bookmark string of three space-separated numbers with firstChapter in the middle; a
		// firstChapter of 1 gives "0 1 0".
		String bookmark = 0 + " " + firstChapter + " " + 0;
		viewerPreferencesEditor.putString(contentId, bookmark);
		viewerPreferencesEditor.putString(CONSUMER_KEY, consumerKey);
		viewerPreferencesEditor.commit();
	}

	/**
	 * Builds the library row; resource_id and file_name both hold contentId, and page_number_total
	 * holds the chapter count.
	 */
	private ContentValues prepareBookValues() {
		ContentValues cv = new ContentValues();
		cv.put("cloud_status", 0);
		cv.put("dc_title", book_title);
		cv.put("dc_creator", book_author);
		cv.put("dc_publisher", publisher);
		cv.put("dc_format", "audio");
		cv.put("thumbnail_url", book_cover);
		cv.put("dc_language", language);
		cv.put("distributor_id", accountId);
		cv.put("fulfillment_id", checkoutId);
		cv.put("dc_description", description);
		cv.put("resource_id", contentId);
		cv.put("file_name", contentId);
		cv.put("has_drm", 1);
		cv.put("is_returnable", 1);
		cv.put("page_number_total", totalChapters);
		cv.put("fulfillment_id_otk", fullfillmentIdOtk);
		// The seconds value from onCreate; 90,500 ms would be stored as 90 because long division
		// truncates.
		cv.put("date_expiration", expirationDate);
		return cv;
	}

	private void initDownload() {

		// When the book is already recorded, the library is opened and finish() is called.
		// The method then returns, so the download is not started again.
		if (viewerPreferences.contains(contentId)) {

			Intent mainIntent = new Intent(this, LibraryActivity.class);

			startActivity(mainIntent);
			finish();
			return;

		}

		// dlEngine is cleared first so a failed lookup leaves null rather than an engine from an
		// earlier run.
		dlEngine = null;
		try {
			dlEngine = AudioEngine.getDownloadEngine();
		} catch (AudioEngineException e) {
			e.printStackTrace();
		}

		// register this activity as the DownloadListener
		dlEngine.registerDownloadListener(this);

		try {
			// The listener is registered before this call so the start and first chapter events
			// reach update.
			dlEngine.download(contentId, 0, firstChapter, checkoutId,
					accountId, true, false);
		} catch (AudioEngineException e) {
			e.printStackTrace();
		}

		progressDialog = new ProgressDialog(this,
				ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		progressDialog.setTitle("Please Wait..");
		progressDialog.setMessage("Downloading Audiobook Chapters ...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog cannot be dismissed by the user; it stays until the activity finishes after
		// the thumbnail step.
		progressDialog.setCancelable(false);
		// The maximum matches the chapter count so each CHAPTER_DOWNLOAD_COMPLETED advances the
		// bar by one unit.
		progressDialog.setMax(totalChapters);
		progressDialog.setProgress(downloadProgress);
		progressDialog.show();

	}

	@Override
	public void onCompleted() {

	}

	@Override
	public void onError(Throwable e) {
		Log.e(TAG, "Error authenticating! " + e.getMessage());
		Toast.makeText(this,
				"A network error has occurred. Please check you connection and try again.",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNext(Response<QuanerelSession> fs) {
		// A failed response shows a toast and returns, so no engine is initialised, no download
		// starts and the screen stays open.
		if (!fs.isSuccess()) {
			Log.e(TAG, "Error authenticating. " + fs.code() + ": " + fs.message());
			Toast.makeText(this,
					"Permission denied. Please check username and password.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		quanerelSession = fs.body();

		sessionId = quanerelSession.fa_response.sessionKey;

		// The engine is initialised with the session key before initDownload asks it for a
		// download engine.
		AudioEngine.init(this, sessionId, LogLevel.ERROR);

		initDownload();

	}

	/**
	 * Saves the cover as a local file and points the inserted book row at it, then opens the
	 * library and finishes this activity whatever the outcome.
	 */
	public class DownloadThumbnailTask extends
			AsyncTask<Object, Void, Boolean> {
		/**
		 * Set only when storage is writable and both inputs are present; onPostExecute updates the
		 * row only when it is set.
		 */
		Uri mTableRow;

		String mThumbnailLocation = "";

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean retval = false;
			new DLReaderApplication();

			StorageUtil s;

			s = new StorageUtil(getApplicationContext());

			String thumbnailURL = (String) params[1];

			InputStream is = null;

			// A null row (insert gave no URI) or an empty cover URL skips the download and the
			// method returns false.
			if (params[0] == null || thumbnailURL == null
					|| thumbnailURL.length() == 0) {
				retval = false;
			} else {
				if (s.isWritable()) {
					mTableRow = (Uri) params[0];
					try {
						URL url = new URL((String) params[1]);
						URLConnection conn = url.openConnection();

						String fileNewName = url.getPath();

						Log.v(TAG, "Nombre: " + fileNewName);

						String extension = ".jpg";

						// A random UUID name keeps each download in its own file; the .jpg
						// extension is fixed whatever the source format.
						String localFullFileName = s.getThumbnailsFolder() + "/"
								+ UUID.randomUUID().toString() + extension;

						is = conn.getInputStream();

						// getContentLength returns -1 when the length is unknown, which passes
						// this check; a reported 2,000,000 bytes does not, leaving retval false.
						if (conn.getContentLength() < A_MEGABYTE) {
							DLReaderApplication.downloadFileFromStream(
									localFullFileName, is);

							File f = new File(localFullFileName);
							// Success is judged by the file existing after the copy, not by the
							// copy call itself.
							if (f.exists()) {
								mThumbnailLocation = localFullFileName;
								retval = true;
							}
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError oom) {
						oom.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			return retval;
		}

		@Override
		protected void onPostExecute(Boolean gotThumbnail) {
			ContentValues cv = new ContentValues();

			// On failure the stored remote URL is replaced by an empty string.
			if (gotThumbnail) {
				cv.put("thumbnail_url",
						mThumbnailLocation);
			} else {
				cv.put("thumbnail_url", "");
			}
			if (mTableRow != null) {
				try {
					getContentResolver().update(mTableRow, cv, null, null);
				} catch (NullPointerException npe) {
					npe.printStackTrace();
				}
			}

			Intent mainIntent = new Intent(QuanerelDownloadActivity.this, LibraryActivity.class);

			startActivity(mainIntent);

			finish();
		}

	}

	/**
	 * Logs the session key and OTK on success and the HTTP code and message on failure; it takes
	 * no UI action and starts no download.
	 */
	private final class AuthenticationObserver implements
			Observer<Response<QuanerelSession>> {

		public void onCompleted() {
			Log.i(TAG, "Authentication completed!");
		}

		public void onError(Throwable e) {
			Log.e(TAG, "Error authenticating! " + e.getMessage());
			e.printStackTrace();
		}

		public void onNext(Response<QuanerelSession> response) {
			if (response.isSuccess()) {
				Log.i(TAG, "Got session " + response.body().fa_response.sessionKey);
				Log.i(TAG, "Got session otk " + response.body().sessionOtk);

			} else {
				Log.e(TAG, "Error authenticating. " + response.code() + ": "
						+ response.message());
			}

		}
	}

}
