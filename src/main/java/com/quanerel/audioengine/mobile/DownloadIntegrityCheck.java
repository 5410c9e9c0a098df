/*
 * Reconciles the recorded download status of each chapter of one content item with what is on
 * storage, off the main thread. doInBackground loads the chapters and handles two cases. A
 * DOWNLOADED chapter whose audio file is missing, or whose file length differs from its recorded
 * size, becomes NOT_DOWNLOADED. A DOWNLOADING chapter with no entry in DownloadEngine's static
 * task map becomes PAUSED. In the last two cases the chapter file is deleted. onPostExecute then
 * removes this task from DownloadIntegrityChecker's shared list, which the checker waits on.
 */
package com.quanerel.audioengine.mobile;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.quanerel.audioengine.mobile.util.StorageUtils;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.DownloadStatus;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Intended to check the integrity of one Content for Downloads.
 *
 * @hide
 */
public class DownloadIntegrityCheck extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "DownloadIntegrityCheck";

    @Inject
    PersistenceEngine mPersistenceEngine;

    @Inject
    DownloadEngine mDownloadEngine;

    private Content mContent;

    private StorageUtils mStorageUtils;

    /**
     * Constructor
     *
     * @param content Content to check for integrity.
     */
    public DownloadIntegrityCheck(Content content) {
        // Injection happens inside the constructor, so both engines are set before doInBackground
        // can use them.
        AudioEngine.getMobileEngineComponent().inject(this);

        mContent = content;
        mStorageUtils = new StorageUtils();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ContentValues values = new ContentValues();

        Timber.tag(TAG).i("Checking integrity for " + mContent.contentId);

        // toBlocking().first() blocks this background thread until the first chapter list is
        // emitted.
        List<Chapter> chapters = mPersistenceEngine.getChapters(mContent.contentId).toBlocking().first();
        for (Chapter chapter : chapters) {

            Timber.tag(TAG).i("Checking chapter " + chapter + ". Status is currently " + chapter.downloadStatus);

            // An IOException from any step below is only logged, and the loop moves on to the next
            // chapter.
            try {
                File file = mStorageUtils.getChapterFile(AudioEngine.getContext(), chapter);

                Timber.tag(TAG).d("File size is " + file.length() + " and encrypted size is " + chapter.size);

                // The branches are tested in order and at most one runs; the missing-file test
                // comes first, so a DOWNLOADED chapter with no audio file is demoted without a
                // delete call.
                if (chapter.downloadStatus == DownloadStatus.DOWNLOADED
                        && !mStorageUtils.audioFileExists(AudioEngine.getContext(), chapter)) {
                    Timber.tag(TAG).d("No audio file for " + chapter);

                    values.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());

                    Timber.tag(TAG).i("Changing status to " + DownloadStatus.NOT_DOWNLOADED);

                    // values only ever holds the downloadStatus key and is reused across chapters,
                    // each put overwriting the previous status.
                    mPersistenceEngine.update(chapter, values);
                } else if (chapter.downloadStatus == DownloadStatus.DOWNLOADED
                        && file.length() != chapter.size.intValue()) {

                    // Example: a recorded size of 5000 and a file length of 4096 lands here, so
                    // the file is deleted and the chapter marked NOT_DOWNLOADED.
                    Timber.tag(TAG).d("File size is " + file.length() + " and encrypted size is " + chapter.size);
                    Timber.tag(TAG).d("Audio file not right size for " + chapter);

                    mStorageUtils.delete(file);

                    values.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());

                    Timber.tag(TAG).i("Changing status to " + DownloadStatus.NOT_DOWNLOADED);

                    mPersistenceEngine.update(chapter, values);
                } else if (chapter.downloadStatus == DownloadStatus.DOWNLOADING
                        && !DownloadEngine.mDownloadTasks.containsKey(mDownloadEngine.getTaskId(chapter))) {

                    // A DOWNLOADING chapter whose task id has no entry in
                    // DownloadEngine.mDownloadTasks is treated as stalled: it is set to PAUSED and
                    // its file removed.
                    Timber.tag(TAG).i("Status" +
                            " is DOWNLOADING and there is no current downloading task.");

                    values.put("downloadStatus", DownloadStatus.PAUSED.name());

                    Timber.tag(TAG).i("Changing status to " + DownloadStatus.PAUSED);

                    mStorageUtils.delete(file);

                    mPersistenceEngine.update(chapter, values);
                } else {
                    Timber.tag(TAG).i("Status is " + chapter.downloadStatus + ". Doing nothing.");
                }
            } catch (IOException ioException) {
                Timber.tag(TAG).e("Exception checking download status: " + ioException.getMessage());
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Timber.tag(TAG).i("Check done for " + mContent + ". Removing check task from list.");

        // onPostExecute runs on the main thread; once every check has removed itself, the
        // checker's wait loop ends.
        DownloadIntegrityChecker.mDownloadIntegrityChecks.remove(this);
    }
}
