package com.quanerel.audioengine.mobile;

import android.content.ContentValues;

import com.quanerel.audioengine.ContentEngine;
import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.exceptions.ChapterNotFoundException;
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
 * A Task used to initialize the MediaPlayer and prepare for playback.
 */
public class PlayTask implements PlaybackTask<PlaybackService> {
    private static final String TAG = "PlayTask";
    private final String mSessionId;
    private final String mAccountId;
    private final String mCheckoutId;
    private final AudioUtils mAudioUtils;
    @Inject ContentEngine mContentEngine;
    @Inject PersistenceEngine mPersistenceEngine;
    @Inject PlaybackEngine mPlaybackEngine;
    private Content mContent;
    private Chapter mChapter;
    private PlaybackError mPlaybackError;
    /**
     * Start offset that prepare passes to seek once the source is prepared; it is used exactly as
     * given, with no range check in this class.
     */
    private Integer mPosition;
    /**
     * Set in execute and used by prepare to drive the player and advance the queue.
     */
    private PlaybackService mQueuedPlaybackService;

    /**
     * Constructor.
     *
     * @param sessionId  Session ID to use for streaming
     * @param accountId  Account ID to use for streaming
     * @param checkoutId Checkout ID to use for streaming
     * @param chapter    Chapter to play
     * @param position   Position in chapter to start playback
     */
    public PlayTask(String sessionId, String accountId, String checkoutId, Chapter chapter, Integer position) {
        // Injection runs first here, before any field is assigned; the injected engines do not
        // depend on the constructor arguments.
        AudioEngine.getMobileEngineComponent().inject(this);
        mSessionId = sessionId;
        mAccountId = accountId;
        mCheckoutId = checkoutId;
        // Only contentId, partNumber and chapterNumber of this chapter drive the lookup in
        // execute, and the object is replaced by the stored chapter once that lookup succeeds.
        mChapter = chapter;
        mPosition = position;
        mAudioUtils = new AudioUtils();
    }

    @Override
    public void execute(final PlaybackService service) {
        mQueuedPlaybackService = service;
        Timber.tag(TAG).i("Queue size in execute playtask is " + PlaybackEngine.mPlaybackTaskQueue.size());
        Timber.tag(TAG).d("Executing PLAY task...");

        // The database and network calls below block, so they run off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Timber.tag(TAG).d("Looking up chapter...");
                // Declared outside the try so the response can be checked once the request has
                // returned without throwing.
                Response<Content> getContentResponse;

                /*
                 * Get the content from the API if it is not stored yet.
                 */
                if (!mPersistenceEngine.contains(new Content(mChapter.contentId))) {
                    try {
                        getContentResponse = mContentEngine.content(mChapter.contentId).toBlocking().first();
                    } catch (Exception e) {
                        Timber.tag(TAG).e(e.getMessage());
                        service.sendPlaybackFailed(new PlaybackError(PlaybackError.ERROR_GETTING_AUDIO, e.getMessage(), null, mChapter));
                        return;
                    }

                    /*
                     * Check if the request was successful.
                     */
                    if (!getContentResponse.isSuccess()) {
                        Timber.tag(TAG).e("Exception getting content: " + getContentResponse.message());
                        service.processError(getContentResponse);
                        return;
                    }
                    /*
                     * Store the Content object.
                     */
                    else {
                        Content content = getContentResponse.body();
                        mPersistenceEngine.put(content);
                    }

                }

                /*
                 * Retrieve the full Content object.
                 */
                mContent = mPersistenceEngine.getContent(mChapter.contentId).toBlocking().first();
                // The chapters are loaded only when content was found, and the same list is read
                // again inside the check below.
                if (mContent != null) {
                    mContent.chapters = mPersistenceEngine.getChapters(mContent.contentId).toBlocking().first();
                }

                /*
                 * If the Content object is valid, attempt to get the audio path.
                 */
                if (mContent != null) {

                    /*
                     * Get the chapter from the Content object.
                     * If successful, retrieve the stream path.
                     */
                    mContent.chapters = mPersistenceEngine.getChapters(mChapter.contentId).toBlocking().first();
                    try {
                        // The stored chapter replaces the one passed in and brings along its
                        // downloadStatus, path and key; an unknown part and chapter pair ends the
                        // run with CHAPTER_NOT_FOUND.
                        mChapter = mContent.getChapter(mChapter.partNumber, mChapter.chapterNumber);
                        Timber.tag(TAG).d("Got CHAPTER! " + mChapter + " Key is " + mChapter.key + " and Status is " + mChapter.downloadStatus);
                    } catch (ChapterNotFoundException e) {
                        Timber.tag(TAG).e(mChapter + " not found.");
                        service.sendPlaybackFailed(new PlaybackError(PlaybackError.CHAPTER_NOT_FOUND, null, null, mChapter));
                        return;
                    }

                    Timber.tag(TAG).d("Got chapter " + mChapter);
                    Timber.tag(TAG).d("Download status is " + mChapter.downloadStatus);

                    // Any status other than DOWNLOADED takes the streaming path.
                    if (mChapter.downloadStatus != DownloadStatus.DOWNLOADED) {
                        Timber.tag(TAG).i("Getting playlist for " + mContent);
                        /*
                         * Get the playlist from the API.
                         * If the playlist was successfully retrieved, process the stream path.
                         */
                        if (mChapter.path == null) {
                            Response<Playlist> getPlaylistResponse;
                            try {
                                // The playlist is requested for this chapter's content, using the
                                // account and checkout ids given to the constructor.
                                getPlaylistResponse = mAudioUtils.loadPlaylist(mChapter.contentId, mAccountId, mCheckoutId, "0", 20480).toBlocking().first();
                            } catch (Exception e) {
                                Timber.tag(TAG).e(e.getMessage());
                                service.sendPlaybackFailed(new PlaybackError(PlaybackError.ERROR_GETTING_AUDIO, e.getMessage(), null, mChapter));
                                return;
                            }

                            // Non-success responses go through processError, while a successful
                            // response with no body is reported separately below as a missing
                            // playlist.
                            if (!getPlaylistResponse.isSuccess()) {
                                service.processError(getPlaylistResponse);
                                return;
                            }

                            Playlist playlist = getPlaylistResponse.body();

                            if(playlist == null) {
                                Timber.tag(TAG).e("Playlist call unsuccessful. Playlist null.");
                                service.sendPlaybackFailed(new PlaybackError(PlaybackError.ERROR_GETTING_AUDIO, "Missing playlist.", null, mChapter));
                                return;
                            }

                            // Path and key are saved as two columns on the stored chapter, so the
                            // next play of this chapter skips the playlist request.
                            Chapter chapterFromPlaylist = playlist.getChapter(mChapter.partNumber, mChapter.chapterNumber);
                            mChapter.path = chapterFromPlaylist.path;
                            mChapter.key = chapterFromPlaylist.key;

                            ContentValues chapterValues = new ContentValues();
                            chapterValues.put("path", mChapter.path);
                            chapterValues.put("key", mChapter.key);
                            mPersistenceEngine.update(mChapter, chapterValues);
                        }

                        /*
                         * Create the streaming url for the chapter and prepare the player.
                         */
                        try {
                            // Exceptions are matched in order: an AudioEngineException keeps its
                            // own code, an IOException from prepare becomes
                            // ERROR_PREPARING_PLAYER, and anything else becomes
                            // ERROR_GETTING_AUDIO; the general catch has to stay last because Java
                            // rejects a narrower catch placed after a broader one.
                            URL streamingUrl = mAudioUtils.buildURL(mChapter.path, mSessionId, "0", mCheckoutId, mAccountId);

                            prepare(streamingUrl.toString());
                        } catch (AudioEngineException e) {
                            Timber.tag(TAG).e("Exception building streaming url: "+e.getMessage());
                            e.printStackTrace();
                            service.sendPlaybackFailed(new PlaybackError(e.code, e.getMessage(), null, mChapter));
                        } catch (IOException e) {
                            Timber.tag(TAG).e("Exception preparing player: "+e.getMessage());
                            service.sendPlaybackFailed(new PlaybackError(PlaybackError.ERROR_PREPARING_PLAYER, e.getMessage(), null, mChapter));
                        } catch (Exception e) {
                            Timber.tag(TAG).e(e.getMessage());
                            service.sendPlaybackFailed(new PlaybackError(PlaybackError.ERROR_GETTING_AUDIO, e.getMessage(), null, mChapter));
                        }
                    } else {
                        String dataSource = String.format(
                                Locale.US,
                                "http://127.0.0.1:%d%s",
                                SimpleWebServer.mPORT,
                                "/" + mChapter.contentId + "/" + mChapter.contentId + "-" + mChapter.partNumber + "-" + mChapter.chapterNumber + ".mp3"
                        );

                        try {
                            // An IOException from setting or preparing the source is reported as
                            // ERROR_PREPARING_PLAYER.
                            prepare(dataSource);
                        } catch (IOException e) {
                            Timber.tag(TAG).e("Exception preparing player: "+e.getMessage());
                            service.sendPlaybackFailed(new PlaybackError(PlaybackError.ERROR_PREPARING_PLAYER, e.getMessage(), null, mChapter));
                        }
                    }
                } else {
                    // When no Content is stored even after the fetch step, the error carries a
                    // Content built from the chapter's content id alone.
                    service.sendPlaybackFailed(
                            new PlaybackError(PlaybackError.CONTENT_NOT_FOUND, null, new Content(mChapter.contentId), mChapter));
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
     * Prepares the MediaPlayer instance for playback and updates the registered listeners.
     *
     * @param dataSource Path to the data source; cannot be null.
     * @throws java.io.IOException if the data source cannot be set or prepared
     */
    private void prepare(String dataSource) throws IOException {
        Timber.tag(TAG).i("Queue size in prepare playtask is " + PlaybackEngine.mPlaybackTaskQueue.size());
        /*
         * Reset and prepare the MediaPlayer.
         */
        try {
            // An IllegalStateException from reset is swallowed, so preparation continues
            // regardless.
            mQueuedPlaybackService.reset();
        } catch (IllegalStateException e) {
        }

        // The state is set before listeners hear PLAYBACK_PREPARING, so a listener that reads it
        // during the callback sees PREPARING.
        mQueuedPlaybackService.setState(PlayerState.PREPARING);

        /*
         * Notify listeners that playback initialized.
         */
        Timber.tag(TAG).d("Notifying " + PlaybackEngine.playbackListeners.size() + " listeners PREPARING !!");
        PlaybackEvent pbe = new PlaybackEvent(PlaybackEvent.PLAYBACK_PREPARING, null, mContent, mChapter);
        sendUpdate(pbe);

        Timber.tag(TAG).d("Setting data source to " + dataSource);
        // An IOException from these calls propagates to execute, which turns it into a playback
        // error; the seek, start, bookkeeping and queue advance below are then skipped.
        mQueuedPlaybackService.setDataSource(dataSource);
        Timber.tag(TAG).d("Set. Preparing.");

        mQueuedPlaybackService.prepare();

        // The seek comes after prepare and before start, so playback begins at mPosition.
        mQueuedPlaybackService.seek(mPosition);
        mQueuedPlaybackService.start();

        /*
         * Update the current positional data.
         */
        PlaybackService.setCurrentChapter(mChapter);
        // Recorded only after start returns, so a failed load leaves the previous current chapter
        // and content in place.
        PlaybackService.setCurrentContent(mContent);

        /*
         * Notify listeners that playback started.
         */
        Timber.tag(TAG).d("Notifying " + PlaybackEngine.playbackListeners.size() + " listeners PLAYBACK STARTED !!");
        pbe = new PlaybackEvent(PlaybackEvent.PLAYBACK_STARTED, null, mContent, mChapter);
        sendUpdate(pbe);

        Timber.tag(TAG).i("Queue size in prepare end playtask is " + PlaybackEngine.mPlaybackTaskQueue.size());
        // Marks this task done before the service runs the next queued one; the failure paths
        // return before reaching these calls.
        mQueuedPlaybackService.taskComplete();
        mQueuedPlaybackService.executeNext();
    }

    /**
     *
     * @param pbe
     *     The PlaybackEvent to use for a callback.
     */
    private void sendUpdate(PlaybackEvent pbe) {
        // Listeners are called in list order on the worker thread, and each one receives the same
        // event object.
        if (PlaybackEngine.playbackListeners != null) {
            for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                PlaybackEngine.playbackListeners.get(i).update(pbe);
            }
        }
    }
}
