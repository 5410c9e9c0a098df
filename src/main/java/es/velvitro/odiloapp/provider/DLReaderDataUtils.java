/*
 * Maps a cloud Annotation onto one row of the bookmarks table as ContentValues, keyed by the
 * column names defined in DLReaderDataCommon.Bookmarks, so the result can be handed to the content
 * provider for an insert or update.
 */
package es.velvitro.odiloapp.provider;

import android.content.ContentValues;

import com.peldevo.cloud.Annotation;

public class DLReaderDataUtils {

    /**
     * Copies each annotation field into its matching Bookmarks column, producing a fresh
     * ContentValues on every call.
     */
    public static ContentValues toContentValues(Annotation currentAnnotation) {
        ContentValues mInitialValues = new ContentValues();
        mInitialValues.put(DLReaderDataCommon.Bookmarks.APP_ID, currentAnnotation.getAppID());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.APP_NAME, currentAnnotation.getAppName());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.CLOUD_DATE_LAST_MODIFIED, currentAnnotation.getModified());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.DATE_LAST_MODIFIED, currentAnnotation.getDateModified());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.CLOUD_UUID, currentAnnotation.getUuid());
        // The vector clock is stored as JSON text, because the VCLOCK column holds a string rather
        // than a structured value.
        mInitialValues.put(DLReaderDataCommon.Bookmarks.VCLOCK, currentAnnotation.getVclock().toJSON().toString());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.DEVICE_ID, currentAnnotation.getDeviceID());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.DEVICE_NAME, currentAnnotation.getDeviceName());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.NOTE, currentAnnotation.getNotes());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.PAGE_NUMBER, currentAnnotation.getStartPageNumber());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.START_LOCATION, currentAnnotation.getStartLocation());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.COLOR, currentAnnotation.getColor());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.END_LOCATION, currentAnnotation.getEndLocation());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.CONTENT, currentAnnotation.getSelectedText());
        // The deletion flag is stored as the integer 1 for true and 0 for false, matching the
        // integer type of CLOUD_DELETION_IS_PENDING.
        mInitialValues.put(DLReaderDataCommon.Bookmarks.CLOUD_DELETION_IS_PENDING, currentAnnotation.isDeleted() ? 1 : 0);
        mInitialValues.put(DLReaderDataCommon.Bookmarks.BOOK_UUID, currentAnnotation.getBookUUID());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.BOOKMARK_TYPE, currentAnnotation.getAnnotationType());
        mInitialValues.put(DLReaderDataCommon.Bookmarks.CLOUD_URL, currentAnnotation.getCloudURL());
        return mInitialValues;
    }

}
