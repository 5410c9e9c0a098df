/*
 * Uploads, from a background thread, the reading locations and annotations that the local content
 * provider marks as unsynced, then signs the classroom user out. doInBackground reads the books to
 * map book ids to annotation URLs and to find the user id. It builds one upload operation per
 * unsynced location or annotation and submits them one at a time, blocking on a latch for each
 * result. Depending on the outcome and the completeLogout flag it calls executeLogout, which
 * removes the account, the local books, the provider rows and the tokens. onPostExecute or
 * onCancelled then broadcasts the result code locally under ACTION_COMPLETED.
 */
package com.peldevo.reader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.peldevo.cloud.Annotation;
import com.peldevo.cloud.CloudAdapter;
import com.peldevo.cloud.CloudError;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.ReadingLocation;
import com.peldevo.cloud.RestrictedCloudOperation;
import com.peldevo.cloud.UploadAnnotationOperation;
import com.peldevo.cloud.UploadLocationOperation;
import com.peldevo.cloud.VectorClock;
import com.peldevo.reader.jni.RMLog;

import es.velvitro.odiloapp.provider.DLReaderDataCommon;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 *  Classroom Logout
 *  
 *  Uploads unsynced reading locations and annotations, then removes the classroom account
 *  and its local data. The outcome is broadcast locally with ACTION_COMPLETED.
 */

class ClassroomLogoutTask extends AsyncTask<Boolean, Void, Integer> {
    private static final String TAG = "DL Reader [ClassroomLogoutTask]";

    /** seconds to wait for each upload before aborting the logout. */
    private static final int uploadWaitTime = 10;

    /**
     * Result codes sent as EXTRA_LOGOUT_RESULT: a negative value means executeLogout did not run,
     * and a positive value means it did.
     */
    public static final int LOGOUT_ABORTED_TASK_CANCELLED = -3;
    public static final int LOGOUT_ABORTED_THREAD_INTERRUPTED = -2;
    public static final int LOGOUT_ABORTED_DATA_NOT_SYNCED = -1;
    public static final int LOGOUT_SUCCESSFUL = 1;
    public static final int LOGOUT_SUCCESSFUL_DATA_NOT_SYNCED = 2;

    public static final String EXTRA_LOGOUT_RESULT = "LogoutResult";
    public static final String ACTION_COMPLETED = "com.peldevo.reader.ClassroomLogoutCompleted";

    /**
     * Supplies the content resolver, resources, network state, cloud submission and account type
     * used throughout the task.
     */
    private DLReaderApplication dlreader;
    
    public ClassroomLogoutTask(DLReaderApplication dlreader) {
        this.dlreader = dlreader;
    }

    @Override
    protected Integer doInBackground(Boolean... params) {
        // Stays null while every step succeeds; the first abort reason sets it, and later steps
        // check for null before doing anything.
        Integer result = null;
        // Taken from the first book row with a non-empty cloud_user_id, with the URN UUID prefix
        // removed; it stays null if there are no books, and it is passed to every upload.
        String userUUID = null;
        ContentResolver resolver = dlreader.getContentResolver();
        // When true, the logout goes ahead even if data could not be uploaded, except after an
        // interruption or a cancellation.
        boolean completeLogout = params[0];

        /* get annotations path so we can create annotation upload operations */
        
        SparseArray<String> annotationPaths = new SparseArray<String>();

        String[] bookProjection = {
            "_id",
            "cloud_annotations_url",
            "cloud_user_id"
        };
        
        // Every book row is read, with no selection, to map its _id to its annotations URL for
        // annotations that have no URL of their own.
        Cursor bookCursor = resolver.query(
                DLReaderDataCommon.Books.getContentURI(dlreader),
                bookProjection,
                null,
                null,
                null
        );

        if (bookCursor != null) {
            while (bookCursor.moveToNext()) {
                if (TextUtils.isEmpty(userUUID)) {
                    userUUID = bookCursor.getString(bookCursor.getColumnIndex("cloud_user_id"));
                    userUUID = CloudService.removePrefix(userUUID, CloudService.PREFIX_URN_UUID);
                }
                int bookID = bookCursor.getInt(bookCursor.getColumnIndex("_id"));
                String annotationsPath = bookCursor.getString(bookCursor.getColumnIndex("cloud_annotations_url"));
                annotationPaths.put(bookID, annotationsPath);
            }
            bookCursor.close();
        }

        // Holds location and annotation uploads together; a HashSet gives no iteration order, so
        // the uploads run in no fixed order.
        HashSet<RestrictedCloudOperation> uploadOperations = new HashSet<RestrictedCloudOperation>();

        /* get reading locations to sync */
        
        String[] locationProjection = {
                "books.date_last_read",
                "books.location_last_read",
                "books.cloud_reading_locations_url",
                "books.cloud_uuid",
                "books.page_number_last_read"
        };

        String appID = dlreader.getPackageName();

        // The device fingerprint, Base64-encoded without line breaks, is the device_id that
        // location rows are matched on, together with this app's package name.
        byte[] fingerprintBin = DRMProcessorClient.getInstance().getDeviceFingerprint();
        String deviceID = Base64.encodeToString(fingerprintBin, Base64.NO_WRAP);

        // Picks locations for this app and device whose book was read after the recorded
        // last_read_time; the last test compares two columns, so only the two ids are bound as
        // arguments.
        String locationSelection = String.format("(%s=?) AND (%s=?) AND (%s > %s)",
                "app_id", "device_id", 
                "books.date_last_read", "last_read_time"
        );

        String[] locationSelectionArgs = {
                appID,
                deviceID
        };

        Cursor locationCursor = resolver.query(
                DLReaderDataCommon.ReadingLocations.getContentURI(dlreader),
                locationProjection, 
                locationSelection, 
                locationSelectionArgs, 
                null
        );

        if (locationCursor != null) {
            while (locationCursor.moveToNext()) {
                long localLastReadTime = locationCursor.getLong(locationCursor.getColumnIndex("date_last_read"));
                String lastReadLocation = locationCursor.getString(locationCursor.getColumnIndex("location_last_read"));
                String cloudReadingLocationsURL = locationCursor.getString(locationCursor.getColumnIndex("cloud_reading_locations_url"));
                String cloudUUID = locationCursor.getString(locationCursor.getColumnIndex("cloud_uuid"));
                double lastReadPageNumber = locationCursor.getDouble(locationCursor.getColumnIndex("page_number_last_read"));

                // Each row becomes one upload to the book's reading locations URL, keyed by the
                // book's cloud UUID and carrying the bookmark, the last read time and the page
                // number.
                ReadingLocation location = new ReadingLocation();
                location.setBookmark(lastReadLocation);
                location.setLastReadTime(localLastReadTime);
                location.setPageNumber(lastReadPageNumber);

                UploadLocationOperation operation = new UploadLocationOperation(location, cloudReadingLocationsURL, cloudUUID);
                uploadOperations.add(operation);
            }
            locationCursor.close();
        }

        /* get annotations to sync */

        String[] annotationProjection = {
                "vclock",
                "cloud_uuid",
                "date_last_modified",
                "cloud_deletion_is_pending",
                "note",
                "page_number",
                "color",
                "bookmark_type",
                "start_location",
                "end_location",
                "content",
                "cloud_url",
                "book_id"
        };

 
        // Selects annotations that were never uploaded (no cloud modification date) or that
        // changed locally after their last cloud modification; nothing is bound, so the arguments
        // are null.
        String annotationSelection = String.format(
                "(%s IS NULL) OR (%s > %s)", 
                "cloud_date_last_modified", "date_last_modified", "cloud_date_last_modified"
        );

        String[] annotationSelectionArgs = null;
        Cursor annotationCursor = resolver.query(
                DLReaderDataCommon.Bookmarks.getContentURI(dlreader), 
                annotationProjection, 
                annotationSelection, 
                annotationSelectionArgs, 
                null
        );

        if (annotationCursor != null) {
            while (annotationCursor.moveToNext()) {
                String vclockJSON = annotationCursor.getString(annotationCursor.getColumnIndex("vclock"));
                VectorClock vclock;
                try {
                    // A vclock that fails to parse is logged, and the annotation is still uploaded
                    // with a null clock rather than skipped.
                    vclock = VectorClock.fromJSON(vclockJSON);
                } catch (JSONException e) {
                    RMLog.w(TAG, String.format("Could not serialize VectorClock from %s", vclockJSON));
                    vclock = null;
                }
                
                String uuid = annotationCursor.getString(annotationCursor.getColumnIndex("cloud_uuid"));
                long dateModified = annotationCursor.getLong(annotationCursor.getColumnIndex("date_last_modified"));
                // Any non-zero flag marks the annotation as deleted, so a pending deletion is
                // uploaded like any other change.
                boolean deleted = annotationCursor.getInt(annotationCursor.getColumnIndex("cloud_deletion_is_pending")) == 0 ? false : true;
                String notes = annotationCursor.getString(annotationCursor.getColumnIndex("note"));
                double startPageNumber = annotationCursor.getDouble(annotationCursor.getColumnIndex("page_number"));
                String annotationType = annotationCursor.getString(annotationCursor.getColumnIndex("bookmark_type"));
                String startLocation = annotationCursor.getString(annotationCursor.getColumnIndex("start_location"));
                String endLocation = annotationCursor.getString(annotationCursor.getColumnIndex("end_location"));
                String selectedText = annotationCursor.getString(annotationCursor.getColumnIndex("content"));
                String color = annotationCursor.getString(annotationCursor.getColumnIndex("color"));

                // Highlights stored without a color get the app's default highlight color as
                // #RRGGBB; the mask drops the alpha byte, so 0xFF336699 becomes #336699.
                if (annotationType.equals("highlight") && TextUtils.isEmpty(color)) {
                    int defaultColor = dlreader.getResources().getColor(R.color.textHighlightColor);
                    color = String.format("#%06X", (0xFFFFFF & defaultColor));
                }

                String annotationPath = annotationCursor.getString(annotationCursor.getColumnIndex("cloud_url"));
                // An annotation with no URL of its own falls back to its book's annotations URL
                // from the map built above; if that book is not in the map, the path is null.
                if (TextUtils.isEmpty(annotationPath)) {
                    int bookID = annotationCursor.getInt(annotationCursor.getColumnIndex("book_id"));
                    annotationPath = annotationPaths.get(bookID);
                }

                Annotation annotation = new Annotation();
                annotation.setVclock(vclock);
                annotation.setUuid(uuid);
                annotation.setDateModified(dateModified);
                annotation.setDeleted(deleted);
                annotation.setNotes(notes);
                annotation.setStartPageNumber(startPageNumber);
                annotation.setColor(color);
                annotation.setAnnotationType(annotationType);
                annotation.setStartLocation(startLocation);
                annotation.setEndLocation(endLocation);
                annotation.setSelectedText(selectedText);

                UploadAnnotationOperation operation = new UploadAnnotationOperation(annotation, annotationPath);
                uploadOperations.add(operation);
            }
            annotationCursor.close();
        }

        // Checked before any network work, so a cancellation during the queries skips the uploads.
        if (isCancelled()) {
            result = LOGOUT_ABORTED_TASK_CANCELLED;
        }

        if (result == null && !uploadOperations.isEmpty()) {
            RMLog.d(
                    TAG, 
                    String.format("Attempting to sync %d items before logging out of classroom...", uploadOperations.size())
            );
            
            // Network state is checked once; when there is unsent data and no network, the logout
            // aborts without trying any upload.
            if (dlreader.isOnline()) {
                // Operations run strictly one after another: each is submitted, then this thread
                // blocks until a callback fires or the wait runs out, so three operations can take
                // up to 30 seconds.
                for (final RestrictedCloudOperation operation : uploadOperations) {
                    final CountDownLatch latch = new CountDownLatch(1);
                    // A one-element array, so that the anonymous error adapter can change the
                    // flag; it starts true and only an error sets it false.
                    final Boolean[] operationSucceeded = new Boolean[1];
                    operationSucceeded[0] = true;
                    
                    dlreader.submitCloudOperation(
                            operation, 
                            userUUID,
                            1,
                            new CloudAdapter() {
                                // Either success callback releases the latch, whichever kind of
                                // operation was submitted.
                                @Override
                                public void receiveUploadLocationResult(String userUUID,
                                        ReadingLocation readingLocation) {
                                    latch.countDown();
                                }

                                @Override
                                public void receiveUploadAnnotationResult(String userUUID,
                                        Annotation annotation) {
                                    latch.countDown();
                                } },
                                 new CloudAdapter() {
                                    @Override
                                    public void receiveError(CloudError error,
                                            Intent continuation) {
                                        // The failure is recorded before the latch is released, so
                                        // the check after await sees it.
                                        operationSucceeded[0] = false;
                                        latch.countDown();
                                    } }
                    );

                    try {
                        // A timeout or a reported error stops the loop at the first failing item,
                        // and the remaining items are not submitted.
                        if (!latch.await(uploadWaitTime, TimeUnit.SECONDS)) {
                            RMLog.i(TAG, "Classroom logout task timed out. Aborting logout!");
                            result = LOGOUT_ABORTED_DATA_NOT_SYNCED;
                            break;                        
                        } else if (!operationSucceeded[0]) {
                            RMLog.i(TAG, "Failed to upload unsent data. Aborting logout!");
                            result = LOGOUT_ABORTED_DATA_NOT_SYNCED;
                            break;
                        }
                    } catch (InterruptedException e) {
                        // Interruption is kept apart from a sync failure because it never leads to
                        // a logout, even when completeLogout is true.
                        RMLog.i(TAG, "Classroom logout task was interrupted. Aborting logout!");
                        result = LOGOUT_ABORTED_THREAD_INTERRUPTED;
                        break;
                    }
                }
            } else {
                RMLog.w(TAG, "Could not log out. There is unsent data and the network is unavailable.");
                result = LOGOUT_ABORTED_DATA_NOT_SYNCED;
            }
            
        }

        // Cancellation is checked again because the uploads may have taken many seconds.
        if (result == null && isCancelled()) {
            result = LOGOUT_ABORTED_TASK_CANCELLED;
        }

        // With no abort reason the logout runs normally; with one, only a data-not-synced abort
        // combined with completeLogout still logs out, and it is reported as
        // LOGOUT_SUCCESSFUL_DATA_NOT_SYNCED.
        if (result == null) {            
            executeLogout();
            result = LOGOUT_SUCCESSFUL;
        } else if (completeLogout && result != LOGOUT_ABORTED_THREAD_INTERRUPTED && result != LOGOUT_ABORTED_TASK_CANCELLED) {
            RMLog.i(TAG, "Classroom logout task could not upload data. Continuing logout as requested.");
            executeLogout();
            result = LOGOUT_SUCCESSFUL_DATA_NOT_SYNCED;
        }

        return result;
    }

    /**
     * Runs on the main thread and broadcasts the code returned by doInBackground through
     * LocalBroadcastManager, so only this process receives it.
     */
    @Override
    protected void onPostExecute(Integer result) {
        Intent broadcast = new Intent(ACTION_COMPLETED);
        broadcast.putExtra(EXTRA_LOGOUT_RESULT, result);

        LocalBroadcastManager.getInstance(dlreader).sendBroadcast(broadcast);
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the broadcast
     * carries LOGOUT_ABORTED_TASK_CANCELLED whatever doInBackground returned.
     */
    @Override
    protected void onCancelled() {
        Intent broadcast = new Intent(ACTION_COMPLETED);
        broadcast.putExtra(EXTRA_LOGOUT_RESULT, LOGOUT_ABORTED_TASK_CANCELLED);

        LocalBroadcastManager.getInstance(dlreader).sendBroadcast(broadcast);
    }
    
    /**
     * Signs out by removing the classroom account, deleting the downloaded book files, emptying
     * the book, bookmark and reading location tables, and clearing the stored access tokens.
     */
    private void executeLogout() {
        /* 
         * Remove the classroom account from the AccountManager
         */
        
        AccountManager manager = AccountManager.get(dlreader);
        Account[] accounts = manager.getAccountsByType(dlreader.getClassroomAccountType());
        
        // The account is removed only when exactly one of the classroom type exists; with none or
        // several, an error is logged but all local data below is still cleared. removeAccount is
        // asynchronous, and its result is not awaited.
        if (accounts.length == 1) {
            Account acc = accounts[0];
            manager.removeAccount(acc, null, null);
        } else {
            Log.e(TAG, "Account not found");
        }
        /*
         * Clear data for previous classroom account 
         */
        
        /* remove books */
        dlreader.clearBooksDirectory();
        
        /* remove all book records, annotations and reading locations */
        ContentResolver resolver = dlreader.getContentResolver();
        // Null selections delete every row in each table, not only the rows of one user.
        resolver.delete(DLReaderDataCommon.Books.getContentURI(dlreader), null, null);
        resolver.delete(DLReaderDataCommon.Bookmarks.getContentURI(dlreader), null, null);
        resolver.delete(DLReaderDataCommon.ReadingLocations.getContentURI(dlreader), null, null);
        
        /* clear stored access tokens */
        AccessTokenStore.clearTokens(dlreader);
    }
}
