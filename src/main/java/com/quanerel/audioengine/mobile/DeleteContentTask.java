package com.quanerel.audioengine.mobile;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.quanerel.audioengine.ContentEngine;
import com.quanerel.audioengine.exceptions.ContentNotFoundException;
import com.quanerel.audioengine.mobile.util.StorageUtils;
import com.quanerel.audioengine.model.AudioEngineError;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.DownloadError;
import com.quanerel.audioengine.model.DownloadEvent;
import com.quanerel.audioengine.model.DownloadStatus;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import retrofit.Response;

import timber.log.Timber;

/**
 * This class is used to delete content.
 * <p/>
 * It can also delete all content when no content id is supplied.
 */
public class DeleteContentTask extends AsyncTask<Void, Void, Void> {

    /**
     * The Download Engine.
     */
    @Inject
    DownloadEngine mDownloadEngine;

    /**
     * The Log tag.
     */
    private static final String TAG = "DeleteContentTask";

    /**
     * The Content Engine.
     */
    @Inject
    ContentEngine mContentEngine;

    /**
     * The Persistence Engine.
     */
    @Inject
    PersistenceEngine mPersistenceEngine;

    /**
     * Whether an error occurred.
     */
    private Boolean mError;

    /**
     * The Download Error.
     */
    private DownloadError mDownloadError;

    /**
     * The Content associated with this task.
     */
    private Content mContent;

    /**
     * The Content Id associated with this task.
     */
    private String mContentId;

    /**
     * Should we delete all content?
     */
    private Boolean mDeleteAll;

    /**
     * Instantiates a new Delete content task.
     */
    public DeleteContentTask() {
        // Passing no content id selects delete-all mode; doInBackground turns a null mContentId
        // into mDeleteAll = true.
        this.mContentId = null;
        this.mError = false;
        mDeleteAll = false;

        // Injection has to run in the constructor, because doInBackground reads the engines and
        // nothing else assigns them.
        AudioEngine.getMobileEngineComponent().inject(this);
    }

    /**
     * Instantiates a new Delete content task.
     *
     * @param contentId the content id to be deleted.
     */
    public DeleteContentTask(String contentId) {
        // A null contentId here acts the same as the no-argument constructor and deletes all
        // content.
        this.mContentId = contentId;
        this.mError = false;
        mDeleteAll = false;

        AudioEngine.getMobileEngineComponent().inject(this);
    }

    /**
     * If a contentId was supplied, then deletes that contentId from the device otherwise deletes all content.
     *
     * @param params the params
     * @return the void
     */
    @Override
    protected Void doInBackground(Void... params) {
        DownloadStatus status = DownloadStatus.NOT_DOWNLOADED;

        StorageUtils storageUtils = new StorageUtils();

        // The id alone decides the mode, so mDeleteAll is only ever set on this background path.
        if (mContentId == null) {
            mDeleteAll = true;
        } else {
            // Not deleting all...

            // Get content from DB
            if (!mPersistenceEngine.contains(new Content(mContentId))) {
                // Not in our DB, retrieve it from the mobile service
                Response<Content> contentResponse;

                try {
                    // This blocks the worker thread until the first response arrives. It is
                    // allowed only because doInBackground runs off the main thread.
                    contentResponse = mContentEngine.content(mContentId).toBlocking().first();
                } catch (Exception e) {
                    Timber.tag(TAG).e(e.getMessage());
                    mError = true;
                    // mContent is still null at this point, so the error carries no content.
                    mDownloadError = new DownloadError(DownloadError.ERROR_GETTING_AUDIO_FILE, null, mContent, null);
                    return null;
                }

                // The content is cached locally only on success. getContent below then finds it in
                // the persistence engine.
                if (contentResponse.isSuccess()) {
                    // Update content in DB
                    mPersistenceEngine.put(contentResponse.body());
                } else {
                    // Whoops. Something bad happened getting this book.
                    processRetrofitError(contentResponse);
                    // processRetrofitError has already set mError, so onPostExecute reports the
                    // error and deletes nothing.
                    return null;
                }
            }

            // Grab what we got
            mContent = mPersistenceEngine.getContent(mContentId).toBlocking().first();
            // The chapters are loaded now so that updateDownloadStatus can mark each one
            // NOT_DOWNLOADED after the files are gone.
            mContent.chapters = mPersistenceEngine.getChapters(mContentId).toBlocking().first();
        }

        // If we're trying to delete a single book, see if we even have it downloaded in the first place
        if (!mDeleteAll) {
            try {
                Timber.tag(TAG).d("Getting current status...");
                // The returned status is not used later. This call matters because it can throw
                // when the content is unknown, which stops the delete.
                status = mDownloadEngine.getStatus(mContentId);
                Timber.tag(TAG).d("Current status is " + status);
            } catch (ContentNotFoundException e) {
                Timber.tag(TAG).w(e.getMessage() + " trying to delete content.");
                // Setting mError makes onPostExecute report this error and skip the status update.
                mError = true;
                mDownloadError = new DownloadError(DownloadError.CONTENT_NOT_FOUND, null, mContent, null);
                return null;
            }
        }

        // Delete the files
        File dir;
        if (!mDeleteAll) {
            // This is a single title delete
            Timber.tag(TAG).d("Deleting audio for " + mContentId);
            dir = storageUtils.getContentDirectory(AudioEngine.getContext(), mContentId);
            Timber.tag(TAG).d("Directory is " + dir.toString());
        } else {
            // This is a delete all
            Timber.tag(TAG).d("No content id supplied.");
            // In delete-all mode the whole audio root is removed, not a single content folder.
            dir = storageUtils.getAudioRootDirectory(AudioEngine.getContext());
            Timber.tag(TAG).d("Directory is " + dir.toString());
        }

        delete(dir);

        return null;
    }

    /**
     * After the delete runs, updates all this title or all titles download statues depending on what happened.
     *
     * @param _void the _void
     */
    @Override
    protected void onPostExecute(Void _void) {
        // If there was an error, send an event to our listener.
        if (!mError) {
            Timber.tag(TAG).i("Updating download status now.");
            // This runs on the main thread after the files are deleted, so the stored status
            // matches what is on disk.
            updateDownloadStatus();

            if (!mDeleteAll) {
                mDownloadEngine.notifyDownloadEvent(new DownloadEvent(DownloadEvent.DELETE_COMPLETE, null, mContent, null));
            } else {
                mDownloadEngine.notifyDownloadEvent(new DownloadEvent(DownloadEvent.DELETE_ALL_CONTENT_COMPLETE, null, null, null));
            }
        } else {
            // Send an event
            if (!mDeleteAll) {
                mDownloadEngine.notifyDownloadError(mDownloadError);
            } else {
                mDownloadEngine.notifyDownloadError(mDownloadError);
            }
        }
    }

    /**
     * Processes an error in the call to API.
     *
     * @param response the original response
     */
    private void processRetrofitError(Response response) {
        Timber.tag(TAG).e("HTTP Error getting playlist: " + response.code());

        if (response.code() == 403) {
            // Ooops. Something is wrong with the user.
            // Let's check to see if there was a message we can use
            if (response.body() != null) {
                // A 403 with a body is cast to AudioEngineError to pass on its message. This
                // assumes the body has that type.
                mDownloadError = new DownloadError(DownloadError.FORBIDDEN, ((AudioEngineError) response.body()).message, mContent, null);
            } else {
                mDownloadError = new DownloadError(DownloadError.UNAUTHORIZED, null, mContent, null);
            }
        } else if (response.code() == 401) {
            // Ooops. Something is wrong with the token.
            // Again, if we have a message, let's use it.
            if (response.body() != null) {
                mDownloadError = new DownloadError(DownloadError.UNAUTHORIZED, ((AudioEngineError) response.body()).message, mContent, null);
            } else {
                mDownloadError = new DownloadError(DownloadError.UNAUTHORIZED, null, mContent, null);
            }
        } else if (response.code() == 404) {
            // We don't know what the book was so we have to pass a null here
            mDownloadError = new DownloadError(DownloadError.CONTENT_NOT_FOUND, null, mContent, null);
        } else {
            mDownloadError = new DownloadError(DownloadError.HTTP_ERROR, null, mContent, null);
        }

        // Setting this flag makes onPostExecute take the error branch and skip the status update.
        mError = true;
    }

    /**
     * Updates the download status of the container supplied to this class.
     */
    private void updateDownloadStatus() {
        ContentValues cv = new ContentValues();
        // One ContentValues object is shared by every chapter update, so each chapter gets the
        // same value.
        cv.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());

        if (!mDeleteAll) {
            Timber.tag(TAG).d("Updating in persistence engine now.");

            // Update all chapter status
            for (Chapter chapter : mContent.chapters) {
                Timber.tag(TAG).d("Updating " + chapter + " to NOT_DOWNLOADED");
                mPersistenceEngine.update(chapter, cv);
            }
        } else {
            // Update all chapter status
            mPersistenceEngine.updateAllChapters(cv);
        }
    }

    /**
     * Recursively deletes all files contained in the path passed in.
     * <p/>
     * The path is renamed with a timestamp suffix before its contents are deleted.
     *
     * @param path the path
     */
    void delete(File path) {
        if (path != null) {
            // The path is renamed first by appending the epoch milliseconds, for example
            // "/audio/abc" becomes "/audio/abc1700000000000". Later lookups of the original path
            // then stop finding it while the tree is being removed.
            File newName = new File(path.getAbsolutePath() + System.currentTimeMillis());
            // The result of renameTo is ignored. If the rename fails, newName does not exist and
            // nothing is deleted.
            path.renameTo(newName);

            if (newName.exists() && newName.isFile()) {
                newName.delete();
            } else if (newName.exists() && newName.isDirectory()) {
                // listFiles can return null for a directory that cannot be read, and this loop
                // would then throw.
                for (File child : newName.listFiles()) {
                    if (child.isDirectory()) {
                        // Each subdirectory is renamed and emptied by the recursive call before it
                        // is removed.
                        delete(child);
                    } else {
                        child.delete();
                    }
                }
                // The directory is removed last because File.delete only succeeds on an empty
                // directory.
                newName.delete();
            }
        }
    }
}
