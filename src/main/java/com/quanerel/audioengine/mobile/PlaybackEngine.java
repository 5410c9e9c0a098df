package com.quanerel.audioengine.mobile;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quanerel.audioengine.PlaybackListener;
import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.PlaybackError;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Facade that turns public playback calls into tasks on a static shared queue. Listener and queue
 * state are static, so every instance sees and replaces the same state.
 */
public class PlaybackEngine {
    /**
     * A playback preference
     * This preference controls whether or not the mobile playback service uses http streaming.
     * <p/>
     * * e.g. in your {@link android.app.Application} class's onCreate() method:
     * * * SharedPreferences prefs = getSharedPreferences(getApplicationInfo().packageName + "_preferences", MODE_PRIVATE);
     * *
     * * prefs.edit().putBoolean(PlaybackEngine.ENABLE_STREAMING, true).apply();   // enables http streaming
     * or
     * prefs.edit().putBoolean(PlaybackEngine.ENABLE_STREAMING, false).apply();   // disables http streaming
     */
    public static final String ENABLE_STREAMING = "com.quanerel.audioengine.playback.ENABLE_STREAMING";
    /**
     * A playback preference
     * This preference controls whether or not the mobile playback service will manage audio focus, requesting focus for playback and releasing it when the service is no longer active
     * e.g. in your {@link android.app.Application} class's onCreate() method:
     * <p/>
     * * SharedPreferences prefs = getSharedPreferences(getApplicationInfo().packageName + "_preferences", MODE_PRIVATE);
     * *
     * * prefs.edit().putBoolean(PlaybackEngine.MANAGE_AUDIO_FOCUS, true).apply();   // enables audio focus management
     * or
     * prefs.edit().putBoolean(PlaybackEngine.MANAGE_AUDIO_FOCUS, false).apply();   // disables audio focus management
     */
    public static final String MANAGE_AUDIO_FOCUS = "com.quanerel.audioengine.playback.MANAGE_AUDIO_FOCUS";
    private static final String TAG = "PlaybackEngine";
    private static final String NOT_STARTED_MESSAGE = "Playback Service not started. Please try again in a few seconds.";
    private static final String PREFIX = "com.quanerel.audioengine.playback.";
    /**
     * This field is static, so each injection overwrites the queue seen by every PlaybackEngine.
     */
    @Inject
    static PlaybackTaskQueue mPlaybackTaskQueue;

    protected static ArrayList<PlaybackListener> playbackListeners;
    @Inject
    PersistenceEngine mPersistenceEngine;
    @Inject
    SharedPreferences prefs;
    boolean mBound = false;
    private String mAccountId;
    private String mCheckoutId;

    protected PlaybackEngine() {
        // Each construction replaces the static listener list, dropping listeners registered
        // through any earlier instance.
        PlaybackEngine.playbackListeners = new ArrayList<>();
        Timber.tag(TAG).d("Injecting Playback engine!");
        // Injection has to run before prefs and the queue are read below, because both are null
        // until then.
        AudioEngine.getMobileEngineComponent().inject(PlaybackEngine.this);
        // Audio focus management defaults to on unless a value was set earlier.
        if (!prefs.contains(MANAGE_AUDIO_FOCUS)) {
            prefs.edit().putBoolean(MANAGE_AUDIO_FOCUS, true).apply();
        }
        Timber.tag(TAG).d("Queue size is " + mPlaybackTaskQueue.size());
    }

    /**
     * play a chapter
     *
     * @param accountId  the accountId for the licensed content or null if DRM'ed content
     * @param checkoutId the licenseId aka checkoutId for licensed content or null if DRM'ed content
     * @param contentId  the id of the content to play
     * @param partNumber the part of the content to play
     * @param chapterNumber the chapter of the content to play
     * @param position   the position in milliseconds to start playing at
     */
    public void play(@Nullable String accountId, @Nullable String checkoutId, @NonNull String contentId, @NonNull Integer partNumber, @NonNull Integer chapterNumber, @NonNull Integer position) {
        // The Chapter is built before the null checks, so a null part or chapter number reaches
        // the Chapter constructor first.
        Chapter chapterToPlay = new Chapter(contentId, partNumber, chapterNumber);
        if (partNumber == null) {
            throw new IllegalArgumentException("Part number cannot be null.");
        }
        if (chapterNumber == null) {
            throw new IllegalArgumentException("Chapter number cannot be null.");
        }
        mAccountId = accountId;
        mCheckoutId = checkoutId;
        if (mAccountId != null) {
            Timber.tag(TAG).d("Setting account pref to " + mAccountId);
            // The account id is stored under the content id plus the suffix "DownloadIdentifierR".
            // The checkout id is stored under the same prefix with the suffix
            // "DownloadIdentifier", so the two keys differ only by that trailing R.
            prefs.edit().putString(contentId + "DownloadIdentifierR", mAccountId).apply();
        }
        if (mCheckoutId != null) {
            Timber.tag(TAG).d("Setting checkout pref to " + mCheckoutId);
            prefs.edit().putString(contentId + "DownloadIdentifier", mCheckoutId).apply();
        }
        try {

            Timber.tag(TAG).d("Got request to play " + contentId + ", part " + partNumber + ", chapter " + chapterNumber + ", position " + position + ", session " + AudioEngine.getInstance().getSessionId() + ", account " + accountId);
            // Clearing the queue first drops any pending pause, seek or play tasks, so the newest
            // play request replaces them.
            mPlaybackTaskQueue.clear();
            mPlaybackTaskQueue.addLast(new PlayTask(AudioEngine.getInstance().getSessionId(), accountId, checkoutId, chapterToPlay, position));
            Timber.tag(TAG).i("Task added! Queue size now " + mPlaybackTaskQueue.size());
        } catch (AudioEngineException aee) {
            Timber.tag(TAG).e("Exception playing " + chapterToPlay + ": " + aee.getMessage());
            // On failure, sendPlaybackFailed empties the queue again and notifies every listener.
            // The current chapter is still set below either way.
            sendPlaybackFailed(new PlaybackError(aee.code, aee.getMessage(), null, chapterToPlay));
        }
        // This runs even when queuing failed, so the current chapter reflects the request rather
        // than what is actually playing.
        PlaybackService.setCurrentChapter(chapterToPlay);
    }

    /**
     * pause playback
     */
    public void pause() {
        // Pause, stop, resume and seek are appended without clearing, so they run after any queued
        // play task.
        mPlaybackTaskQueue.addLast(new PauseTask());
    }

    /**
     * stop playback
     */
    public void stop() {
        mPlaybackTaskQueue.addLast(new StopTask());
    }

    /**
     * get current playback state
     *
     * @return the {@link PlayerState}
     * @throws AudioEngineException
     */
    public PlayerState getState() throws AudioEngineException {
        return PlaybackService.getState();
    }

    /**
     * resume playback after a pause
     */
    public void resume() {
        mPlaybackTaskQueue.addLast(new ResumeTask());
    }

    /**
     * get the current position of playback in milliseconds
     *
     * @return the current position in milliseconds
     * @throws AudioEngineException
     */
    public int getPosition() throws AudioEngineException {
        return PlaybackService.getPosition();
    }

    /**
     * jump to a specific position in playback
     *
     * @param position the position to jump to in milliseconds
     */
    public void seekTo(int position) {
        mPlaybackTaskQueue.addLast(new SeekTask(position));
    }

    /**
     * go to the next chapter if available, if not logs a warning
     */
    public void nextChapter() {
        try {
            Chapter currentChapter = PlaybackService.getCurrentChapter();
            if (currentChapter != null) {
                // If there is no next chapter, getNextChapter throws and the catch only logs a
                // warning, so playback is left unchanged.
                Chapter nextChapter = this.getNextChapter(currentChapter.contentId, currentChapter.partNumber, currentChapter.chapterNumber);
                // The ids saved from the last play call are reused here, and playback restarts at
                // position 0.
                this.play(mAccountId, mCheckoutId, nextChapter.contentId, nextChapter.partNumber, nextChapter.chapterNumber, 0);
            }
        } catch (AudioEngineException aee) {
            Timber.tag(TAG).w("AudioEngineException playing next chapter. " + aee.getMessage());
        }
    }

    /**
     * go to the previous chapter if available, if not logs a warning
     */
    public void previousChapter() {
        try {
            Chapter currentChapter = PlaybackService.getCurrentChapter();
            if (currentChapter != null) {
                Chapter nextChapter = this.getPreviousChapter(currentChapter.contentId, currentChapter.partNumber, currentChapter.chapterNumber);
                this.play(mAccountId, mCheckoutId, nextChapter.contentId, nextChapter.partNumber, nextChapter.chapterNumber, 0);
            }
        } catch (AudioEngineException aee) {
            Timber.tag(TAG).w("AudioEngineException playing previous chapter. " + aee.getMessage());
        }
    }

    /**
     * get the current content
     *
     * @return the id of the current content
     * @throws AudioEngineException if no current chapter
     */
    public String getCurrentContent() throws AudioEngineException {
        if (PlaybackService.getCurrentChapter() == null) {
            throw new AudioEngineException(PlaybackError.NO_CURRENT_CONTENT, "No current content.");
        }
        return PlaybackService.getCurrentChapter().contentId;
    }

    /**
     * get the current part of the current content
     *
     * @return the part number
     * @throws AudioEngineException if no current chapter
     */
    public Integer getCurrentPart() throws AudioEngineException {
        if (PlaybackService.getCurrentChapter() == null) {
            throw new AudioEngineException(PlaybackError.NO_CURRENT_CHAPTER, "No current chapter.");
        }
        return PlaybackService.getCurrentChapter().partNumber;
    }

    /**
     * get the current chapter number of the current part of the current content
     *
     * @return the chapter number
     * @throws AudioEngineException if no current chapter
     */
    public Integer getCurrentChapter() throws AudioEngineException {
        if (PlaybackService.getCurrentChapter() == null) {
            throw new AudioEngineException(PlaybackError.NO_CURRENT_CHAPTER, "No current chapter.");
        }
        return PlaybackService.getCurrentChapter().chapterNumber;
    }

    /**
     * register a listener to get playback updates
     *
     * @param listener the Listener to register.
     */
    public void registerPlaybackListener(PlaybackListener listener) {
        // The contains check keeps duplicates out, so each listener is notified at most once per
        // event.
        if (!playbackListeners.contains(listener)) {
            playbackListeners.add(listener);
        }
    }

    /**
     * unregister a listener such that it will not get playback updates
     *
     * @param listener the Listener to unregister.
     */
    public void unregisterPlaybackListener(PlaybackListener listener) {
        if (playbackListeners.contains(listener)) {
            playbackListeners.remove(listener);
        }
    }

    /**
     * given the chapter playing check if there's a next chapter
     * available to play
     *
     * @param contentIdPlaying  id of the content that is playing/was played last
     * @param partPlaying       current part playing/was played last
     * @param chapterPlaying    the current chapter.
     * @return the next chapter
     * @throws AudioEngineException if there is no next chapter
     */
    protected Chapter getNextChapter(String contentIdPlaying, Integer partPlaying, Integer chapterPlaying) throws AudioEngineException {
        Timber.tag(TAG).d("Getting next chapter for " + contentIdPlaying + ", part " + partPlaying + ", chapter " + chapterPlaying);
        // Blocks the calling thread until the first chapter list is emitted, so callers should not
        // be on a thread that must stay responsive.
        List<Chapter> chapters = mPersistenceEngine.getChapters(contentIdPlaying).toBlocking().first();
        Timber.tag(TAG).d("Got " + chapters.size() + " chapters for " + contentIdPlaying);
        for (int i = 0; i < chapters.size(); i++) {
            Chapter curChapter = chapters.get(i);
            // The i < size - 1 guard makes the last chapter fall through to the exception rather
            // than index past the end. For example, with 3 chapters, a match at index 2 throws.
            if (curChapter.partNumber.equals(partPlaying) && curChapter.chapterNumber.equals(chapterPlaying) && i < chapters.size() - 1) {
                Timber.tag(TAG).d("Got it! Returning " + chapters.get(i + 1).getFriendlyName());
                return chapters.get(i + 1);
            }
        }
        // Thrown both when the chapter is missing and when it is the last one.
        throw new AudioEngineException("Chapter not found.");
    }

    /**
     * given the chapter playing check if there's a previous chapter available
     * to play
     *
     * @param contentIdPlaying id of the content that is playing/was played last
     * @param partPlaying      the current part playing/was played last
     * @param chapterPlaying   the current chapter.
     * @return the previous chapter
     * @throws AudioEngineException if there is no previous chapter
     */
    protected Chapter getPreviousChapter(String contentIdPlaying, Integer partPlaying, Integer chapterPlaying) throws AudioEngineException {
        List<Chapter> chapters = mPersistenceEngine.getChapters(contentIdPlaying).toBlocking().first();
        for (int i = 0; i < chapters.size(); i++) {
            Chapter curChapter = chapters.get(i);
            // The i > 0 guard makes the first chapter fall through to the exception, so there is
            // no wrap-around.
            if (curChapter.partNumber.equals(partPlaying) && curChapter.chapterNumber.equals(chapterPlaying) && i > 0) {
                return chapters.get(i - 1);
            }
        }
        throw new AudioEngineException("Chapter not found.");
    }

    /**
     * set whether playback should request and respond to audio focus changes
     *
     * @param manage boolean to request and respond to audio focus changes for playback
     */

    public void manageAudioFocus(boolean manage) {
        // Uses commit(), so unlike the apply() calls elsewhere this writes synchronously on the
        // caller's thread.
        prefs.edit().putBoolean(MANAGE_AUDIO_FOCUS, manage).commit();
    }

    protected void sendPlaybackFailed(PlaybackError error) {

        // Drains pending tasks so nothing queued runs after a failure.
        while(mPlaybackTaskQueue.size()>0){
            Timber.tag(TAG).d("Task in the queue. Removing!");
            mPlaybackTaskQueue.poll();
        }
        // Listeners are notified in registration order.
        if (playbackListeners != null) {
            for (int i = 0; i < playbackListeners.size(); i++) {
                playbackListeners.get(i).error(error);
            }
        }

    }


}
