package com.quanerel.audioengine.mobile;

import android.content.ContentValues;

import com.quanerel.audioengine.ContentEngine;
import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.mobile.util.AudioUtils;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.DownloadStatus;
import com.quanerel.audioengine.model.PlaybackError;
import com.quanerel.audioengine.model.PlaybackEvent;
import com.quanerel.audioengine.model.Playlist;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import retrofit.Response;

import timber.log.Timber;

/**
 * A Task used to play the next Chapter in the Playlist.
 */
public class PlayNextTask implements PlaybackTask<PlaybackService> {
    /**
     * The tag text is the same as PlayTask's, so log lines from both tasks appear under one tag.
     */
    private static final String TAG = "PlayTask";
    private final String mSessionId;
    private final String mAccountId;
    private final String mCheckoutId;
    /**
     * Builds the playlist requests and streaming URLs; one instance is created per task in the
     * constructor.
     */
    private final AudioUtils mAudioUtils;
    /**
     * These fields are filled by the component's inject call at the end of the constructor and
     * stay null until it has run, so execute depends on construction having finished.
     */
    @Inject
    PersistenceEngine mPersistenceEngine;
    @Inject
     ContentEngine mContentEngine;
    @Inject
    PlaybackEngine mPlaybackEngine;
    /**
     * The service passed to execute, kept in a field so that prepare, which runs later on the
     * worker thread, can drive the player and advance the task queue.
     */
    private PlaybackService mQueuedPlaybackService;
    /**
     * Written by the worker thread in execute and read by prepare on that same thread;
     * mNextChapter is the chapter being loaded, and it becomes the service's current chapter once
     * playback starts.
     */
    private Chapter mCurrentChapter;
    private Chapter mNextChapter;
    private Content mContent;

    /**
     * Constructor.
     *
     * @param sessionId  Session ID for streaming
     * @param accountId  Account ID for streaming
     * @param checkoutId Checkout ID for streaming
     */
    public PlayNextTask(String sessionId, String accountId, String checkoutId) {
        mSessionId = sessionId;
        mAccountId = accountId;
        mCheckoutId = checkoutId;
        mAudioUtils = new AudioUtils();
        // Injection runs after the final fields are assigned and must complete before execute
        // touches any of the engines.
        AudioEngine.getMobileEngineComponent().inject(this);
    }

    @Override
    public void execute(final PlaybackService service) {
        // Stored before the thread starts, so prepare always has a service to act on.
        mQueuedPlaybackService = service;
        Timber.tag(TAG).i("Queue size in execute playtask is " + PlaybackEngine.mPlaybackTaskQueue.size());

        Timber.tag(TAG).d("Executing PLAY task...");

        // The lookups below block on database and network calls through toBlocking, so they run on
        // a separate thread and execute returns to its caller straight away.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When the service has no current chapter the thread simply ends, with no error
                // sent and no queue advance.
                mCurrentChapter = service.getCurrentChapter();
                if (mCurrentChapter != null) {

                    Timber.tag(TAG).d("Looking up chapter...");

                    try {
                        // Content is fetched over the network only when the persistence engine
                        // does not hold it yet; the stored copy is what the rest of the run reads.
                        if (!mPersistenceEngine.contains(new Content(mCurrentChapter.contentId))) {
                            Response<Content> getContentResponse = mContentEngine.content(mCurrentChapter.contentId).toBlocking().first();
                            Content content = getContentResponse.body();
                            mPersistenceEngine.put(content);
                        }
                    } catch (Exception e) {
                        Timber.tag(TAG).e(e.getMessage());
                        service.sendPlaybackFailed(new PlaybackError(PlaybackError.ERROR_GETTING_AUDIO, e.getMessage(), null, mNextChapter));
                        return;
                    }

                    /*
                     * Retrieve the full Content object.
                     */
                    mContent = mPersistenceEngine.getContent(mCurrentChapter.contentId).toBlocking().first();

                    /*
                     * Get the next chapter in the playlist.
                     */
                    try {
                        // The part and chapter numbers of the playing chapter locate it in the
                        // stored list, and the chapter after it becomes the target.
                        mNextChapter = getNextChapter(mCurrentChapter.contentId, mCurrentChapter.partNumber, mCurrentChapter.chapterNumber);
                    } catch (AudioEngineException e) {
                        Timber.tag(TAG).e(e.getMessage());
                        service.sendPlaybackFailed(new PlaybackError(PlaybackError.CHAPTER_NOT_FOUND, e.getMessage(), null, mCurrentChapter));
                        return;
                    }
                    Timber.tag(TAG).d("Got chapter " + mNextChapter);
                    Timber.tag(TAG).d("Download status is " + mNextChapter.downloadStatus);



                    // A chapter that is not marked DOWNLOADED is streamed; a downloaded one goes
                    // through the local web server instead.
                    if (mNextChapter.downloadStatus != DownloadStatus.DOWNLOADED) {
                        Timber.tag(TAG).i("Getting playlist for " + mContent);

                        /*
                         * Get the playlist from the API.
                         * If the playlist was successfully retrieved, process the stream path.
                         */
                        if (mNextChapter.path == null) {
                            Playlist playlist = null;

                            try {
                                Response<Playlist> getPlaylistResponse = mAudioUtils.loadPlaylist(mNextChapter.contentId, mAccountId, mCheckoutId, "0", 20480).toBlocking().first();
                                playlist = getPlaylistResponse.body();

                                // A response can arrive without a body; that case is reported as a
                                // missing playlist instead of reaching getChapter on null.
                                if(playlist == null) {
                                    Timber.tag(TAG).e("Playlist call unsuccessful. Playlist null.");
                                    service.sendPlaybackFailed(new PlaybackError(PlaybackError.ERROR_GETTING_AUDIO, "Missing playlist.", null, mNextChapter));
                                    return;
                                }
                            } catch(Exception e) {
                                Timber.tag(TAG).e(e.getMessage());
                                service.sendPlaybackFailed(new PlaybackError(PlaybackError.ERROR_GETTING_AUDIO, e.getMessage(), null, mNextChapter));
                                return;
                            }

                            // Only path and key are copied from the playlist's chapter and written
                            // back as two columns, which leaves the stored chapter's other fields
                            // as they were and lets a later run skip the playlist fetch.
                            Chapter chapterFromPlaylist = playlist.getChapter(mNextChapter.partNumber, mNextChapter.chapterNumber);
                            mNextChapter.path = chapterFromPlaylist.path;
                            mNextChapter.key = chapterFromPlaylist.key;

                            ContentValues chapterValues = new ContentValues();
                            chapterValues.put("path", mNextChapter.path);
                            chapterValues.put("key", mNextChapter.key);
                            mPersistenceEngine.update(mNextChapter, chapterValues);
                        }

                        /*
                         * Create the streaming url for the chapter and prepare the player.
                         */
                        try {

                            // The URL combines the chapter path with the session, checkout and
                            // account ids given to the constructor.
                            URL streamingUrl = mAudioUtils.buildURL(mNextChapter.path, mSessionId, "0", mCheckoutId, mAccountId);
                            prepare(streamingUrl.toString());
                        } catch (AudioEngineException e) {
                            Timber.tag(TAG).e("Exception building streaming url: "+e.getMessage());
                            e.printStackTrace();
                            service.sendPlaybackFailed(new PlaybackError(PlaybackError.ERROR_CONSTRUCTING_AUDIO_URL, e.getMessage(), null, mNextChapter));
                        }
                    } else if (mNextChapter != null && (mNextChapter.downloadStatus == DownloadStatus.DOWNLOADED || mNextChapter.downloadStatus == DownloadStatus.DOWNLOADING)) {

                        String dataSource = String.format(
                                Locale.US,
                                "http://127.0.0.1:%d%s",
                                SimpleWebServer.mPORT,
                                "/" + mNextChapter.contentId + "/" + mNextChapter.contentId + "-" + mNextChapter.partNumber + "-" + mNextChapter.chapterNumber + ".mp3"
                        );

                        prepare(dataSource);
                    } else {
                        service.reset();
                        service.sendPlaybackFailed(new PlaybackError(PlaybackError.AUDIO_NOT_FOUND, "Audio not found. Please check download.", null, mNextChapter));
                    }
                }
            }
        }).start();
    }

    /**
     * @return accountId
     */
    @Override
    public String getAccountId() {
        return this.mAccountId;
    }

    /**
     * @return checkoutId
     */
    @Override
    public String getCheckoutId() {
        return this.mCheckoutId;
    }

    /**
     * @return sessionId
     */
    @Override
    public String getSessionId() {
        return this.mSessionId;
    }

    /**
     * Gets the next chapter from the database.
     *
     * @param contentId     Content ID of Chapter being played
     * @param partNumber    Part Number of Chapter being played
     * @param chapterNumber Chapter Number of Chapter being played
     * @return Chapter to play next
     * @throws AudioEngineException if no chapter follows the one being played
     */
    protected Chapter getNextChapter(final String contentId, final Integer partNumber, final Integer chapterNumber) throws AudioEngineException {
        Timber.tag(TAG).d("Getting next chapter for " + contentId + ", part " + partNumber + ", chapter " + chapterNumber);

        List<Chapter> chapters = mPersistenceEngine.getChapters(contentId).toBlocking().first();

        Timber.tag(TAG).d("Got " + chapters.size() + " chapters for " + contentId);

        // Scans the chapters in the order getChapters returns them, matching with equals on the
        // stored part and chapter numbers, so those numbers must be non-null. For example, with
        // the list (1,1), (1,2), (2,1), the current chapter (1,2) yields (2,1).
        for (int i = 0; i < chapters.size(); i++) {
            Chapter curChapter = chapters.get(i);
            Timber.tag(TAG).d("URL: " + chapters.get(i));
            Timber.tag(TAG).d("PlayTask", "Checking " + curChapter.partNumber + " against " + partNumber + " AND " + curChapter.chapterNumber + " against " + chapterNumber);
            if (curChapter.partNumber.equals(partNumber) && curChapter.chapterNumber.equals(chapterNumber)) {
                /*
                 * Check to see if the chapter is the last chapter in the playlist.
                 * If not, return the next chapter in the list.
                 */
                if (i < chapters.size() - 1) {
                    Timber.tag(TAG).d("Got it! Returning " + chapters.get(i + 1).getFriendlyName());
                    return chapters.get(i + 1);
                }
            }
        }

        // Reached both when the match is the last entry, such as (2,1) in the list above, and when
        // nothing matches; execute turns either case into CHAPTER_NOT_FOUND and stops.
        throw new AudioEngineException("Chapter not found.");
    }

    /**
     * Prepares the MediaPlayer instance for playback and updates the registered listeners.
     *
     * @param dataSource Path to the data source; cannot be null.
     */
    private void prepare(String dataSource) {
        Timber.tag(TAG).i("Queue size in prepare playtask is " + PlaybackEngine.mPlaybackTaskQueue.size());
        /*
         * Reset and prepare the MediaPlayer.
         */
        try {
            // An IllegalStateException from reset is swallowed, so preparation goes on regardless.
            mQueuedPlaybackService.reset();
        } catch (IllegalStateException e) {
        }

        // The state is set before listeners receive PLAYBACK_PREPARING, so a listener that reads
        // the service state during its callback already sees PREPARING.
        mQueuedPlaybackService.setState(PlayerState.PREPARING);

        /*
         * Notify listeners that playback initialized.
         */
        Timber.tag(TAG).d("Notifying " + PlaybackEngine.playbackListeners.size() + " listeners PREPARING !!");
        if (PlaybackEngine.playbackListeners != null) {
            // The event carries the chapter being prepared, not the one that was playing before.
            PlaybackEvent pbe = new PlaybackEvent(PlaybackEvent.PLAYBACK_PREPARING, null, mContent, mNextChapter);
            for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                PlaybackEngine.playbackListeners.get(i).update(pbe);
            }
        }

        // Failures in setDataSource or prepare are printed and sent as a playback error, and
        // preparation stops there without starting the player.
        try {
            Timber.tag(TAG).d("Setting data source to " + dataSource);
            mQueuedPlaybackService.setDataSource(dataSource);
            Timber.tag(TAG).d("Set. Preparing.");
            mQueuedPlaybackService.prepare();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            mQueuedPlaybackService.sendPlaybackFailed(new PlaybackError(PlaybackError.ERROR_GETTING_AUDIO, e.getMessage(), null, mNextChapter));
            return;
        }

        // No seek is issued before start, unlike PlayTask's prepare, which seeks to its given
        // position first.
        mQueuedPlaybackService.start();

        /*
         * Update the current positional data.
         */
        PlaybackService.setCurrentChapter(mNextChapter);
        // The static current chapter and content change only after start returns, so a failed load
        // leaves the previous values in place.
        PlaybackService.setCurrentContent(mContent);

        /*
         * Notify listeners that playback started.
         */
        Timber.tag(TAG).d("Notifying " + PlaybackEngine.playbackListeners.size() + " listeners PLAYBACK STARTED !!");
        if (PlaybackEngine.playbackListeners != null) {
            PlaybackEvent pbe = new PlaybackEvent(PlaybackEvent.PLAYBACK_STARTED, null, mContent, mNextChapter);
            for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                PlaybackEngine.playbackListeners.get(i).update(pbe);
            }
        }

        Timber.tag(TAG).i("Queue size in prepare end playtask is " + PlaybackEngine.mPlaybackTaskQueue.size());
        // The task marks itself done before the service runs the next queued task; the error paths
        // above return before reaching these two calls.
        mQueuedPlaybackService.taskComplete();
        mQueuedPlaybackService.executeNext();
    }
}
