/*
 * Applies the results of cloud sync callbacks to the local Books, ReadingLocations and Bookmarks
 * tables through the content resolver, and prepares signed access token requests. Book lists are
 * compared with local rows that already carry a cloud UUID. Unknown books are bulk inserted as
 * pending, and known books are updated only when the cloud copy is newer. Reading locations are
 * applied only after those inserts, so adaptLocations can find each book's row. Annotations are
 * reconciled by vector clock, with concurrent edits settled by modification date unless classroom
 * mode is on. Request tokens are answered by refreshing activation records, signing the challenge
 * and parking the built request in a map that getAccessTokenRequest later reads.
 */
package com.peldevo.reader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.peldevo.cloud.AccessToken;
import com.peldevo.cloud.Annotation;
import com.peldevo.cloud.CloudError;
import com.peldevo.cloud.CloudReceptor;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.ContentType;
import com.peldevo.cloud.FulfilledBook;
import com.peldevo.cloud.ReadingLocation;
import com.peldevo.cloud.RequestToken;
import com.peldevo.cloud.StoprAccessTokenRequest;
import com.peldevo.cloud.VectorClock;
import com.peldevo.reader.jni.RMActivationRecord;
import com.peldevo.reader.jni.RMLog;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;
import es.velvitro.odiloapp.provider.DLReaderDataUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.id.uuid.UUID;
import org.json.JSONException;

/**
 *
 * Receives the results of cloud sync operations and applies cloud content,
 * reading locations and annotations to the local database.
 *
 */
public class CloudContentAdapter implements CloudReceptor
{
	/**
	 * Log tag used by every RMLog and Log call in this class.
	 */
	private static final String TAG = "DL Reader [CloudContentAdapter]";
	/**
	 * Taken once from the application in the constructor and used for every query, update, insert
	 * and delete against the Books, ReadingLocations and Bookmarks URIs.
	 */
	private ContentResolver resolver;

	/**
	 * Namespace for the name-based UUID built in getDeviceAndAppID. Changing it changes every
	 * derived device-and-app ID, and that ID is also fed into vector clock merges.
	 */
	public static final String URN_NAMESPACE_DEVICE_APP_ID = "529e834a-e005-406c-b0cc-01b56a1b08b2";

	/**
	 * Application object that supplies the context for content URIs, resources, the package name,
	 * the classroom-mode flag and annotation uploads.
	 */
	private DLReaderApplication dlreader;

	/* Pending access token requests, keyed by user UUID. */
	private HashMap<String, StoprAccessTokenRequest> pendingAccessTokenRequests;

	/**
	 * The pending request map starts empty; only generateAccessTokenRequest adds entries to it.
	 */
	public CloudContentAdapter(DLReaderApplication reader)
	{
		dlreader = reader;
		resolver = dlreader.getContentResolver();
		pendingAccessTokenRequests = new HashMap<String, StoprAccessTokenRequest>();
	}

	/**
	 * Returns null when no request is stored under the key. With removeRequest true the entry is
	 * taken out, so a second call for the same user returns null; with false it stays for later
	 * calls.
	 */
	public StoprAccessTokenRequest getAccessTokenRequest(String userUUID, boolean removeRequest)
	{
		// The lookup key is the user UUID with the urn:uuid prefix stripped, whether or not the
		// caller passed it prefixed.
		String requestKey = CloudService.removePrefix(userUUID, CloudService.PREFIX_URN_UUID);

		StoprAccessTokenRequest ret;
		if(removeRequest)
			ret = pendingAccessTokenRequests.remove(requestKey);
		else
			ret = pendingAccessTokenRequests.get(requestKey);

		return ret;
	}

	/**
	 * Takes no action on a cloud error, so local rows stay as they were.
	 */
	@Override
	public void receiveError(CloudError error, Intent originalRequest)
	{

	}

	/**
	 * Works in three phases: it snapshots every cloud-linked local book, then builds insert or
	 * update values for each cloud book, and finally runs the deferred reading-location syncs once
	 * all new rows exist.
	 */
	@Override
	public void receiveFulfilledBooks(List<FulfilledBook> books)
	{
		/* Collect known books for comparison. */
		String[] cols = {"_id", "cloud_status", "cloud_uuid", "cloud_date_last_modified"};
		// Only books with a cloud UUID are loaded. A local-only book is therefore never matched,
		// and a cloud book with the same content is treated as new.
		String where = String.format("%s IS NOT NULL", "cloud_uuid");
		Cursor knownBooksCursor = resolver.query(DLReaderDataCommon.Books.getContentURI(dlreader), cols, where, null, null);
		// The three maps are keyed by cloud UUID and filled together, so a UUID present in one is
		// present in all. If two rows share a UUID, the later row in cursor order overwrites the
		// earlier one.
		HashMap<String, Long> knownBooks = new HashMap<String, Long>();
		HashMap<String, Long> knownBooksLastModified = new HashMap<String, Long>();
		HashMap<String, Integer> knownBooksStatus = new HashMap<String, Integer>();
		if(knownBooksCursor != null)
		{
			while(knownBooksCursor.moveToNext())
			{
				String bookUUID = knownBooksCursor.getString(knownBooksCursor.getColumnIndex("cloud_uuid"));
				long ID = knownBooksCursor.getLong(knownBooksCursor.getColumnIndex("_id"));
				long dateLastModified = knownBooksCursor.getLong(knownBooksCursor.getColumnIndex("cloud_date_last_modified"));
				int status = knownBooksCursor.getInt(knownBooksCursor.getColumnIndex("cloud_status"));

				knownBooks.put(bookUUID, ID);
				knownBooksLastModified.put(bookUUID, dateLastModified);
				knownBooksStatus.put(bookUUID, status);
			}

			knownBooksCursor.close();
		}

		ArrayList<ContentValues> booksToInsert = new ArrayList<ContentValues>();
		ArrayList<Runnable> readingLocationsToSync = new ArrayList<Runnable>();
		for(FulfilledBook cloudBook : books)
		{
			// The same cloud date is both stored in the row and compared with the local date
			// further down.
			long bookLastModifiedInCloud = cloudBook.getDateModified();

			// One ContentValues per cloud book. The same object either joins the bulk insert or is
			// used for a single update.
			ContentValues cv = new ContentValues();
			cv.put("cloud_date_last_modified", bookLastModifiedInCloud);
			cv.put("cloud_url", cloudBook.getSelfLink());
			cv.put("cloud_thumbnail_url", cloudBook.getThumbnailLink());
			cv.put("cloud_media_url", cloudBook.getMediaLink());
			cv.put("cloud_fulfillment_token_url", cloudBook.getFulfillmentTokenLink());
			cv.put("cloud_reading_locations_url", cloudBook.getReadingLocationsLink());
			cv.put("cloud_annotations_url", cloudBook.getAnnotationsLink());
			cv.put("dc_title", cloudBook.getMetadata().getTitle());
			cv.put("dc_creator", cloudBook.getMetadata().getCreator());
			cv.put("dc_publisher", cloudBook.getMetadata().getPublisher());
			cv.put("dc_description", cloudBook.getMetadata().getDescription());
			cv.put("dc_language", cloudBook.getMetadata().getLanguage());
			cv.put("dc_format", cloudBook.getMetadata().getFormat());
			cv.put("dc_identifier", cloudBook.getMetadata().getIdentifier());
			cv.put("fulfillment_id", cloudBook.getFulfillment());
			cv.put("resource_id", cloudBook.getResource());

			/* Always store distributor UUID with prefix. */
			String distributorUUID = CloudService.addPrefix(cloudBook.getDistributor(), CloudService.PREFIX_URN_UUID);
			// The prefix is added before storing, so the column keeps a single prefixed form.
			cv.put("distributor_id", distributorUUID);

			// The book's cloud UUID is the join key between cloud data and local rows.
			String bookUUID = cloudBook.getUUID();
			Long bookInAndroidDBID = knownBooks.get(bookUUID);

			// No local row carries this cloud UUID, so the book is new on this device.
			if(bookInAndroidDBID == null)
			{
				/* Books that are newly discovered in the cloud will be inserted with status pending (1). */
				int status = 1;
				// A new book starts as pending (1) and gets no local file here.
				// receiveFulfillmentToken later moves it to 2 when its token is saved.
				cv.put("cloud_status", status);

				/* Always store user ID with urn:uuid: prefix. */
				String userUUID = CloudService.addPrefix(cloudBook.getUserUUID(), CloudService.PREFIX_URN_UUID);
				// The book UUID is stored exactly as the cloud gave it and is matched the same way
				// in later lookups, while the user ID gets the urn:uuid prefix.
				cv.put("cloud_uuid", bookUUID);
				cv.put("cloud_user_id", userUUID);
				// The insert is deferred so every new book goes in with one bulk insert.
				booksToInsert.add(cv);
			}
			else
			{
				// Status 2 is only put into cv here, and cv is only written if the date check
				// below passes. For example, a local row with status 0 and a date equal to the
				// cloud date keeps status 0.
				Integer localStatus = knownBooksStatus.get(bookUUID);
				if(localStatus == 0)
				{
					/**
					 * Book is known locally but not yet marked as a cloud book. Set book status to normal (2).
					 */
					cv.put("cloud_status", 2);
				}

				// This unboxing cannot hit a missing key, because knownBooks held this UUID and
				// all three maps were filled together.
				long localModDate = knownBooksLastModified.get(bookUUID);
				// The comparison is strict, so equal dates skip the update. For example, local
				// 1500 and cloud 1500 leaves the row alone, while cloud 1600 rewrites every column
				// in cv.
				if(bookLastModifiedInCloud > localModDate)
				{
					/* Book has been modified in cloud. Update local database entry. */
					Uri bookWithID = ContentUris.withAppendedId(DLReaderDataCommon.Books.getContentURI(dlreader), bookInAndroidDBID);
					RMLog.d(TAG, String.format("Updating book ID %d with new cloud data.", bookInAndroidDBID));
					resolver.update(bookWithID, cv, null, null);
				}
			}

			// Copied into final locals so the anonymous Runnable can capture them per iteration.
			final List<ReadingLocation> locations = cloudBook.getReadingLocations();
			final String uuid = bookUUID;
			// Location sync is deferred because adaptLocations looks up the book row by cloud
			// UUID, and for new books that row does not exist until the bulk insert below has run.
			Runnable syncReadingLocations = new Runnable()
			{
				@Override
				public void run()
				{
					// An empty location list skips the book lookup entirely.
					if(!locations.isEmpty())
						adaptLocations(uuid, locations);
				}
			};
			readingLocationsToSync.add(syncReadingLocations);
		}

		// bulkInsert is called only when at least one new book was found.
		if(!booksToInsert.isEmpty())
		{
			ContentValues[] cvArray = new ContentValues[booksToInsert.size()];
			cvArray = booksToInsert.toArray(cvArray);
			resolver.bulkInsert(DLReaderDataCommon.Books.getContentURI(dlreader), cvArray);
		}

		/* Now that all new Books have been inserted to the db, we can sync reading locations. */
		for(Runnable r : readingLocationsToSync)
			r.run();
	}

	/**
	 * Writes an image thumbnail to the thumbnails folder and points every book row with this cloud
	 * UUID at the saved file.
	 */
	@Override
	public void receiveThumbnail(String bookUUID, ContentType type, InputStream stream)
	{
		// GIF, PNG and JPEG share one path; any other content type is only logged.
		switch(type)
		{
			case GIF:
			case PNG:
			case JPEG:
			{
				StorageUtil util = new StorageUtil(dlreader);
				// Without writable storage the method leaves without reading the stream or
				// touching the database.
				if(!util.isWritable())
					break;

				// The path is built from the thumbnails folder, the book UUID and the type's
				// extension. For example, a book with UUID abc and PNG content yields "<thumbnails
				// folder>/abc.<png extension>".
				String filePath = String.format("%s/%s.%s", util.getThumbnailsFolder(), bookUUID, type.fileExtension());
				// The database is only changed when the download helper reports success.
				if(DLReaderApplication.downloadFileFromStream(filePath, stream))
				{
					RMLog.d(TAG, "Saved thumbnail to " + filePath);
					RMLog.d(TAG, String.format("Updating book %s with new thumbnail.", bookUUID));

					ContentValues cv = new ContentValues();
					cv.put("thumbnail_url", filePath);
					// The update matches by cloud UUID, so every row with that UUID gets the same
					// local thumbnail path.
					String where = String.format("(%s=?)", "cloud_uuid");
					String selectionArgs[] = {bookUUID};
					resolver.update(DLReaderDataCommon.Books.getContentURI(dlreader), cv, where, selectionArgs);
				}
				else
				{
					Log.e(TAG, "Error saving thumbnail to " + filePath);
				}

				break;
			}
			default:
			{
				/* Only image content is expected for thumbnails. */
				RMLog.w(TAG, String.format("Received unexpected thumbnail content type %s for book %s", type, bookUUID));
				break;
			}
		}
	}

	/**
	 * After an upload, copies the cloud identity, links and metadata onto the local book that has
	 * a file on the device, and marks it as a normal cloud book (2).
	 */
	@Override
	public void receiveUploadBookResult(String bookID, FulfilledBook book)
	{
		String bookUUID = book.getUUID();
		// A null or empty UUID from the cloud leaves the database unchanged and is only logged
		// with the local book ID.
		if(!TextUtils.isEmpty(bookUUID))
		{
			ContentValues cv = new ContentValues();
			cv.put("cloud_status", 2);
			cv.put("cloud_uuid", bookUUID);
			cv.put("cloud_user_id", book.getUserUUID());
			cv.put("cloud_date_last_modified", book.getDateModified());
			cv.put("cloud_url", book.getSelfLink());
			cv.put("cloud_thumbnail_url", book.getThumbnailLink());
			cv.put("cloud_media_url", book.getMediaLink());
			cv.put("cloud_fulfillment_token_url", book.getFulfillmentTokenLink());
			cv.put("cloud_reading_locations_url", book.getReadingLocationsLink());
			cv.put("cloud_annotations_url", book.getAnnotationsLink());
			cv.put("dc_title", book.getMetadata().getTitle());
			cv.put("dc_creator", book.getMetadata().getCreator());
			cv.put("dc_publisher", book.getMetadata().getPublisher());
			cv.put("dc_description", book.getMetadata().getDescription());
			cv.put("dc_language", book.getMetadata().getLanguage());
			cv.put("dc_format", book.getMetadata().getFormat());
			cv.put("dc_identifier", book.getMetadata().getIdentifier());
			cv.put("fulfillment_id", book.getFulfillment());

			/* Update only the local book with this UUID that has a file on the device. */
			String where = String.format("(%s=?) AND (%s IS NOT NULL)", "cloud_uuid", "file_name");
			String selectionArgs[] = {bookUUID};
			// The returned count decides which log line is written.
			int updated = resolver.update(DLReaderDataCommon.Books.getContentURI(dlreader), cv, where, selectionArgs);

			// Exactly one matched row counts as success; any other count is logged as a warning.
			if(updated == 1)
				RMLog.d(TAG, String.format("Updated book %s with new cloud data", bookUUID));
			else
			{
				RMLog.w(TAG, String.format("Failed to update book %s with cloud data.", bookUUID));
				assert(updated == 0);
			}
		}
		else
		{
			Log.e(TAG, String.format("Received fulfilled book with null UUID? Upload request for %s", bookID));
		}
	}

	/**
	 * Upserts each location keyed by book row ID, device ID and app ID, then bulk inserts those
	 * that had no row yet. Nothing is stored if the book has no local row.
	 */
	private void adaptLocations(String bookUUID, List<ReadingLocation> locations)
	{
		/* Retrieve Book AndroidDBID. */
		Long bookInAndroidDBID = null;
		String[] cols = {"_id"};
		String where = String.format("%s=?", "cloud_uuid");
		String selectionArgs[] = {bookUUID};
		// If several rows share the cloud UUID, only the first row's ID is used.
		Cursor cursor = resolver.query(DLReaderDataCommon.Books.getContentURI(dlreader), cols, where, selectionArgs, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				bookInAndroidDBID = cursor.getLong(cursor.getColumnIndex("_id"));
			}

			cursor.close();
		}

		/* Abort if the book can't be found; locations can't be stored without a Book entry. */
		if(bookInAndroidDBID == null)
		{
			// Nothing is written when the book is missing. Callers that deferred this call until
			// after insertion rely on the row existing by then.
			Log.e(TAG, "Could not adapt cloud locations. No Book entry found for " + bookUUID);
		}
		else
		{
			ArrayList<ContentValues> locationsToInsert = new ArrayList<ContentValues>();

			// Each location first tries an update; only those that changed no rows are queued for
			// insertion.
			for(ReadingLocation location : locations)
			{
				String deviceID = location.getDeviceID();
				String appID = location.getAppID();

				/* Update the existing location for this book, device and app; insert it if none exists. */
				ContentValues cv = new ContentValues();
				cv.put("device_name", location.getDeviceName());
				cv.put("app_name", location.getAppName());
				cv.put("last_read_time", location.getLastReadTime());
				cv.put("page_number", location.getPageNumber());
				cv.put("bookmark", location.getBookmark());

				// Book ID, device ID and app ID together identify one location row.
				String where2 = String.format("%s=? AND %s=? AND %s=?", "book_id", "device_id", "app_id");
				// The numeric book ID is turned into a string because selection arguments are
				// strings.
				String[] selectionArgs2 = {bookInAndroidDBID.toString(), deviceID, appID};
				int nUpdated = resolver.update(DLReaderDataCommon.ReadingLocations.getContentURI(dlreader), cv, where2, selectionArgs2);

				// Zero rows updated means no row exists for this key, so the key columns are added
				// to the same cv and it is queued. If one device-and-app pair appears twice in the
				// list with no existing row, both entries get queued, since every update runs
				// before any insert.
				if(nUpdated == 0)
				{
					cv.put("book_id", bookInAndroidDBID);
					cv.put("device_id", deviceID);
					cv.put("app_id", appID);
					locationsToInsert.add(cv);
				}
			}

			if(!locationsToInsert.isEmpty())
			{
				ContentValues[] cvArray = new ContentValues[locationsToInsert.size()];
				cvArray = locationsToInsert.toArray(cvArray);
				// A single bulk insert covers every new location for this book.
				resolver.bulkInsert(DLReaderDataCommon.ReadingLocations.getContentURI(dlreader), cvArray);
			}
		}
	}

	/**
	 * Feeds the uploaded location back through adaptLocations as a one-element list, so the local
	 * row reflects what the cloud stored.
	 */
	@Override
	public void receiveUploadLocationResult(String bookUUID, ReadingLocation location)
	{
		RMLog.d(TAG, String.format("Uploaded reading location for book %s: %s (page %f)", bookUUID, location.getBookmark(), location.getPageNumber()));

		ArrayList<ReadingLocation> locations = new ArrayList<ReadingLocation>();
		locations.add(location);
		adaptLocations(bookUUID, locations);
	}

	/**
	 * Applies a batch of cloud locations for one book through the same upsert path.
	 */
	@Override
	public void receiveLocations(String bookUUID, List<ReadingLocation> locations)
	{
		RMLog.i(TAG, String.format("Received %d reading locations from the cloud.", locations.size()));
		adaptLocations(bookUUID, locations);
	}

	/**
	 * Reconciles one cloud annotation with the local bookmark table. It inserts annotations that
	 * are missing locally, and otherwise compares vector clocks to apply the cloud copy, upload
	 * the local one, or settle a conflict.
	 */
	private void adaptAnnotation(Annotation cloudAnnotation)
	{
		// Besides the vclock, these columns are read back from the local row when building an
		// outgoing upload.
		String[] columns = {"vclock", "bookmark_type", "start_location", "end_location",
				"cloud_deletion_is_pending", "color", "content",
				"date_last_modified", "note", "page_number",
				"cloud_uuid", "cloud_url"};

		String where = null;
		String[] selectionArgs = null;
		String cloudUUID;
		// Only "highlight" and "bookmark" are handled; any other type returns early after a
		// warning.
		String cloudType = cloudAnnotation.getAnnotationType();
		if(cloudType.equals("highlight"))
		{
			where = String.format("(%s=?) OR (%s=? AND %s=? AND %s=?)", "cloud_uuid", "bookmark_type", "start_location", "end_location");
			cloudUUID = cloudAnnotation.getUuid();
			String cloudStartLocation = cloudAnnotation.getStartLocation();
			String cloudEndLocation = cloudAnnotation.getEndLocation();
			selectionArgs = new String[] {cloudUUID, cloudAnnotation.getAnnotationType(), cloudStartLocation, cloudEndLocation};
		}
		else if(cloudType.equals("bookmark"))
		{
			where = String.format("(%s=?) OR (%s=? AND %s=?)", "cloud_uuid", "bookmark_type", "start_location");
			cloudUUID = cloudAnnotation.getUuid();
			String cloudStartLocation = cloudAnnotation.getStartLocation();
			selectionArgs = new String[] {cloudUUID, cloudAnnotation.getAnnotationType(), cloudStartLocation};
		}
		else
		{
			RMLog.w(TAG, String.format("Cannot adapt annotation -- invalid type: %s", cloudType));
			return;
		}

		// Only the first returned row is inspected below, but writes use the same selection and
		// can touch more rows.
		Cursor bookmarksCursor = resolver.query(DLReaderDataCommon.Bookmarks.getContentURI(dlreader), columns, where, selectionArgs, null);
		if(bookmarksCursor != null)
		{
			// No matching local row. Deleted cloud annotations are skipped here, and live ones are
			// inserted if their book exists locally.
			if(!bookmarksCursor.moveToFirst())
			{
				/* Cloud annotation is not present on local device. Create a database entry for the cloud annotation.
				 * Don't bother creating database entries for deleted items that were not already present locally. */

				if(!cloudAnnotation.isDeleted())
				{
					/* Look up the local book the annotation belongs to. */
					String[] importantColumns = {"_id"};
					String where2 = String.format("(%s=?)", "cloud_uuid");
					String[] selectionArgs2 = {cloudAnnotation.getBookUUID()};
					// The parent book is found by the annotation's own book UUID.
					Cursor bookCursor = resolver.query(DLReaderDataCommon.Books.getContentURI(dlreader), importantColumns, where2, selectionArgs2, null);
					if(bookCursor != null)
					{
						if(bookCursor.moveToFirst())
						{
							// The cloud annotation is converted to columns and attached to the
							// local book's row ID before insertion.
							ContentValues cv = DLReaderDataUtils.toContentValues(cloudAnnotation);
							cv.put("book_id", bookCursor.getInt(bookCursor.getColumnIndex("_id")));
							resolver.insert(DLReaderDataCommon.Bookmarks.getContentURI(dlreader), cv);
						}
						else
						{
							/* We received an annotation for a book that is not present locally. */
							/* It is probably best to not do anything in this case, in case the Book metadata was simply not yet
							 * synced to the device. */
							RMLog.w(TAG, "Error querying database during annotation sync - book not found.");
						}

						bookCursor.close();
					}
					else
					{
						/* Defensive check against a null Cursor. */
						RMLog.w(TAG, "Error querying database during annotation sync - null Cursor returned.");
					}
				}
			}
			else
			{
				// The local clock comes from the first matching row.
				String androidVClockJSON = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("vclock"));
				VectorClock androidVClock = null;
				try
				{
					// A parse failure leaves the clock null, so none of the branches below runs
					// and the annotation is left as it is.
					androidVClock = VectorClock.fromJSON(androidVClockJSON);
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Error parsing JSON during annotation sync.", e);
				}

				if(androidVClock != null)
				{
					VectorClock cloudVClock = cloudAnnotation.getVclock();

					// An equal or older local clock means the cloud copy wins. A cloud deletion
					// removes all matching rows; otherwise they are overwritten with the cloud
					// values.
					if(androidVClock.isEqualToVectorClock(cloudVClock) || androidVClock.precedes(cloudVClock))
					{
						/* Cloud annotation is the same as or newer than the local one. Apply it locally. */
						if(cloudAnnotation.isDeleted())
						{
							resolver.delete(DLReaderDataCommon.Bookmarks.getContentURI(dlreader), where, selectionArgs);
						}
						else
						{
							ContentValues cv = DLReaderDataUtils.toContentValues(cloudAnnotation);
							resolver.update(DLReaderDataCommon.Bookmarks.getContentURI(dlreader), cv, where, selectionArgs);
						}
					}
					else if(cloudVClock.precedes(androidVClock))
					{
						/* Local annotation is newer than the cloud one. Upload it. */

						// Query to see if annotation's parent book is synced. If not don't upload.
						String[] importantColumns = {"cloud_user_id"};
						String where2 = String.format("(%s=?)", "cloud_uuid");
						String[] selectionArgs2 = {cloudAnnotation.getBookUUID()};
						// The upload only happens when a local book row with this cloud UUID
						// exists; its cloud_user_id is sent with the upload.
						Cursor bookCursor = resolver.query(DLReaderDataCommon.Books.getContentURI(dlreader), importantColumns, where2, selectionArgs2, null);
						if(bookCursor != null)
						{
							if(bookCursor.moveToFirst())
							{
								// The outgoing annotation is rebuilt entirely from the local row,
								// not from the cloud copy.
								Annotation outgoingUpdate = new Annotation();

								String bookmarkType = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("bookmark_type"));
								outgoingUpdate.setAnnotationType(bookmarkType);

								outgoingUpdate.setStartLocation(bookmarksCursor.getString(bookmarksCursor.getColumnIndex("start_location")));
								outgoingUpdate.setEndLocation(bookmarksCursor.getString(bookmarksCursor.getColumnIndex("end_location")));
								int deletionIsPending = bookmarksCursor.getInt(bookmarksCursor.getColumnIndex("cloud_deletion_is_pending"));

								// Any nonzero pending-deletion flag is sent as deleted.
								outgoingUpdate.setDeleted(deletionIsPending != 0);

								outgoingUpdate.setDateModified(bookmarksCursor.getLong((bookmarksCursor.getColumnIndex("date_last_modified"))));

								outgoingUpdate.setSelectedText(bookmarksCursor.getString(bookmarksCursor.getColumnIndex("content")));
								outgoingUpdate.setNotes(bookmarksCursor.getString(bookmarksCursor.getColumnIndex("note")));
								outgoingUpdate.setCloudURL(bookmarksCursor.getString(bookmarksCursor.getColumnIndex("cloud_url")));
								outgoingUpdate.setUuid(bookmarksCursor.getString(bookmarksCursor.getColumnIndex("cloud_uuid")));
								double pageNumber = bookmarksCursor.getDouble(bookmarksCursor.getColumnIndex("page_number"));
								outgoingUpdate.setStartPageNumber(pageNumber);
								String highlightColor = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("color"));
								// Highlights with no stored color get the default highlight color
								// from resources.
								if(bookmarkType.equals("highlight") && TextUtils.isEmpty(highlightColor))
								{
									int color = dlreader.getResources().getColor(R.color.textHighlightColor);
									// The mask drops the alpha byte and the format prints six hex
									// digits. For example, 0xFFFFFF00 becomes 0x00FFFF00 and then
									// "#FFFF00".
									highlightColor = String.format("#%06X", 0xffffff & color);
								}
								outgoingUpdate.setColor(highlightColor);

								// The local vclock is parsed again from the same column. If
								// parsing fails, a null clock is set on the upload.
								String androidVClockJSON2 = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("vclock"));
								VectorClock androidVClock2 = null;
								try
								{
									androidVClock2 = VectorClock.fromJSON(androidVClockJSON2);
								}
								catch(JSONException e)
								{
									RMLog.w(TAG, String.format("Could not serialize VectorClock from %s", androidVClockJSON2));
								}
								outgoingUpdate.setVclock(androidVClock2);

								String cloudUserUUID = bookCursor.getString(bookCursor.getColumnIndex("cloud_user_id"));
								// The annotation's own cloud_url is passed as the target URL of
								// the upload.
								dlreader.uploadAnnotationToCloud(outgoingUpdate, cloudUserUUID, outgoingUpdate.getCloudURL());
							}

							// Closing the book cursor here leaves the bookmarks cursor open until
							// the end of the method.
							bookCursor.close();
						}
					}
					else if(androidVClock.isConcurrentWith(cloudVClock))
					{
						/* Conflict: resolve with last-write-wins by modification date. */

						if(!dlreader.isClassroomMode())
						{
							// The local date comes from the first matching row and is compared
							// with the cloud annotation's date.
							long androidDateLastModified = bookmarksCursor.getLong(bookmarksCursor.getColumnIndex("date_last_modified"));
							long cloudDateLastModified = cloudAnnotation.getDateModified();
							// The comparison is strict, so a tie goes to the cloud copy. For
							// example, local 100 and cloud 100 takes the else branch and applies
							// the cloud data locally.
							if(cloudDateLastModified < androidDateLastModified)
							{
								/* Android annotation has a later modification date -- upload Android annotation data. */

								// Query to see if annotation's parent book is synced. If not don't upload.
								String[] importantColumns = {"cloud_user_id", "cloud_annotations_url"};
								String where2 = String.format("(%s=?)", "cloud_uuid");
								String[] selectionArgs2 = {cloudAnnotation.getBookUUID()};
								// The book lookup also fetches the annotations URL, which this
								// branch uses as the upload target.
								Cursor bookCursor = resolver.query(DLReaderDataCommon.Books.getContentURI(dlreader), importantColumns, where2, selectionArgs2, null);
								if(bookCursor != null)
								{
									if(bookCursor.moveToFirst())
									{
										String cloudUserID = bookCursor.getString(bookCursor.getColumnIndex("cloud_user_id"));
										String cloudAnnotationsURL = bookCursor.getString(bookCursor.getColumnIndex("cloud_annotations_url"));

										String bookmarkType = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("bookmark_type"));
										String startLocation = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("start_location"));
										String endLocation = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("end_location"));
										int deletionIsPendingInt = bookmarksCursor.getInt(bookmarksCursor.getColumnIndex("cloud_deletion_is_pending"));
										// Zero maps to false and any other value to true.
										boolean deletionIsPending = (deletionIsPendingInt == 0) ? false : true;
										String color = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("color"));
										String selectedText = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("content"));
										Long dateModifiedAndroid = bookmarksCursor.getLong(bookmarksCursor.getColumnIndex("date_last_modified"));
										String notes = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("note"));
										double pageNumber = bookmarksCursor.getDouble(bookmarksCursor.getColumnIndex("page_number"));
										String bookmarkUUID = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("cloud_uuid"));
										String bookmarkURL = bookmarksCursor.getString(bookmarksCursor.getColumnIndex("cloud_url"));

										Annotation outgoingAnnotation = new Annotation();
										outgoingAnnotation.setAnnotationType(bookmarkType);
										outgoingAnnotation.setStartLocation(startLocation);
										outgoingAnnotation.setEndLocation(endLocation);
										outgoingAnnotation.setDeleted(deletionIsPending);
										outgoingAnnotation.setSelectedText(selectedText);
										outgoingAnnotation.setDateModified(dateModifiedAndroid);
										outgoingAnnotation.setNotes(notes);
										outgoingAnnotation.setStartPageNumber(pageNumber);
										outgoingAnnotation.setUuid(bookmarkUUID);
										outgoingAnnotation.setCloudURL(bookmarkURL);

										if(bookmarkType.equals("highlight") && TextUtils.isEmpty(color))
										{
											int defaultColor = dlreader.getResources().getColor(R.color.textHighlightColor);
											color = String.format("#%06X", 0xffffff & defaultColor);
										}
										outgoingAnnotation.setColor(color);

										/* Upload with a merged vector clock, since resolving a conflict is a local modification. */
										VectorClock mergedClock = androidVClock.vectorClockByCombiningWith(cloudVClock, getDeviceAndAppID());
										// The merged clock combines both clocks with this
										// device-and-app ID, so the upload is ordered after both
										// versions.
										outgoingAnnotation.setVclock(mergedClock);

										// The upload goes to the book's annotations URL, not the
										// annotation's own cloud_url.
										dlreader.uploadAnnotationToCloud(outgoingAnnotation, cloudUserID, cloudAnnotationsURL);
									}

									bookCursor.close();
								}
							}
							else
							{
								/* Cloud annotation has a later modification date -- update local database entry. */
								if(cloudAnnotation.isDeleted())
								{
									// A deletion removes the matching rows without merging clocks.
									resolver.delete(DLReaderDataCommon.Bookmarks.getContentURI(dlreader), where, selectionArgs);
								}
								else
								{
									/* Merge vector clocks and store update locally. */
									VectorClock mergedClock = androidVClock.vectorClockByCombiningWith(cloudVClock, getDeviceAndAppID());
									// The merged clock replaces the cloud clock before conversion,
									// so the stored row is ordered after both versions.
									cloudAnnotation.setVclock(mergedClock);

									ContentValues cv = DLReaderDataUtils.toContentValues(cloudAnnotation);
									resolver.update(DLReaderDataCommon.Bookmarks.getContentURI(dlreader), cv, where, selectionArgs);
								}
							}
						}
						else
						{
							/* In classroom mode the cloud annotation always wins. */

							if(cloudAnnotation.isDeleted())
							{
								// Classroom mode skips the date comparison; a cloud deletion
								// removes the matching rows.
								resolver.delete(DLReaderDataCommon.Bookmarks.getContentURI(dlreader), where, selectionArgs);
							}
							else
							{
								ContentValues cv = DLReaderDataUtils.toContentValues(cloudAnnotation);
								// The cloud values, including the cloud clock unchanged, overwrite
								// the matching rows.
								resolver.update(DLReaderDataCommon.Bookmarks.getContentURI(dlreader), cv, where, selectionArgs);
							}
						}
					}
					else
					{
						// Reached only when the two clocks are neither equal, nor ordered one way
						// or the other, nor concurrent.
						RMLog.w(TAG, "Logic error occurred during annotation sync!");
					}
				}
			}

			// Closed on every path that got a non-null cursor, including the early no-clock path.
			bookmarksCursor.close();
		}
		else
		{
			/* Defensive check against a null Cursor. */
			RMLog.w(TAG, "Error querying database during annotation sync - null Cursor returned.");
		}
	}

	/**
	 * Each annotation is reconciled on its own, and matching uses the annotation's own book UUID
	 * and cloud UUID.
	 */
	@Override
	public void receiveAnnotations(String bookUUID, List<Annotation> cloudAnnotations)
	{
		RMLog.i(TAG, String.format("Received %d annotations from the cloud", cloudAnnotations.size()));

		for(Annotation cloudAnnotation : cloudAnnotations)
		{
			adaptAnnotation(cloudAnnotation);
		}
	}

	/**
	 * A single fetched annotation goes through the same reconciliation as a batch.
	 */
	@Override
	public void receiveAnnotation(String annotationUUID, Annotation annotation)
	{
		adaptAnnotation(annotation);
	}

	/**
	 * The cloud's copy after an upload is reconciled like any incoming annotation, so the local
	 * row picks up the clock and URL the cloud stored.
	 */
	@Override
	public void receiveUploadAnnotationResult(String annotationUUID, Annotation annotation)
	{
		adaptAnnotation(annotation);
	}

	/**
	 * Saves an ACSM fulfillment token to book storage and marks the book as fulfilled with media;
	 * other content types are only logged.
	 */
	@Override
	public void receiveFulfillmentToken(String bookUUID, ContentType type, InputStream stream)
	{
		if(type == ContentType.ACSM)
		{
			StorageUtil util = new StorageUtil(dlreader);
			// Without writable storage the method returns without reading the stream.
			if(!util.isWritable())
				return;

			// Only the file name is stored in the row; the full path adds the book storage folder
			// in front of it.
			String fullFileName = String.format("%s.%s", bookUUID, ContentType.ACSM.fileExtension());
			String fullPathname = String.format("%s/%s", util.getBookStorageFolder(), fullFileName);

			if(DLReaderApplication.downloadFileFromStream(fullPathname, stream))
			{
				RMLog.d(TAG, "Saved fulfillment token to " + fullPathname);
				RMLog.d(TAG, String.format("Updating book %s with new media.", bookUUID));

				ContentValues cv = new ContentValues();
				// After a successful save the row becomes a normal cloud book (2) with media,
				// download status 0 and fulfillment status 2.
				cv.put("cloud_status", 2);
				cv.put("cloud_download_status", 0);
				cv.put("cloud_has_media", 1);
				cv.put("file_name", fullFileName);
				cv.put("fulfillment_status", 2);
				String where = String.format("(%s=?)", "cloud_uuid");
				String selectionArgs[] = {bookUUID};
				// Every row with this cloud UUID gets the same file name.
				resolver.update(DLReaderDataCommon.Books.getContentURI(dlreader), cv, where, selectionArgs);
			}
			else
			{
				Log.e(TAG, "Error saving media to " + fullPathname);
			}
		}
		else
		{
			/* Only ACSM fulfillment tokens are supported. */
			RMLog.w(TAG, String.format("Received unexpected fulfillment token type %s for book %s", type, bookUUID));
		}
	}

	/**
	 * Refreshes activation records and signs the challenge as two submitted operations, then looks
	 * up this user's activation. If the record has a username and the signature arrives, it builds
	 * a pending access token request.
	 */
	@Override
	public void receiveRequestToken(final String userUUID, RequestToken requestToken)
	{
		// One shared client instance is captured by both submitted operations.
		final DRMProcessorClient rmsdk = DRMProcessorClient.getInstance();

		// Obtain activation records with credentials before accessing them.
		Runnable updateActivations = new Runnable() {
			@Override
			public void run()
			{
				rmsdk.updateActivationRecords();
			}
		};

		// Submitted before the signing task; the code waits on this future before reading the
		// activations.
		Future<?> activationsUpdated = DLReaderApplication.submitRMSDKOperation(updateActivations);

		// Access prefixed UUID once in a final reference.
		final String userUUIDWithPrefix = CloudService.addPrefix(userUUID, CloudService.PREFIX_URN_UUID);
		// Read once into a final local so the Callable can capture it.
		final String challenge = requestToken.getChallenge();

		// Sign challenge with activation record for this user.
		Callable<byte[]> signChallenge = new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception
			{
				return rmsdk.signChallenge(userUUIDWithPrefix, challenge);
			}
		};

		// The signing result is only awaited later, after a matching record with a username has
		// been found.
		Future<byte[]> signChallengeResult = DLReaderApplication.submitRMSDKOperation(signChallenge);

		// Wait for activations to be updated.

		try
		{
			// Failures here are logged and the method carries on with whatever activation records
			// are available.
			activationsUpdated.get();
		}
		catch (InterruptedException e)
		{
			Log.w(TAG, "Interrupted while updating activations.");
		}
		catch (ExecutionException e)
		{
			Log.w(TAG, "Error updating activations.", e.getCause());
		}

		RMActivationRecord record = null;

		// Retrieve updated activation record for this user.
		List<RMActivationRecord> activations = rmsdk.getActivationsWithCredentials();
		// A null list leaves record null, so no request is built.
		if(activations != null)
		{
			for (RMActivationRecord a : activations)
			{
				// Activation user IDs are compared with the prefixed UUID, and the first match is
				// used.
				if(a.getUserID().equals(userUUIDWithPrefix))
				{
					record = a;
					break;
				}
			}
		}

		// If activation record with credentials is found, gather data for the access token request.

		if(record != null && !TextUtils.isEmpty(record.getUsername()))
		{
			// Stays null when waiting is interrupted or signing fails, and then no request is
			// stored.
			byte[] challengeResponse = null;
			try
			{
				// If no matching record was found, this future is never read.
				challengeResponse = signChallengeResult.get();
			}
			catch (InterruptedException e)
			{
				Log.e(TAG, "Interrupted while signing challenge.");
			}
			catch (ExecutionException e)
			{
				Log.e(TAG, "Error signing challenge.", e.getCause());
			}

			if(challengeResponse != null)
				generateAccessTokenRequest(requestToken, challengeResponse, record);
		}
	}

	/**
	 * Stores the token under the prefixed user UUID, whatever form the caller passed.
	 */
	@Override
	public void receiveAccessToken(String userUUID, AccessToken token)
	{
		String userUUIDWithPrefix = CloudService.addPrefix(userUUID, CloudService.PREFIX_URN_UUID);
		RMLog.d(TAG, "Storing a new access token for " + userUUIDWithPrefix);
		AccessTokenStore.addToken(dlreader, userUUIDWithPrefix, token);
	}

	/**
	 * Returns a name-based UUID derived from the device fingerprint and the application package name.
	 */
	public String getDeviceAndAppID()
	{
		/* Compute device ID. */
		DRMProcessorClient rmsdk = DRMProcessorClient.getInstance();
		// The device part of the UUID name is the DRM fingerprint bytes in Base64 without line
		// breaks, joined to the package name with "&" before hashing.
		byte[] base64Data = rmsdk.getDeviceFingerprint();
		// NO_WRAP keeps the encoded fingerprint on one line, so the same bytes always give the
		// same name and the same UUID.
		String device = Base64.encodeToString(base64Data, Base64.NO_WRAP);

		/* Compute app ID. */
		String app = dlreader.getPackageName();

		/* Create device_and_app_id using the device ID and app ID. */
		String combined = String.format("%s&%s", device, app);

		/* Create a UUID namespace object using our app's namespace. */
		UUID namespace = new UUID(URN_NAMESPACE_DEVICE_APP_ID);

		/* Generate the UUID. */
		UUID ret = UUID.nameUUIDFromString(combined, namespace, "SHA1");

		/* Return the UUID's string representation. */
		return ret.toString();
	}

	/* Build an access token request and store it as pending for this user. */
	private void generateAccessTokenRequest(RequestToken token, byte[] challengeResponse, RMActivationRecord record)
	{
		// Construct StoprAccessTokenRequest.
		// This entity stores data necessary to make the request, and is
		// retrieved later through getAccessTokenRequest.
		StoprAccessTokenRequest param = new StoprAccessTokenRequest();

		// The request ID from the token is carried into the request so the response can be tied to
		// it.
		String requestID = token.getRequestID();
		param.setRequestID(requestID);

		// Store user UUID.
		String userUUID = token.getUserUUID();
		// This user UUID is also the map key below, exactly as the token supplies it.
		param.setUserUUID(userUUID);

		// Encode challenge response in base64.
		String challengeResponseEncoded = Base64.encodeToString(challengeResponse, Base64.NO_WRAP);
		// Binary values are Base64 encoded with NO_WRAP so each fits on one line in a string
		// field.
		param.setChallengeResponse(challengeResponseEncoded);

		// Store user certificate and authentication certificate.
		byte[] userCert = record.getUserCertificate();
		String userCertEncoded = Base64.encodeToString(userCert, Base64.NO_WRAP);
		// The certificates come from the activation record that matched this user in
		// receiveRequestToken.
		param.setUserCertificate(userCertEncoded);

		byte[] authCert = record.getAuthenticationCertificate();
		String authCertEncoded = Base64.encodeToString(authCert, Base64.NO_WRAP);
		param.setAuthenticationCertificate(authCertEncoded);

		// Store username and authentication method.
		String username = record.getUsername();
		param.setUsername(username);

		String method = record.getAuthProvider();
		// The authentication method is the activation record's auth provider.
		param.setMethod(method);

		// Store device ID.
		DRMProcessorClient rmsdk = DRMProcessorClient.getInstance();
		byte[] deviceID = rmsdk.getDeviceFingerprint();
		String deviceIDEncoded = Base64.encodeToString(deviceID, Base64.NO_WRAP);
		// The same fingerprint used in getDeviceAndAppID is sent here as Base64 rather than turned
		// into a UUID.
		param.setDeviceID(deviceIDEncoded);

		// Store application ID.
		String applicationID = dlreader.getPackageName();
		param.setApplicationID(applicationID);

		// Store application version.
		String applicationVersion = dlreader.getResources().getString(R.string.productVersionNum);
		// The version and name strings come from the application's resources.
		param.setApplicationVersion(applicationVersion);

		// Store application name.
		String applicationName = dlreader.getResources().getString(R.string.app_name);
		param.setApplicationName(applicationName);

		// Store request in map where it will be retrieved.
		pendingAccessTokenRequests.put(userUUID, param);
	}
}
