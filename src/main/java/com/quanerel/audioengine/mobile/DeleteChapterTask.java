/*
 * Deletes the audio file of one downloaded chapter off the UI thread and reports the result
 * through the download engine. The constructor stores the identifiers and asks the shared
 * component to inject the persistence and content engines. doInBackground first makes sure the
 * content is stored locally, fetching and saving it if absent, then loads the chapter and removes
 * its file. onPostExecute runs on the main thread and checks the mError flag set in the
 * background: it either marks the chapter NOT_DOWNLOADED and sends DELETE_COMPLETE, or forwards
 * the stored DownloadError.
 */
package com.quanerel.audioengine.mobile;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.quanerel.audioengine.ContentEngine;
import com.quanerel.audioengine.exceptions.ChapterNotFoundException;
import com.quanerel.audioengine.mobile.util.StorageUtils;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.DownloadError;
import com.quanerel.audioengine.model.DownloadEvent;
import com.quanerel.audioengine.model.DownloadStatus;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import retrofit.Response;

import timber.log.Timber;

public class DeleteChapterTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "DeleteChapterTask";
    private DownloadEngine mDownloadEngine;
    private String mContentId;
    private Integer mPartNumber;
    private Integer mChapterNumber;
    /**
     * Written only in doInBackground and read in onPostExecute. AsyncTask runs these two in order,
     * and that is the only ordering the task relies on for this flag and mDownloadError.
     */
    private Boolean mError;
    private DownloadError mDownloadError;
    private Chapter mChapter;

    @Inject
    PersistenceEngine mPersistenceEngine;
    @Inject
    ContentEngine mContentEngine;

    public DeleteChapterTask(DownloadEngine dlEngine, String session, String contentId, Integer partNumber,
            Integer chapterNumber) {
        this.mDownloadEngine = dlEngine;
        this.mContentId = contentId;
        this.mPartNumber = partNumber;
        this.mChapterNumber = chapterNumber;
        this.mError = false;
        // Injection has to happen here, before execute, because doInBackground reads
        // mPersistenceEngine and mContentEngine immediately.
        AudioEngine.getMobileEngineComponent().inject(this);
    }

    @Override
    protected Void doInBackground(Void... params) {
        StorageUtils fileUtil = new StorageUtils();

        //check to see that we have this content
        Timber.tag(TAG).d("Delete chapter task started...");
        // A Content built from the id alone serves as the lookup key. If it is absent, the content
        // is fetched on this background thread and stored, so the chapter query below can find it.
        if (!mPersistenceEngine.contains(new Content(mContentId))) {
            Response<Content> response;
            //if it is not present, fetch it from the content engine
            try {
                // toBlocking().first() waits for the first emission. Any exception thrown while
                // waiting, including a network failure, ends the task on the error path.
                response = mContentEngine.content(mContentId).toBlocking().first();
            } catch (Exception e) {
                Timber.tag(TAG).e(e.getMessage());
                //error getting content, so flag a download error and return
                mError = true;
                mDownloadError = new DownloadError(DownloadError.ERROR_GETTING_AUDIO_FILE, null, null, mChapter);
                return null;

            }
            // On an unsuccessful response the task logs a warning, flags a download error and
            // returns.
            if (response.isSuccess()) {
                //if it is successful
                //call persistence engine to update content in db
                mPersistenceEngine.put(response.body());
            } else {
                String msg = "Exception getting content for chapter delete. " + response.message();
                Timber.tag(TAG).w(msg);
                mError = true;
                mDownloadError = new DownloadError(DownloadError.ERROR_GETTING_AUDIO_FILE, null, null, mChapter);
                return null;
            }
        }


        // Blocks until the persistence engine emits the chapter. Its part and chapter numbers are
        // then used for the status lookup and the file path.
        mChapter = mPersistenceEngine.getChapter(mContentId, mPartNumber, mChapterNumber).toBlocking().first();
        Timber.tag(TAG).d("Got " + mChapter);
        try {
            Timber.tag(TAG).d("Getting current status...");
            // The status is only logged. A ChapterNotFoundException is logged as a warning, and
            // deletion continues anyway.
            DownloadStatus status = mDownloadEngine.getStatus(mContentId, mChapter.partNumber, mChapter.chapterNumber);
            Timber.tag(TAG).d("Current status is " + status);
        } catch (ChapterNotFoundException e) {
            Timber.tag(TAG).w(e.getMessage() + " trying to delete chapter.");
        }

        Timber.tag(TAG).d("Got request to delete " + mChapter);

        try {
            Timber.tag(TAG).d("Getting audio file.");
            // StorageUtils resolves the chapter's file from the app context. An IOException sends
            // the task down the error path; otherwise mError stays false.
            File file = fileUtil.getChapterFile(AudioEngine.getContext(), mChapter);

            Timber.tag(TAG).d("File is " + file.toString() + ". Calling delete.");

            delete(file);
        } catch (IOException e) {
            mError = true;
            mDownloadError = new DownloadError(DownloadError.ERROR_GETTING_AUDIO_FILE, null, null, mChapter);
        }
        return null;
    }

    /**
     * The database update runs before DELETE_COMPLETE is fired, so a listener that reads the
     * chapter on that event already sees NOT_DOWNLOADED.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        //fire event
        if (!mError) {
            updateDownloadStatus();
            mDownloadEngine.notifyDownloadEvent(new DownloadEvent(DownloadEvent.DELETE_COMPLETE, null, null, mChapter));
        } else {
            mDownloadEngine.notifyDownloadError(mDownloadError);
        }

    }

    /**
     * Writes the enum name, the text NOT_DOWNLOADED, into the downloadStatus column of this
     * chapter's row.
     */
    private void updateDownloadStatus() {
        ContentValues values = new ContentValues();
        values.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());
        mPersistenceEngine.update(mChapter, values);
    }

    /**
     * A null file is ignored. Otherwise the entry is first renamed by appending
     * System.currentTimeMillis() to its absolute path, so the original path is freed before
     * deletion starts. For example, a file ch1.mp3 becomes ch1.mp3 followed by the millisecond
     * digits.
     */
    void delete(File file) {
        if (file == null) {
            return;
        }
        //build a unique name for the file
        File delFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
        //rename the file
        file.renameTo(delFile);

        // A plain file is removed directly. A directory is emptied first, because File.delete only
        // removes empty directories.
        if (delFile.exists() && delFile.isFile()) {
            delFile.delete();
        } else if (delFile.exists() && delFile.isDirectory()) {
            //look through all files for delete recursively
            for (File file1 : delFile.listFiles()) {
                // Subdirectories go through this same method, which renames and empties them
                // before they are removed.
                if (file1.isDirectory()) {
                    delete(file1);
                    file1.delete();
                } else {
                    file1.delete();
                }
            }
            delFile.delete();
        }
    }
}
