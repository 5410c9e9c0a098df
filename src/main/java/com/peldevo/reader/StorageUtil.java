package com.peldevo.reader;

import android.content.Context;
import android.os.Environment;

import com.peldevo.reader.jni.RMLog;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/** This class communicates with the Android OS to get available storage locations. */
public class StorageUtil {


	private static final String TAG = "DL Reader [StorageUtil]";
	private URI bookStorageLocation;
	private URI activationStorageLocation;
	private URI sdcard;
	private File bookStorageDirectory = null;
	private File thumbnailsDirectory = null;
	private URI thumbnails;
	private boolean sdcardIsWritable = false;
	private static Context m_context = null;

	public StorageUtil(Context ctx) {
		// The storage state must be read before any path is built, because the path getters append
		// to the sdcard URI set here.
		updateExternalStorageState();
		// The context is static, so the most recently constructed instance's context is the one
		// every instance uses.
		m_context = ctx;

		try {
			// A failed URI leaves this field null, so a later makeBookStorageFolder would throw
			// when building a File from it.
			bookStorageLocation = new URI("file", "", getFulfilledBookPath(), null);
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
		}

		try {
			activationStorageLocation = new URI("file", "", getXMLFileStoragePath(), null);
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
		}

		try {
			// This builds on bookStorageLocation, so a null book location throws a
			// NullPointerException here instead of being caught as a URISyntaxException.
			thumbnails = new URI(bookStorageLocation.toString() + "/thumbnails/");
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
		}
        }

	/** True if writable location is available. */
	public boolean isWritable() {
		return sdcardIsWritable;
	}
        
        /** Uses Environment to determine if the memory card is mounted and writable. 
         * 
         * Does not accept just an "Accessible" environment
         * because it is necessary to write files.
         */
	private void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		// The URI of a directory ends in a slash, which is why the folder names below are appended
		// with no separator.
		sdcard = Environment.getExternalStorageDirectory().toURI();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Writable environment
			sdcardIsWritable = true;
		}
		else {
			// Represents states such as "read only" and "not mounted"
			sdcardIsWritable = false;
		}
	}

	// Uses the application's files directory when Android application locations are enabled,
	// otherwise the ".adobe-digital-editions" folder on the sdcard.
	public String getXMLFileStoragePath() {  
		Boolean useAndroidLocations = m_context.getResources().getBoolean(R.bool.use_android_application_locations);

		if( useAndroidLocations )
			return m_context.getFilesDir().toString();
		else
			return sdcard.getPath() + ".adobe-digital-editions";
	}

	// Uses the application's external files directory when Android application locations are enabled
	// and it is accessible, otherwise the "Digital Editions" folder on the sdcard.
	public String getFulfilledBookPath() {
		Boolean useAndroidLocations = m_context.getResources().getBoolean(R.bool.use_android_application_locations);
		String result;
		
		if( useAndroidLocations ) {
			// This can be null when shared storage is unavailable, which is why there is a
			// fallback below.
			File externalFilesDir = m_context.getExternalFilesDir(null);
			if(externalFilesDir != null)
				result = externalFilesDir.toString();
			else {
				RMLog.w(TAG, "Could not access external files directory, returning path to Digital Editions folder instead");
				result = sdcard.getPath() + "Digital Editions";
			}
		}
		else {
			result = sdcard.getPath() + "Digital Editions";
		}
		return result;
	}

	/** Return a path to a directory which can contain books.  This method does not check if the
	 *  external storage is currently writable or mounted.
	 */
	public File getBookStorageFolder() {
		makeBookStorageFolder();
		return bookStorageDirectory;
	}

	/** Return a path to a directory which can contain thumbnails.  This method does not check if the
	 *  external storage is currently writable or mounted.
	 */
	public File getThumbnailsFolder() {
		makeThumbnailsFolder();
		return thumbnailsDirectory;
	}

	/** Checks to see if a storage folder exists and makes one if it doesn't. */
	public boolean makeBookStorageFolder() {
		boolean directoryExists = false;
		bookStorageDirectory = new File(bookStorageLocation);
		// If the folder already exists, false is returned, so the result reports creation, not
		// existence.
		if(!bookStorageDirectory.exists())
			directoryExists = makeDirectory(bookStorageLocation);
		return directoryExists;
	}

	/** Checks to see if a storage folder exists and makes one if it doesn't. */
	public boolean makeActivationStorageFolder() {
		boolean directoryExists = false;
		// Returns false when no context has ever been set, since the location flag cannot be read.
		if(m_context == null)
			return directoryExists;     // we couldn't check since we have no application context,
										// so go ahead and say it doesn't exist.
		
		Boolean useAndroidLocations = m_context.getResources().getBoolean(R.bool.use_android_application_locations);
		// When Android application locations are used, the activation path is the app files
		// directory, so nothing is created and false is returned.
		if(!useAndroidLocations) {
			File activationStorageDirectory = new File(activationStorageLocation);
			if(!activationStorageDirectory.exists())
				directoryExists = makeDirectory(activationStorageLocation);
		}		
		return directoryExists;
	}

	/** Checks to see if a storage folder exists and makes one if it doesn't. */
	public boolean makeThumbnailsFolder() {
		boolean directoryExists = false;
		thumbnailsDirectory = new File(thumbnails);
		if(!thumbnailsDirectory.exists())
			directoryExists = makeDirectory(thumbnails);
		return directoryExists;
	}

	public String getBookPathFromFilename(String filename) {
		String bookStoragePath = getBookStorageFolder().getAbsolutePath();
		return bookStoragePath + "/" + filename;
	}

	private boolean makeDirectory(URI directoryName) {
		boolean createdDirectory = false;
		File directory = new File(directoryName);
		if(!directory.exists())
			createdDirectory = directory.mkdir();
		return createdDirectory;
	}

}
