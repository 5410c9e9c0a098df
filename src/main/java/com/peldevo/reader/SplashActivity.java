package com.peldevo.reader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.peldevo.reader.jni.RMLog;

import es.velvitro.odiloapp.quanerel.QuanerelApiClient;
import es.velvitro.odiloapp.login.VelvitroLoginService;
import es.velvitro.odiloapp.preferences.Preferences;
import es.velvitro.odiloapp.provider.DLReaderDataCommon;
import es.velvitro.odiloapp.util.TypefaceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Set;

/**
 * Splash screen that runs a one-time storage migration if needed, prepares the book folders,
 * copies bundled books and the user guide, starts the engine and then opens the next screen. It
 * also receives the CopyBooksFragment callbacks so the migration's progress and result can be
 * shown.
 */
public class SplashActivity extends FragmentActivity implements CopyBooksFragment.TaskCallbacks {
	private static final String TAG = "DL Reader [SplashActivity]";

	// unique identifier for displaying the alert
	private static final int ONE_BUTTON_ALERT = 1;
	
	private static final String USER_GUIDE_COPIED = "userGuideCopied";
	
	private static final String SAMPLE_BOOKS_COPIED = "sampleBooksCopied";
	
	public static final String USING_ANDROID_LOCATIONS_NAME = "usingAndroidLocations";

	private static final int COPY_BUFFER_SIZE = 4096;

	private static final int SPLASH_DISPLAY_TIME = 2000;

	private Runnable initialize;
	
	private Handler messageHandler;
	
	private String errorMessage; // for when the dialog gets dismissed and
									// re-shown on device rotate

	DLReaderApplication dlreader;

	private VelvitroLoginService velvitroLoginService;
	private QuanerelApiClient quanerelApiClient;
	private Preferences preferences;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TypefaceUtil.overrideFont(this.getApplicationContext(), "SERIF", "fonts/OpenSans-Regular.ttf");

		dlreader = (DLReaderApplication) getApplicationContext();
		
		// get rid of title bar and set up full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    		
		setContentView(R.layout.splashscreen);
		
		messageHandler = new Handler();
		
		velvitroLoginService = new VelvitroLoginService();
		preferences = new Preferences(this);
	}

	@Override
	public void onStart() {
		super.onStart(); // always call

		// Attach UI and check if we are running
		FragmentManager fm = getSupportFragmentManager();
		// Either fragment being present means a migration is already running or its result is on
		// screen, so initialization is left to the result dialog's OK button.
		Fragment copyBooksFragment
			= fm.findFragmentByTag("copyBooksFragment");
		Fragment resultFragment
			= fm.findFragmentByTag("copyBooksResultDialog");
		// If the Fragment is non-null, then it is currently being
		// retained across a configuration change in addition to the
		// AsyncTask
		if (copyBooksFragment == null && resultFragment == null) {
			// When a migration is started, initialization waits until the user dismisses the
			// result dialog, which calls doInitialization(0).
			boolean migrationIsRequired = doMigrationIfRequired();
			if (!migrationIsRequired) {
				doInitialization(SPLASH_DISPLAY_TIME);
			}		
		}
    }

	private void doInitialization(final int splashDisplayTime) {
		final SharedPreferences viewerPreferences = getSharedPreferences("viewerPreferences", 0);
		final SharedPreferences.Editor viewerPreferencesEditor = viewerPreferences.edit();

		final StorageUtil storage = new StorageUtil(dlreader.getApplicationContext());

		// Check that external storage is writable before saving anything or initializing
		// the engine
		if (storage.isWritable()) {
			initialize = new Runnable() {
				@Override
				public void run() {
					Resources res = getResources();

					// Make sure the root path exists
					//
					String destPath = storage.getBookStorageFolder().getAbsolutePath();
					if (storage.makeBookStorageFolder()) {
						RMLog.d(TAG, "Created Digital Editions Folder");
					}

					//Create base directories in sd card if they do not already
					//exist
					if (storage.makeActivationStorageFolder()) {
						RMLog.d(TAG, "Created .adobe-digital-editions Folder");
					}
					if (storage.makeThumbnailsFolder()) {
						RMLog.d(TAG, "Created Digital Editions/thumbnails Folder");
					}

					//If the sample books have not been copied yet, copy them
					//	to the destination
					if (
						!viewerPreferences.getBoolean(SAMPLE_BOOKS_COPIED, false)
							) {
						RMLog.d(TAG,
							"--------------------------> !!COPYING SAMPLE BOOKS!! <------------------------------------");
						String srcPath = res.getString(R.string.sample_books_source_path);
						copyBooksFromAPK(srcPath, destPath);
						// The flag is set even if some files failed to copy, because
						// copyBooksFromAPK logs each failure and carries on. The sample books are
						// therefore never retried.
						viewerPreferencesEditor.putBoolean(SAMPLE_BOOKS_COPIED, true);
						viewerPreferencesEditor.commit();

						RMLog.d(TAG,
							"---------------------------> !!DONE COPYING BOOKS!! <-------------------------------------");
					}

					// Get List of user guides, should be just one
					String srcPath = res.getString(R.string.user_guide_source_path);
					AssetManager assetManager = getAssets();
					String[] userGuide = null;
					try {
						userGuide = assetManager.list(srcPath);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (!viewerPreferences.getBoolean(USER_GUIDE_COPIED, false) ) {
						RMLog.d(TAG,
						"--------------------------> !!COPYING USER GUIDE!! <------------------------------------");
						copyBooksFromAPK(srcPath, destPath);
						viewerPreferencesEditor.putBoolean(USER_GUIDE_COPIED, true);
						viewerPreferencesEditor.commit();

						RMLog.d(TAG,
						"---------------------------> !!DONE COPYING USER GUIDE!! <-------------------------------------");
					}
					// Check if there is a newer version of the user guide
					else if( userGuide != null && userGuide.length == 1) {
						final String[] columns = new String[] { "_id", "file_name" };
						String selection = String.format("(%s=?)", new Object[]{ "file_name" } );
						String[] selectionArgs = new String[] { userGuide[0] };
						Cursor cursor = SplashActivity.this.getContentResolver().query(DLReaderDataCommon.Books.getContentURI(SplashActivity.this), columns, selection, selectionArgs, null);
						// Zero or several rows with this file name skip the update.
						if( cursor.getCount() == 1 ) {
							cursor.moveToFirst();
							try {
								// Get the filename of the user guide in the emulated directory
								String filename = cursor.getString(cursor.getColumnIndex("file_name"));
								StorageUtil util = new StorageUtil(SplashActivity.this);
								String filepath = util.getBookPathFromFilename(filename);
								
								File currentUserGuide = new File(filepath);
								InputStream currentUserGuideStream = new FileInputStream(currentUserGuide);
								String currentUserGuideChecksum = getMD5Checksum(currentUserGuideStream);
								currentUserGuideStream.close();
								
								InputStream newUserGuideStream = assetManager.open( srcPath + "/" + userGuide[0]);
								String newUserGuideChecksum = getMD5Checksum(newUserGuideStream);
								newUserGuideStream.close();
								
								// The guide is copied again only when its bytes differ from the
								// bundled asset. Equal checksums leave the file and its database
								// row untouched.
								if( !(currentUserGuideChecksum.equals(newUserGuideChecksum)) ) {
									RMLog.d(TAG,
										"---------------------------> !!UPDATING USER GUIDE!! <-------------------------------------");
									// This copies every asset under the user guide folder over the
									// existing files, not only the one that was compared.
									copyBooksFromAPK(srcPath, destPath);

									// Set Date Last Read to the current time
									ContentValues values = new ContentValues();
									// The update targets the row found by file name, using its _id
									// appended to the books URI.
									values.put("date_last_read", System.currentTimeMillis());
									Uri userGuideUri = ContentUris.withAppendedId(
										DLReaderDataCommon.Books.getContentURI(SplashActivity.this),
										cursor.getInt(cursor.getColumnIndex("_id"))
									);
									try {
										SplashActivity.this.getContentResolver().update(userGuideUri, values, null, null);
									} catch(IllegalArgumentException e){
										RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
										cursor.close();

						            } 
									RMLog.d(TAG,
										"---------------------------> !!DONE UPDATING USER GUIDE!! <-------------------------------------");
									
								}
							} catch (Exception e) {
								e.printStackTrace();
								cursor.close();
							}
						}
						cursor.close();
					}
					dlreader.initializeRMSDK();

					startNextActivity();
				}
			};

			// Only wait for the splash screen when launched from the launcher,
			// otherwise initialize right away.
			Intent splashIntent = getIntent();
			Set<String> categories = splashIntent.getCategories();
			// The initialize runnable creates the folders, copies assets and starts the engine.
			// The launcher path runs it after a delay; any other launch runs it at once.
			if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
				messageHandler.postDelayed(initialize, splashDisplayTime);
			} else {
				initialize.run();
			}
		} else {
			// Show the user there was an error and disallow proceeding
			showErrorBox(getString(R.string.ext_storage_not_writable));
		}
	}
	
	// Opens the library, the web store or the account screen depending on
	//	the login state and the stored books
	private void startNextActivity() {
		Intent nextIntent;

		if (isLoggedUser()) {
			// Store the Quanerel session, if there is one
			quanerelApiClient = new QuanerelApiClient();
			String faSessionId = quanerelApiClient.getSession();

			SharedPreferences viewerPreferences = getSharedPreferences("viewerPreferences", 0);
			SharedPreferences.Editor viewerPreferencesEditor = viewerPreferences.edit();
			// An empty session id leaves any previously stored session in place.
			if (!faSessionId.equals("")) {
				viewerPreferencesEditor.putString("quanerel.session", faSessionId).commit();
			}

			// Check whether there are books in the library
			String[] columns = null;
			String selection = String.format("(%s=?) OR (%s=?)",
					"cloud_status",
					"cloud_status");
			// Only rows whose cloud_status is 0 or 2 count as books in the library.
			String[] selectionArgs = new String[]{ String.valueOf(0), String.valueOf(2) };
			Cursor cursor = getContentResolver().query(DLReaderDataCommon.Books.getContentURI(this), columns, selection, selectionArgs, null);

			// With at least one matching book the library opens. Otherwise the user is logged into
			// the store and sent to the catalog page.
			if (cursor.moveToFirst()) {
				nextIntent = new Intent(this, LibraryActivity.class);
			} else {
				logIntoWebStore();
				nextIntent = createWebStoreIntent(preferences.getCatalogUrl());
			}
			cursor.close();
		} else {
			nextIntent = new Intent(this, AccountActivity.class);
		}

		// re-join Intent with next/main activity
		Intent splashIntent = getIntent();
		// With flags 0, fillIn copies only the fields of the launching intent that nextIntent has
		// not set itself, such as its data or extras.
		nextIntent.fillIn(splashIntent, 0);

		// go to next activity
		startActivity(nextIntent);

		// this activity is closing
		finish();
	}

	private boolean isLoggedUser() {
		SharedPreferences preferences = getSharedPreferences("viewerPreferences", 0);
		// A user counts as logged in only when both keys are stored. Their values are not checked
		// here.
		return preferences.contains("user") && preferences.contains("password");
	}

	private void logIntoWebStore() {
		velvitroLoginService.loginCurrentUser();
		if (!velvitroLoginService.isLoged()) {
			Toast.makeText(this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
		}
	}

	private Intent createWebStoreIntent(String url) {
		Intent intent = new Intent(this, WebStoreActivity.class);
		intent.putExtra("store_url", url);
		intent.putExtra("title", getResources().getStringArray(R.array.main_menu_options)[0]);
		intent.putExtra("is_external", false);
		return intent;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stop the pending initialization if we leave before the delay is up
		messageHandler.removeCallbacks(initialize);
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveBundle) {
		// The message is stored before calling super so it is restored along with the dialog state
		// after rotation.
		saveBundle.putString("lastErrorMessage", errorMessage);
		super.onSaveInstanceState(saveBundle);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedBundle) {
		super.onRestoreInstanceState(savedBundle);
		errorMessage = savedBundle.getString("lastErrorMessage");
	}

	/*************** Helper functions for Dialog processing **************************************/

	/*
	 * called to create our dialogs once
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// A null message, for example when the dialog is created without showErrorBox, falls back
		// to the general error text.
		if( null==errorMessage )
			errorMessage = getString(R.string.general_error);
		
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(getString(R.string.general_error));
		builder.setMessage(errorMessage);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * called to update our dialogs every time they are requested
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		((AlertDialog) dialog).setMessage(errorMessage);
	}

	/**
	 * in order to show a dialog if our internal "engine" isn't working
	 * 
	 * @param error
	 *            -- the error string to show
	 */
	private void showErrorBox(String error) {
		// need to set the error so if the user rotates
		// we can show it again if the dialog had been dismissed
		errorMessage = error;

		// cause page to display
		showDialog(ONE_BUTTON_ALERT);
	}
	
	// Checks various values and decides if a migration is required on the first load.
	//	Assumes the migration state resets when the app is uninstalled and re-installed. 
	private boolean doMigrationIfRequired() {
		boolean result = false;
		//Do not do a migration if in the classroom mode
		if (!dlreader.isClassroomMode() ) {
			//Get defined state of the boolean, and current state of the boolean
			Boolean shouldUseAndroidLocations = getResources().getBoolean(R.bool.use_android_application_locations);

			SharedPreferences viewerPreferences = getSharedPreferences("viewerPreferences", 0);
			//Paths of the activation files on external storage and in the app's files directory
			String sdcard     = Environment.getExternalStorageDirectory().getAbsolutePath();
			String defaultActivationXML = sdcard + "/.adobe-digital-editions/activation.xml";
			String defaultDeviceXML     = sdcard + "/.adobe-digital-editions/device.xml";
			String customActivationXML  = getFilesDir().toString() + "/activation.xml";
			String customDeviceXML      = getFilesDir().toString() + "/device.xml";

			//If the new boolean is asking to use the application alternate external storage, but the last state is false, call the migrate method
			if (shouldUseAndroidLocations && !viewerPreferences.getBoolean(USING_ANDROID_LOCATIONS_NAME, false)) {
				//Get location of new destination folder	
				StorageUtil storage = new StorageUtil(this);
				String destinationPath = storage.getFulfilledBookPath();
				
				String digitalEditionsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Digital Editions";
				
				//Get the books with cloud status 0 or 2
				boolean foundBooks = false;
				final String[] columns = new String[] { "file_name" };
				String selection = String.format("(%s=?) OR (%s=?)", 
					"cloud_status",
					"cloud_status");
				String[] selectionArgs = new String[]{ String.valueOf(0), String.valueOf(2) };
				Cursor cursor = getContentResolver().query(DLReaderDataCommon.Books.getContentURI(this), columns, selection, selectionArgs, null);
				
				// The copy and the activation-file move happen only if at least one book with
				// cloud_status 0 or 2 exists. Without books, no migration is reported.
				if (cursor != null && cursor.moveToFirst()) {
					//If we get a valid list, there are books in the view, so copy them
					RMLog.d(TAG, String.format("Migrating books from: %s to %s", digitalEditionsPath, destinationPath));

					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction txn = fm.beginTransaction();

					CopyBooksFragment copyBooksFragment = new CopyBooksFragment();
					copyBooksFragment.show(txn, "copyBooksFragment");
					// The progress starts at 0 out of the number of matching rows.
					copyBooksFragment.setProgress(0, cursor.getCount());
					
					File sourceDir = new File(digitalEditionsPath);
					File destinationDir = new File(destinationPath);
					if (!destinationDir.exists()) {
						destinationDir.mkdir();
					}
					// The copy runs in the fragment's task and reports back through
					// onProgressUpdate, onCancelled and onPostExecute.
					copyBooksFragment.execute(dlreader, sourceDir, destinationDir);

					foundBooks = true;
					
					cursor.close();
				}

				// The thumbnails folder is created under the new path whether or not any books
				// were found.
				File thumbnailsDestinationFolder = new File(destinationPath + "/thumbnails");
				if (!thumbnailsDestinationFolder.exists()) {
					thumbnailsDestinationFolder.mkdirs();
				}
				
				if (foundBooks) {
					try {
						// A failure to copy the activation files is only logged. The migration
						// still counts as started.
						dlreader.copyFile(defaultActivationXML, customActivationXML);
						dlreader.copyFile(defaultDeviceXML, customDeviceXML);
					} catch (IOException e) {
						//TODO i18n
						Log.e(TAG, "Activation files could not be copied.", e);
					}
					result = true;
				}
			}
			//If it is asking to not use the application external storage, but the last state WAS true, then proceed accordingly
			else if (!shouldUseAndroidLocations && viewerPreferences.getBoolean(USING_ANDROID_LOCATIONS_NAME, false)) {
				// Books are not copied back; only the activation files are restored.
				RMLog.w(TAG, "WARNING: Did NOT copy books back to Digital Editions folder");
				try {
					dlreader.copyFile(customActivationXML, defaultActivationXML);
					dlreader.copyFile(customDeviceXML, defaultDeviceXML);
				} catch (IOException e) {
					//TODO i18n
					Log.e(TAG, "Activation files could not be copied.", e);
				}
				result = true;
			}
			
			//Update the stored value
			SharedPreferences.Editor viewerPreferencesEditor = viewerPreferences.edit();
			// The stored state always follows the resource value, so the same change does not
			// trigger a second migration.
			viewerPreferencesEditor.putBoolean(USING_ANDROID_LOCATIONS_NAME, shouldUseAndroidLocations);
			viewerPreferencesEditor.commit();
		}

		return result;
	}

	@Override
	public void onPreExecute() {
		// do nothing
	}

	@Override
	public void onProgressUpdate(int current, int total) {
		FragmentManager fm = getSupportFragmentManager();
		CopyBooksFragment copyBooksFragment
			= (CopyBooksFragment) fm.findFragmentByTag("copyBooksFragment");
		// The fragment may be missing, for example after it has been dismissed, so updates are
		// dropped then.
		if (copyBooksFragment != null) {
			copyBooksFragment.setProgress(current, total);
		}		
	}

	@Override
	public void onCancelled(File sourceDir, File destinationDir) {

		FragmentManager fm = getSupportFragmentManager();
		CopyBooksFragment copyBooksFragment
			= (CopyBooksFragment) fm.findFragmentByTag("copyBooksFragment");
		if (copyBooksFragment != null) {
			copyBooksFragment.dismiss();
		}

		showResultDialog(String.format(
			getString(R.string.copy_books_error),
			getString(R.string.app_name),
			destinationDir.getAbsolutePath(),
			sourceDir.getAbsolutePath()
		));
	}

	@Override
	public void onPostExecute(CopyBooksFragment.TaskResult result, File sourceDir, File destinationDir) {

		FragmentManager fm = getSupportFragmentManager();
		CopyBooksFragment copyBooksFragment
			= (CopyBooksFragment) fm.findFragmentByTag("copyBooksFragment");
		if (copyBooksFragment != null) {
			copyBooksFragment.dismiss();
		}

		switch (result) {
			// Finding no books is treated the same as a successful copy.
			case SuccessNoBooks: // fall-through
			case SuccessBooksCopied:
				showResultDialog(String.format(
					getString(R.string.copy_books_success),
					getString(R.string.app_name),
					destinationDir.getAbsolutePath(),
					sourceDir.getAbsolutePath()
				));
				break;
			case ErrorInsufficientSpace:
				showResultDialog(String.format(
					getString(R.string.copy_books_error_no_space),
					getString(R.string.app_name),
					destinationDir.getAbsolutePath(),
					sourceDir.getAbsolutePath()
				));
				break;
			default:
				showResultDialog(String.format(
					getString(R.string.copy_books_error),
					getString(R.string.app_name),
					destinationDir.getAbsolutePath(),
					sourceDir.getAbsolutePath()
				));
				break;
		}
	}

	private void showResultDialog(String infoMessage) {
		Bundle args = new Bundle();
		args.putString("message", infoMessage);

		DialogFragment fragment = new CopyBooksResultDialog();
		fragment.setArguments(args);
		// The dialog is retained so it survives rotation. onStart sees it by tag and does not
		// restart initialization.
		fragment.setRetainInstance(true);
		fragment.setCancelable(false);

		fragment.show(getSupportFragmentManager(), "copyBooksResultDialog");
	}

	private void copyBooksFromAPK(String srcPath, String destPath) {
		InputStream in;
		OutputStream out;

		AssetManager assetManager = getAssets();
		String[] epubs = null;
		try {
			epubs = assetManager.list(srcPath);
		} catch (IOException e) {
			Log.e(TAG, "Could not find any books: " + e.getLocalizedMessage());
		}

		// If listing the assets fails, epubs is still null when the loop starts.
		for (String epub : epubs) {
			RMLog.d(TAG, "Found book: " + epub);
			try {
				in = assetManager.open(srcPath + "/" + epub);
				// An existing file with the same name in the destination is overwritten.
				out = new FileOutputStream(destPath + "/" + epub);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (Exception e) {
				Log.e(TAG, "Problem copying books: " + e.getLocalizedMessage());
			}
		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[COPY_BUFFER_SIZE];
		int read;
		// The loop writes only the bytes read each time, so a short final read is not padded.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private byte[] createChecksum(InputStream in ) throws Exception {
		byte[] buffer = new byte[1024];
		
		MessageDigest complete = MessageDigest.getInstance("MD5");
		
		int numRead;
		// A read of 0 bytes adds nothing to the digest. Only -1, end of stream, ends the loop.
		do {
		    numRead = in.read(buffer);
		    if (numRead > 0) {
		        complete.update(buffer, 0, numRead);
		    }
		} while (numRead != -1);
		return complete.digest();
	}
	
	public String getMD5Checksum(InputStream in) throws Exception {
	    byte[] b = createChecksum(in);
	    String result = "";
	
	    for (int i=0; i < b.length; i++) {
	        // Adding 0x100 forces three hex digits and substring(1) drops the leading "1", so
	        // every byte gives exactly two digits. For example, 0x0a gives 266, which is "10a" in
	        // hex, and keeps "0a". A 16-byte MD5 digest gives 32 characters.
	        result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	    }
	    return result;
	}
	
	@SuppressLint("all")
	public static class CopyBooksResultDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			String message = getArguments().getString("message");

			return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// do a regular initialization
						((SplashActivity) getActivity()).doInitialization(0);
					}
				})
				.create();
		}

		// Clear the dismiss message so a retained dialog isn't dismissed when its view is destroyed
		@Override
		public void onDestroyView() {
			Dialog dialog = getDialog();
			// This keeps a retained dialog from being dismissed when its view is torn down during
			// a configuration change.
			if (dialog != null && getRetainInstance()) {
				dialog.setDismissMessage(null);
			}
			super.onDestroyView();
		}
	}
}
