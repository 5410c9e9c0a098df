/*
 * Runs chapter downloads for audio content and lets callers start, pause, cancel and delete them,
 * and query their status and progress. Each running chapter download is an AsyncTask held in a
 * static table keyed by content id, part number and chapter number. Chapter records from the
 * persistence engine supply statuses and sizes, and files found through StorageUtils supply
 * downloaded byte counts. The task table and the listener list are static, so every instance
 * shares them, and listeners hear about errors, events and progress through the notify methods.
 * When no task matches, pause and cancel start an integrity check and send the event themselves.
 */
package com.quanerel.audioengine.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.quanerel.audioengine.ContentEngine;
import com.quanerel.audioengine.DownloadListener;
import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.exceptions.ChapterNotFoundException;
import com.quanerel.audioengine.exceptions.ContentNotFoundException;
import com.quanerel.audioengine.mobile.util.StorageUtils;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.DownloadError;
import com.quanerel.audioengine.model.DownloadEvent;
import com.quanerel.audioengine.model.DownloadProgressEvent;
import com.quanerel.audioengine.model.DownloadStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.inject.Inject;

import retrofit.Response;

import rx.schedulers.Schedulers;

import timber.log.Timber;

public class DownloadEngine implements com.quanerel.audioengine.DownloadEngine {

    public static final String SERVER_ENCRYPTION = "1";
    public static final String CLIENT_ENCRYPTION = "0";
    public static final String ENCRYPTION_LOCATION = "1";

    private static final String TAG = "DownloadEngine";

    /**
     * Shared by every instance and keyed by getTaskId, for example "book-1-2". Hashtable
     * synchronizes each single call, but a containsKey followed by a get is two separate calls.
     * getStatus(String) treats any key present here as DOWNLOADING.
     */
    public static Hashtable<String, DownloadTask> mDownloadTasks;

    @Inject
    PersistenceEngine mPersistenceEngine;

    @Inject
    ContentEngine mContentEngine;

    private StorageUtils mStorageUtils;

    /**
     * Static, so listeners registered through one instance are notified by all of them. It is a
     * plain ArrayList with no locking.
     */
    protected static ArrayList<DownloadListener> mDownloadListeners;

    /**
     * The static collections are created only when still null, so later instances reuse the
     * existing table and listeners. Dagger injection must run before any method touches
     * mPersistenceEngine or mContentEngine.
     */
    protected DownloadEngine() {
        if (mDownloadTasks == null) {
            mDownloadTasks = new Hashtable<>();
        }
        if (mDownloadListeners == null) {
            mDownloadListeners = new ArrayList<>();
        }
        // field injection of Dagger 2
        AudioEngine.getMobileEngineComponent().inject(this);

        // Set up storage utility
        mStorageUtils = new StorageUtils();
    }


    /**
     * Uses equals through contains, so registering the same listener twice leaves a single entry,
     * and it gets one callback per notification.
     */
    public void registerDownloadListener(DownloadListener downloadListener) {
        if(!mDownloadListeners.contains(downloadListener)) {
            mDownloadListeners.add(downloadListener);
        }
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    public void unregisterDownloadListener(DownloadListener downloadListener) {
        if(mDownloadListeners.contains(downloadListener)) {
            mDownloadListeners.remove(downloadListener);
        }
    }

    @Override
    public void download(@NonNull String contentId, @NonNull Integer partNumber, @NonNull Integer chapterNumber, @Nullable String checkoutId, @Nullable String accountId, @NonNull Boolean continueToNext, @NonNull Boolean wrap) throws AudioEngineException {
        Timber.tag(TAG).i("Request to download " + contentId + ", " + partNumber + ", " + chapterNumber + " for account " + accountId);
        if(partNumber == null) {
            throw new AudioEngineException("Part number cannot be null.");
        }
        if(chapterNumber == null) {
            throw new AudioEngineException("Chapter number cannot be null.");
        }
        // Either id is enough. Both values, along with continueToNext and wrap, are passed
        // unchanged to the DownloadTask and to any recursive call.
        if(checkoutId == null && accountId == null) {
            throw new AudioEngineException("Download requires either checkout id or account id.");
        }
        Chapter chapter = new Chapter(contentId, partNumber, chapterNumber);
        DownloadStatus status = getStatus(contentId, partNumber, chapterNumber);
        Timber.tag(TAG).i("Got status " + status);
        if(status == DownloadStatus.DOWNLOADED) {
            Timber.tag(TAG).i("Downloaded. Continue? " + continueToNext);
            if(continueToNext) {
                // Chains through chapters by recursion: each call that finds the chapter
                // downloaded or downloading calls download again for the next one. The stack grows
                // by one call per consecutive finished chapter. The chain stops when
                // ChapterNotFoundException is caught, which is only logged, so no listener hears
                // that the chain ended.
                try {
                    Timber.tag(TAG).i("Getting next chapter.");
                    Content content = mPersistenceEngine.getContent(chapter.contentId).toBlocking().first();
                    // The chapter list is loaded separately and attached to the content before
                    // getNextChapter runs. Without it, getNextChapter would only see whatever
                    // chapters getContent returned.
                    content.chapters = mPersistenceEngine.getChapters(chapter.contentId).toBlocking().first();
                    Chapter nextChapter = content.getNextChapter(partNumber, chapterNumber);
                    Timber.tag(TAG).i("Calling download for " + nextChapter);
                    download(nextChapter.contentId, nextChapter.partNumber, nextChapter.chapterNumber, checkoutId, accountId, continueToNext, wrap);
                } catch(ChapterNotFoundException cnfe) {
                    Timber.tag(TAG).e("Got ChapterNotFoundException. " + cnfe.getMessage());
                }
            } else {
                Timber.tag(TAG).d(chapter + " already downlaoded. Sending DownloadError.");
                notifyDownloadError(new DownloadError(DownloadError.CHAPTER_ALREADY_DOWNLOADED, null, null, chapter));
            }
        } else if(status == DownloadStatus.DOWNLOADING) {
            Timber.tag(TAG).i("Downloading. Continue? " + continueToNext);
            if(continueToNext) {
                // Same chaining as the DOWNLOADED branch: a chapter that is already downloading is
                // skipped when moving on to the next one.
                try {
                    Timber.tag(TAG).i("Getting next chapter.");
                    Content content = mPersistenceEngine.getContent(chapter.contentId).toBlocking().first();
                    content.chapters = mPersistenceEngine.getChapters(chapter.contentId).toBlocking().first();
                    Chapter nextChapter = content.getNextChapter(partNumber, chapterNumber);
                    Timber.tag(TAG).i("Calling download for " + nextChapter);
                    download(nextChapter.contentId, nextChapter.partNumber, nextChapter.chapterNumber, checkoutId, accountId, continueToNext, wrap);
                } catch(ChapterNotFoundException cnfe) {
                    Timber.tag(TAG).e("Got ChapterNotFoundException. " + cnfe.getMessage());
                }
            } else {
                Timber.tag(TAG).d("Already have a download task for " + chapter + ". Sending DownloadError.");
                notifyDownloadError(new DownloadError(DownloadError.CHAPTER_ALREADY_DOWNLOADING, null, null, chapter));
            }
        } else {
            Timber.tag(TAG).i("Status is either NOT_DOWNLOADED or PAUSED.");
            // Covers NOT_DOWNLOADED, PAUSED and any other status. The task is started on the
            // shared thread pool first and then stored under its key, so pause, cancel and
            // getStatus can find it.
            if (!mDownloadTasks.containsKey(getTaskId(chapter))) {
                DownloadTask downloadTask = new DownloadTask(chapter, checkoutId, accountId, continueToNext, wrap);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Timber.tag(TAG).d("Adding download task for " + chapter.contentId + "-" + chapter.partNumber + "-" + chapter.chapterNumber);
                mDownloadTasks.put(getTaskId(chapter), downloadTask);
            } else {
                DownloadTask existingTask = mDownloadTasks.get(getTaskId(chapter));
                // A stored task still blocks a new download if it has not been cancelled and has
                // not finished. A cancelled or finished task is dropped and replaced, which is how
                // a paused chapter can be resumed.
                if (existingTask != null && !existingTask.isCancelled() && existingTask.getStatus() != AsyncTask.Status.FINISHED) {
                    Timber.tag(TAG).d("Already have a download task for " + chapter + ". Sending DownloadError.");
                    notifyDownloadError(new DownloadError(DownloadError.CHAPTER_ALREADY_DOWNLOADING, null, null, chapter));
                    return;
                }
                removeTask(chapter);
                DownloadTask downloadTask = new DownloadTask(chapter, checkoutId, accountId, continueToNext, wrap);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Timber.tag(TAG).d("Adding download task for " + chapter.contentId + "-" + chapter.partNumber + "-" + chapter.chapterNumber);
                mDownloadTasks.put(getTaskId(chapter), downloadTask);
            }
        }
    }

    /**
     * Migrates audio files from the old audio directory to the current audio root directory.
     * @return true if migration was successful, false otherwise
     */
    @SuppressWarnings("deprecation")
    public boolean migrateExternalStorage() {
        StorageUtils storageUtils = new StorageUtils();
        Context ctx = AudioEngine.getContext();
        String packageName = ctx.getPackageName();
        File oldPath;
        // When external storage holds the music files directory, the old location is <external
        // storage>/Android/data/<package>/files/audio; otherwise it is <internal files dir>/audio.
        if(storageUtils.sdCardMounted(ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC))) {
            oldPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + "Android" + File.separator + "data" + File.separator + packageName +
                    File.separator + "files" + File.separator + "audio");
        } else {
            oldPath = new File(ctx.getFilesDir().getAbsolutePath() + "/audio");
        }
        File newPath = storageUtils.getAudioRootDirectory(AudioEngine.getContext());
        String[] files = oldPath.list();
        if(files != null) {
            for (String file : files) {
                Timber.tag(TAG).i("Got file " + file);
                File fromFile = new File(oldPath, file);
                File toFile = new File(newPath, file);
                Timber.tag(TAG).d("Migrating " + fromFile.getAbsolutePath() + " to " + toFile.getAbsolutePath());
                boolean success = fromFile.renameTo(toFile);
                if (!success) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void pause(@NonNull String contentId) {
        Log.i(TAG,"Request to pause " + contentId);
        List<String> list = getDownloadIds(contentId);
        // With no running task, nothing can emit the paused event, so an integrity check is
        // started and DOWNLOAD_PAUSED is sent directly, carrying the Content.
        if (list.size() == 0) {
            DownloadIntegrityCheck downloadIntegrityCheck = new DownloadIntegrityCheck(new Content(contentId));
            downloadIntegrityCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            notifyDownloadEvent(new DownloadEvent(DownloadEvent.DOWNLOAD_PAUSED, null, new Content(contentId), null));
        } else {
            for (String key : list) {
                DownloadTask downloadTask = mDownloadTasks.get(key);
                if (!downloadTask.isCancelled()) {
                    downloadTask.pause();
                    downloadTask.cancel(true);
                }
            }
        }
    }

    @Override
    public void pause(@NonNull String contentId, @NonNull Integer partNumber, @NonNull Integer chapterNumber) {
        Chapter chapter = new Chapter(contentId, partNumber, chapterNumber);
        Log.i(TAG,"Request to pause " + chapter);
        if(partNumber == null) {
            throw new IllegalArgumentException("Part number cannot be null.");
        }
        if(chapterNumber == null) {
            throw new IllegalArgumentException("Chapter number cannot be null.");
        }
        String taskId = getTaskId(chapter);
        Timber.tag(TAG).d("Number of current downloads is " + mDownloadTasks.size());
        if (mDownloadTasks.containsKey(taskId)) {
            DownloadTask downloadTask = mDownloadTasks.get(taskId);
            if (!downloadTask.isCancelled()) {
                downloadTask.pause();
                downloadTask.cancel(true);
            }
        } else {
            DownloadIntegrityCheck downloadIntegrityCheck = new DownloadIntegrityCheck(new Content(contentId));
            downloadIntegrityCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            notifyDownloadEvent(new DownloadEvent(DownloadEvent.DOWNLOAD_PAUSED, null, null, chapter));
        }
    }


    @Override
    public void pauseAll() {
        Enumeration<DownloadTask> tasks = mDownloadTasks.elements();
        for(Enumeration<DownloadTask> e = tasks;e.hasMoreElements();) {
            DownloadTask downloadTask = e.nextElement();
            if(!downloadTask.isCancelled()) {
                downloadTask.pause();
                downloadTask.cancel(true);
            }
        }
    }

    @Override
    public void cancel(@NonNull String contentId) {
        Log.i(TAG,"Request to cancel " + contentId);
        List<String> list = getDownloadIds(contentId);
        // With no running task, an integrity check is started and DOWNLOAD_CANCELLED is sent
        // directly, carrying the Content.
        if (list.size() == 0) {
            DownloadIntegrityCheck downloadIntegrityCheck = new DownloadIntegrityCheck(new Content(contentId));
            downloadIntegrityCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            notifyDownloadEvent(new DownloadEvent(DownloadEvent.DOWNLOAD_CANCELLED, null, new Content(contentId), null));
        } else {
            for (String key : list) {
                DownloadTask downloadTask = mDownloadTasks.get(key);
                if (!downloadTask.isCancelled()) {
                    downloadTask.cancel();
                    downloadTask.cancel(true);
                } else {
                    mDownloadTasks.remove(key);
                }
            }
        }
    }

    @Override
    public void cancel(@NonNull String contentId, @NonNull Integer partNumber, @NonNull Integer chapterNumber) {
        Chapter chapter = new Chapter(contentId, partNumber, chapterNumber);
        Log.i(TAG,"Request to pause " + chapter);
        if(partNumber == null) {
            throw new IllegalArgumentException("Part number cannot be null.");
        }
        if(chapterNumber == null) {
            throw new IllegalArgumentException("Chapter number cannot be null.");
        }
        String taskId = getTaskId(chapter);
        Timber.tag(TAG).d("Number of current downloads is " + mDownloadTasks.size());
        if (mDownloadTasks.containsKey(taskId)) {
            DownloadTask downloadTask = mDownloadTasks.get(taskId);
            if (!downloadTask.isCancelled()) {
                downloadTask.cancel();
                downloadTask.cancel(true);
            } else {
                removeTask(chapter);
            }
        } else {
            DownloadIntegrityCheck downloadIntegrityCheck = new DownloadIntegrityCheck(new Content(contentId));
            downloadIntegrityCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            notifyDownloadEvent(new DownloadEvent(DownloadEvent.DOWNLOAD_CANCELLED, null, null, chapter));
        }
    }

    @Override
    public void cancelAll() {
        Enumeration<DownloadTask> tasks = mDownloadTasks.elements();
        for(Enumeration<DownloadTask> e = tasks;e.hasMoreElements();) {
            DownloadTask downloadTask = e.nextElement();
            if(!downloadTask.isCancelled()) {
                Timber.tag(TAG).d("Cancelling TASK");
                downloadTask.cancel();
                downloadTask.cancel(true);
            }
        }
    }

    @Override
    public void delete(@NonNull String contentId) {
        try {
            if (getStatus(contentId) == DownloadStatus.DOWNLOADING) {
                cancel(contentId);
            } else {
                DeleteContentTask deleteTask = new DeleteContentTask(contentId);
                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch(ContentNotFoundException cnfe) {
            Timber.tag(TAG).w("Content not found trying to delete " + contentId);
            notifyDownloadError(new DownloadError(DownloadError.CONTENT_NOT_FOUND, "Content not found when trying to delete.", new Content(contentId), null));
        }
    }

    @Override
    public void delete(@NonNull String contentId, @NonNull Integer partNumber, @NonNull Integer chapterNumber) {
        if(partNumber == null) {
            throw new IllegalArgumentException("Part number cannot be null.");
        }
        if(chapterNumber == null) {
            throw new IllegalArgumentException("Chapter number cannot be null.");
        }
        try {
            if(getStatus(contentId, partNumber, chapterNumber) == DownloadStatus.DOWNLOADING) {
                cancel(contentId, partNumber, chapterNumber);
            } else {
                DeleteChapterTask deleteChapterTask = new DeleteChapterTask(this, AudioEngine.getInstance().getSessionId(), contentId, partNumber, chapterNumber);
                deleteChapterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (ChapterNotFoundException cnfe) {
            Timber.tag(TAG).e("Chapter not found when trying to delete.");
            notifyDownloadError(new DownloadError(DownloadError.CHAPTER_NOT_FOUND, "Chapter not found when trying to delete.", null, new Chapter(contentId, partNumber, chapterNumber)));
        } catch (AudioEngineException aee) {
            Timber.tag(TAG).e("Exception: " + aee.getMessage());
            notifyDownloadError(new DownloadError(aee.code, aee.getMessage(), null, new Chapter(contentId, partNumber, chapterNumber)));
        }
    }

    @Override
    public void deleteAll() {
        DeleteContentTask deleteTask = new DeleteContentTask();
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public DownloadStatus getStatus(@NonNull String id) throws ContentNotFoundException {
        //Determine a status based on the statuses of all chapters
        DownloadStatus status;

        boolean downloaded = false;
        boolean notDownloaded = false;
        boolean downloading = false;
        boolean paused = false;

        Timber.tag(TAG).i("Getting status for " + id);
        // The query is subscribed on a new thread but read with toBlocking, so the calling thread
        // waits for the result.
        List<Chapter> chapters = mPersistenceEngine.getChapters(id).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).toBlocking().first();
        Timber.tag(TAG).d("Got " + chapters.size() + " chapters.");
        for (Chapter chapter : chapters) {
            if(chapter.downloadStatus == DownloadStatus.DOWNLOADING || mDownloadTasks.containsKey(getTaskId(chapter))) {
                downloading = true;
            } else if(chapter.downloadStatus == DownloadStatus.PAUSED) {
                paused = true;
            } else if(chapter.downloadStatus == DownloadStatus.DOWNLOADED) {
                downloaded = true;
            } else if(chapter.downloadStatus == DownloadStatus.NOT_DOWNLOADED) {
                notDownloaded = true;
            }
        }

        if (downloading) {
            Timber.tag(TAG).i("Returning DOWNLOADING");
            status = DownloadStatus.DOWNLOADING;
        } else if(paused || (downloaded && notDownloaded)) {
            Timber.tag(TAG).i("Returning PAUSED");
            status = DownloadStatus.PAUSED;
        } else if(notDownloaded) {
            Timber.tag(TAG).i("Returning NOT_DOWNLOADED");
            status = DownloadStatus.NOT_DOWNLOADED;
        } else if(downloaded) {
            Timber.tag(TAG).i("Returning DOWNLOADED");
            status = DownloadStatus.DOWNLOADED;
        } else {
            Timber.tag(TAG).i("Returning NOT_DOWNLOADED");
            status = DownloadStatus.NOT_DOWNLOADED;
        }

        return status;
    }

    @Override
    public DownloadStatus getStatus(@NonNull String contentId, @NonNull Integer partNumber, @NonNull Integer chapterNumber) throws ChapterNotFoundException {
        if(partNumber == null) {
            throw new IllegalArgumentException("Part number cannot be null.");
        }
        if(chapterNumber == null) {
            throw new IllegalArgumentException("Chapter number cannot be null.");
        }

        Timber.tag(TAG).i("Getting chapter status for " + contentId + ", " + partNumber + ", " + chapterNumber);
        Chapter chapter = mPersistenceEngine.getChapter(contentId, partNumber, chapterNumber).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).toBlocking().first();
        if(chapter != null) {
            Timber.tag(TAG).i("Returning " + chapter.downloadStatus);
            return chapter.downloadStatus;
        } else {
            Timber.tag(TAG).i("Returning " + DownloadStatus.NOT_DOWNLOADED);
            return DownloadStatus.NOT_DOWNLOADED;
        }
    }

    @Override
    public Integer getProgress(@NonNull String id) throws AudioEngineException {
        if(id == null) {
            throw new AudioEngineException("Id cannot be null.");
        }

        Integer progress = null;

        // Make sure we have a handle on the Content object from the content ID
        if(!mPersistenceEngine.contains(new Content(id))) {
            Content newContent = mContentEngine.content(id).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).toBlocking().first().body();
            mPersistenceEngine.put(newContent);
        }
        Content content = mPersistenceEngine.getContent(id).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).toBlocking().first();
        if(content == null) {
            throw new ContentNotFoundException("Content not found for " + id);
        }

        long downloadedBytes = 0;
        long totalBytes = 0;

        List<Chapter> chapters = mPersistenceEngine.getChapters(id).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).toBlocking().first();

        boolean missingSize = false;
        for(Chapter chapter : chapters) {
            if(chapter.size > 0) {
                totalBytes += chapter.size;
            } else {
                missingSize = true;
            }
            try {
                File file = mStorageUtils.getChapterFile(AudioEngine.getContext(), chapter);
                // Any IOException while finding a chapter file ends the whole calculation with 0,
                // even if other chapters have data.
                downloadedBytes += file.length();
            } catch (IOException e) {
                Timber.tag(TAG).e("Exception getting chapter file. " + e.getMessage());
                progress = 0;
                return progress;
            }
        }

        // A nonzero stored content size takes priority, and chapter sizes are then only used to
        // set missingSize. A zero size is replaced by the sum of chapter sizes, but only on this
        // in-memory object, and only when every chapter had a positive size.
        if(content.size == 0) {
            if(missingSize) {
                Timber.tag(TAG).w("Content size is 0, so we have to return 0 because we cannot calculate a percentage.");
                progress = 0;
                return progress;
            } else {
                content.size = totalBytes;
            }
        }

        progress = (int)(((double)downloadedBytes / (double)content.size) * 100);

        return progress;
    }

    @Override
    public Integer getProgress(@NonNull String contentId, @NonNull Integer partNumber, @NonNull Integer chapterNumber) throws AudioEngineException {
        if(partNumber == null) {
            throw new IllegalArgumentException("Part number cannot be null.");
        }
        if(chapterNumber == null) {
            throw new IllegalArgumentException("Chapter number cannot be null.");
        }

        Integer progress;

        Chapter chapter = mPersistenceEngine.getChapter(contentId, partNumber, chapterNumber).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).toBlocking().first();
        if(chapter == null) {
            throw new ChapterNotFoundException(new Chapter(contentId, partNumber, chapterNumber) + " not found.");
        }
        File file;
        try {
            file = mStorageUtils.getChapterFile(AudioEngine.getContext(), chapter);
        } catch (IOException e) {
            Timber.tag(TAG).e("Exception getting chapter file. " + e.getMessage());
            throw new AudioEngineException(DownloadError.ERROR_GETTING_AUDIO_FILE, e.getMessage());
        }

        // Checking the size first avoids dividing by zero or by a negative size. A null file or an
        // unknown size gives 0.
        if(file == null || chapter.size <= 0) {
            Timber.tag(TAG).w("Chapter file is null or chapter size is unknown, so we have to return 0 because we cannot calculate a percentage.");
            progress = 0;
        } else {
            progress = (int)(((double)file.length() / (double)chapter.size) * 100);
        }

        return progress;
    }

    /**
     * Writes the enum name, for example "DOWNLOADED", into the downloadStatus column of the
     * chapter's stored record. getStatus reads that value back.
     */
    protected void setStatus(@NonNull Chapter chapter, @NonNull DownloadStatus status) throws ChapterNotFoundException {
        if(chapter.partNumber == null) {
            throw new IllegalArgumentException("Part number cannot be null.");
        }
        if(chapter.chapterNumber == null) {
            throw new IllegalArgumentException("Chapter number cannot be null.");
        }
        ContentValues contentValues = new ContentValues();
        Timber.tag(TAG).i("Setting status to " + status);
        contentValues.put("downloadStatus", status.name());
        mPersistenceEngine.update(chapter, contentValues);
    }

    /**
     * Listeners are called in registration order on the caller's thread. The list size is read
     * again on every iteration.
     */
    public void notifyDownloadError(DownloadError downloadError) {
        for(int i = 0; i < mDownloadListeners.size(); i++) {
            DownloadListener downloadListener = mDownloadListeners.get(i);
            downloadListener.error(downloadError);
        }
    }

    /**
     * Same delivery as notifyDownloadError, but calls update with a DownloadEvent.
     */
    public void notifyDownloadEvent(DownloadEvent downloadEvent) {
        for(int i = 0; i < mDownloadListeners.size(); i++) {
            DownloadListener downloadListener = mDownloadListeners.get(i);
            downloadListener.update(downloadEvent);
        }
    }

    /**
     * Same delivery again, using the update overload that takes a DownloadProgressEvent.
     */
    public void notifyDownloadProgress(DownloadProgressEvent downloadProgressEvent) {
        for(int i = 0; i < mDownloadListeners.size(); i++) {
            DownloadListener downloadListener = mDownloadListeners.get(i);
            downloadListener.update(downloadProgressEvent);
        }
    }

    /**
     * Builds the key used for both the task table and the getDownloadIds lookup, for example
     * content "book", part 1, chapter 2 gives "book-1-2".
     */
    String getTaskId(Chapter chapter) {
        return chapter.contentId + "-" + chapter.partNumber + "-" + chapter.chapterNumber;
    }

    List<String> getDownloadIds(String contentId) {
        Enumeration<String> keys = mDownloadTasks.keys();
        ArrayList<String> downloadList = new ArrayList<String>();
        for(Enumeration<String> e = keys;e.hasMoreElements();) {
            String key = e.nextElement();
            // Keys are matched by their content id part, which is everything before the last two
            // "-" separated segments.
            int end = key.lastIndexOf('-', key.lastIndexOf('-') - 1);
            // Worked example: for key "my-book-1-2" the last '-' is at 9 and the one before it is
            // at 7, so the prefix "my-book" is compared, which lets content ids contain dashes. A
            // key with fewer than two dashes gives end = -1 and is skipped.
            if (end >= 0 && key.substring(0, end).equals(contentId)) {
                downloadList.add(key);
            }
        }
        return downloadList;
    }

    /**
     * Only removes the table entry; it does not cancel or otherwise touch the task.
     */
    void removeTask(Chapter chapter) {
        mDownloadTasks.remove(getTaskId(chapter));
    }

}
