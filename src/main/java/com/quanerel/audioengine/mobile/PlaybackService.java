/*
 * Runs playback tasks against one shared media player, relays player callbacks and audio focus
 * changes to PlaybackEngine's listeners, and gives a ListeningTracker the device details it asks
 * for. onCreate builds the player on its own HandlerThread and blocks on a latch until it exists,
 * then starts a second thread for progress ticks. onStartCommand starts the tracker and calls
 * executeNext, which makes sure the local streaming proxy is running, polls one task from
 * PlaybackEngine.mPlaybackTaskQueue and runs it against this service; the task drives start, seek,
 * prepare and the rest, and calls taskComplete when done. Player, chapter, content and proxy are
 * static, so the engine reads them through the static accessors without a service reference.
 */
package com.quanerel.audioengine.mobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.listening.AudioEngineInfo;
import com.quanerel.audioengine.listening.ListeningSource;
import com.quanerel.audioengine.listening.ListeningTracker;
import com.quanerel.audioengine.listening.SystemInfo;
import com.quanerel.audioengine.model.AudioEngineError;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.PlaybackError;
import com.quanerel.audioengine.model.PlaybackEvent;
import com.quanerel.audioengine.model.PlaybackProgressEvent;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import retrofit.Response;

import timber.log.Timber;

/**
 * Started-only service that is also the listener for every player callback it registers and the
 * ListeningSource for its own tracker.
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener, ListeningSource {

	private static final String TAG = "PlaybackService";
	
	@Inject SharedPreferences mSharedPreferences;
	/**
	 * Null until the runnable on the player thread creates it, and set back to null in onDestroy;
	 * getState reports RELEASED while it is null.
	 */
	private static QuanerelMediaPlayer mMediaPlayer = null;
	/**
	 * Last seek target in milliseconds; start compares it with the player position before
	 * reporting a listened second.
	 */
	private int mCurrentPosition;
	/**
	 * Static so PlaybackEngine can set and read the chapter without a service instance; it is
	 * attached to every event sent to listeners.
	 */
	private static Chapter mChapter;
	private static Content mContent;
	private PlaybackTask mPlaybackTask;
	@Inject PlaybackEngine mPlaybackEngine;
	/**
	 * Set when executeNext hands out a task and cleared by taskComplete or sendPlaybackFailed;
	 * while true, executeNext polls no new task and broadcastProgress sends no progress.
	 */
	private boolean mTaskRunning;
	private AudioManager mAudioManager;
	/**
	 * Player state saved at buffering start so it can be put back at buffering end.
	 */
	private PlayerState mPreBufferingState;
	/**
	 * Set by onError and read by onCompletion and pause, so an error-driven completion is reported
	 * as an error, not as the chapter ending.
	 */
	private boolean mediaPlayerErrored;
	
	/**
	 * True only while playback is paused because focus was lost for a short time; a later focus
	 * gain resumes only in that case.
	 */
	private boolean focusPause;
	/**
	 * Latest buffering percentage from the player, passed along in each progress event.
	 */
	private int mLastBufferPercent;
	/**
	 * Handler on the progress thread; it only schedules progressUpdate, and the player is read on
	 * the wait thread.
	 */
	private Handler progressBoradcastHandler;
	private HandlerThread progressBroadcastThread;

    private HandlerThread mMediaPlayerWaitThread;
    private Handler mMediaPlayerWaitHandler;
    private HandlerThread mMediaPlayerThread;
    /**
     * Count of one: onCreate waits on it until the player thread has built and configured the
     * player.
     */
    private CountDownLatch mMediaPlayerReadyLatch;
	
	private ListeningTracker mListeningTracker;
	/**
	 * The account, checkout and session ids keep the last non-null values taken from a task, so a
	 * task that leaves one out reuses the earlier one.
	 */
	private String mAccountId;
	private String mCheckoutId;
	private String mSessionId;
	
	private PowerManager mPowerManager;
	
	/**
	 * Set only while executeNext runs startProxy, so that condition does not start a second proxy
	 * while one is starting.
	 */
	private static boolean mProxyStarting;
	private static SimpleStreamingWebServer proxy;
	
	/**
	 * Reports RELEASED instead of failing when no player exists, before creation or after
	 * onDestroy.
	 */
	static PlayerState getState() {
        return mMediaPlayer!=null?mMediaPlayer.getState():PlayerState.RELEASED;
    }

    void setState(PlayerState playerState) {
        this.mMediaPlayer.setState(playerState);
    }

    /**
     * Throws NOT_INITIALIZED rather than returning a position when the player does not exist.
     */
    static int getPosition() throws AudioEngineException {
        if (mMediaPlayer != null)
            return mMediaPlayer.getCurrentPosition();
        else {
            throw new AudioEngineException(PlaybackError.NOT_INITIALIZED,
                    "PlaybackService not initialized.");
        }
    }
	
	static Chapter getCurrentChapter() {
		return mChapter;
	}

	static void setCurrentChapter(Chapter mChapter) {
		PlaybackService.mChapter = mChapter;
	}
	
	static Content getCurrentContent() {
		return mContent;
	}
	
	static void setCurrentContent(Content mContent) {
		PlaybackService.mContent = mContent;
	}
    /*
     * This Class is the player side of the engine.
     *
     * It runs the queued playback tasks, drives the media player, handles audio focus
     * and broadcasts playback progress.
     * */
    protected Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            // Each tick hands the work to broadcastProgress, which decides whether to schedule the
            // next one.
            broadcastProgress();
        }
    };


    /**
     * Returning null means clients cannot bind; the service runs only through startService and
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        //Just to satisfy the compiler here - this will never be binded
        return null;
    }

    @Override
    public void onCreate() {
        //Create the service
        super.onCreate();

        //Inject the dependencies of this service if the AudioEngine is set up
        if (AudioEngine.initialized()) {
            // Injection fills mSharedPreferences and mPlaybackEngine; if the engine is not set up
            // yet both stay null, and onAudioFocusChange and onCompletion check for that.
            AudioEngine.getMobileEngineComponent().inject(this);
        }

        // The player must exist before any task runs, so createMediaPlayer blocks here until the
        // player thread has made it.
        this.mediaPlayerErrored = false;
        //Here we register the media player
        createMediaPlayer();

        //Now we need to control the audio focus - meaining we make sure that only the app plays sound at one time.
        setupAudioManager();

        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

        //Create another thread for broadcasting the progress
        progressBroadcastThread = new HandlerThread("PlaybackService:ProgressBroadcastThread");
        // The thread has to be started before getLooper can return its looper for the handler.
        progressBroadcastThread.start();
        progressBoradcastHandler = new Handler(progressBroadcastThread.getLooper());

        Timber.tag(TAG).d("PlaybackService service created");
    }

    @Override
    public void onDestroy() {
        // Quitting the loopers drops any pending progress ticks and player-side runnables before
        // the player is released.
        progressBroadcastThread.quit();
        mMediaPlayerWaitThread.quit();
        mMediaPlayerThread.quit();
        if (mListeningTracker != null && mListeningTracker.isRunning()) {
            mListeningTracker.stop();
        }
        // Releasing and nulling the static player makes later getState calls report RELEASED.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AudioEngine.initialized()) {
            // The tracker is built once per service and restarted whenever it has stopped, for
            // example after onCompletion stops it.
            if(mListeningTracker == null) {
                mListeningTracker = new ListeningTracker(this, this);
            }
            if (!mListeningTracker.isRunning()) {
                mListeningTracker.start();
            }

            Timber.tag(TAG).i("Executing next...");
            executeNext();
        } else {
            // sendPlaybackFailed also empties the task queue, so tasks queued before setup are
            // dropped, not kept for later.
            sendPlaybackFailed(new PlaybackError(PlaybackError.NOT_INITIALIZED,
                    "Audio Engine not initialized..", mContent, mChapter));
        }
        return START_NOT_STICKY; //Don't restart the service if killed
    }

    /**
     * Sets up two threads: one that owns the player and one that runs the progress reads posted by
     * broadcastProgress.
     */
    private void createMediaPlayer() {
        mMediaPlayerReadyLatch = new CountDownLatch(1);
        //Thread that the progress requests are posted to
        mMediaPlayerWaitThread = new HandlerThread("Media Requests Thread");
        mMediaPlayerWaitThread.start();
        mMediaPlayerWaitHandler = new Handler(mMediaPlayerWaitThread.getLooper());

        //Create the MediaPlayer on its own thread and wait until it is ready
        mMediaPlayerThread = new HandlerThread("MediaPlayer Thread");
        mMediaPlayerThread.start();
        Handler h = new Handler(mMediaPlayerThread.getLooper());
        // The player is built and given this service as every listener on its own thread;
        // countDown runs only after all listeners and the partial wake lock are set.
        h.post(new Runnable(){
            @Override
            public void run() {
                Timber.tag(TAG).d("Creating QuanerelMediaPlayer now...");
                mMediaPlayer = new QuanerelMediaPlayer();
                Timber.tag(TAG).d("Created! Initial state in playback service is " +
                        mMediaPlayer.getState());
                mMediaPlayer.setOnCompletionListener(PlaybackService.this);
                mMediaPlayer.setOnErrorListener(PlaybackService.this);
                mMediaPlayer.setOnInfoListener(PlaybackService.this);
                mMediaPlayer.setOnSeekCompleteListener(PlaybackService.this);
                mMediaPlayer.setOnBufferingUpdateListener(PlaybackService.this);
                mMediaPlayer.setWakeMode(PlaybackService.this, PowerManager.PARTIAL_WAKE_LOCK);
                mMediaPlayerReadyLatch.countDown();
            }
        });
        try {
            // Blocks the calling thread, which is onCreate's thread, until the player thread
            // counts down.
            mMediaPlayerReadyLatch.await();
        } catch (InterruptedException e){
            // On interruption the wait ends early and onCreate carries on, so mMediaPlayer may
            // still be null at that point.
            Timber.tag(TAG).e("Interrupted while waiting on playback services!");
        }
    }

    /**
     * Plays only if audio focus is granted; otherwise it reports UNABLE_TO_AQUIRE_AUDIO_FOCUS and
     * sendPlaybackFailed drops the queued tasks.
     */
    void start() {
            if(mAudioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    mMediaPlayer.start();
                // The tracker gets the current second only when the player sits exactly at the
                // last seek target, which is 0 before any seek.
                if(this.mMediaPlayer.getCurrentPosition() == mCurrentPosition) {
                    // Integer division truncates to whole seconds: a position of 125400 ms reports
                    // second 125.
                    Long currentSeconds = (long) (this.mMediaPlayer.getCurrentPosition() / 1000);
                    mListeningTracker.listenToSecond(mAccountId, mCheckoutId, mChapter,
                            currentSeconds);
                }
                // Starts the one-second progress chain; broadcastProgress keeps it going while the
                // player is active.
                progressBoradcastHandler.postDelayed(progressUpdate, 1000L);
            } else {
                sendPlaybackFailed(new PlaybackError(PlaybackError.UNABLE_TO_AQUIRE_AUDIO_FOCUS,
                        "Cannot aquire audio focus.", mContent, mChapter));
            }
    }

    /**
     * Ends the current listening span in the tracker, then sends PLAYBACK_PAUSED to each listener,
     * but only if a chapter is set and no player error is pending.
     */
    void pause() {
            mMediaPlayer.pause();
            if(mListeningTracker!=null) {
                mListeningTracker.listeningEnded();
            }

            Timber.tag(TAG).d("Notifying " + PlaybackEngine.playbackListeners.size() +
                    " listeners PLAYBACK PAUSED !!");
            if (PlaybackEngine.playbackListeners != null && this.mChapter!=null
                    && !mediaPlayerErrored) {
                PlaybackEvent pauseEvent = new PlaybackEvent(PlaybackEvent.PLAYBACK_PAUSED, null,
                        mContent, this.mChapter);
                for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                    PlaybackEngine.playbackListeners.get(i).update(pauseEvent);
                }
            }
    }

    /**
     * Same focus rule as start, but it always reports the current second and replaces any pending
     * tick.
     */
    void resume() {
            if(mAudioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mMediaPlayer.start();

                Long currentSeconds = mMediaPlayer.getCurrentPosition()/1000L;
                mListeningTracker.listenToSecond(mAccountId, mCheckoutId, mChapter, currentSeconds);
                // Removing the pending tick first leaves a single progress chain; without it a
                // tick still queued from before the pause would run alongside the new one.
                progressBoradcastHandler.removeCallbacks(progressUpdate);
                progressBoradcastHandler.postDelayed(progressUpdate, 1000L);
            } else {
                sendPlaybackFailed(new PlaybackError(PlaybackError.UNABLE_TO_AQUIRE_AUDIO_FOCUS,
                        "Cannot aquire audio focus.", mContent, mChapter));
            }
    }

    /**
     * Giving up focus here lets other apps play; the tracker span is closed if a tracker exists.
     */
    void stop() {
            mMediaPlayer.stop();
            mAudioManager.abandonAudioFocus(this);
            if(mListeningTracker != null) {
                mListeningTracker.listeningEnded();
            }
    }

    /**
     * The target is stored before seeking so that start can check whether playback begins at it;
     * the player reports completion later through onSeekComplete.
     */
    void seek(int position) {
            mCurrentPosition = position;
            mMediaPlayer.seekTo(mCurrentPosition);
    }

    /**
     * Thin pass-throughs to the player that playback tasks call in their own order.
     */
    public void setDataSource(String dataSource) throws IOException {
            mMediaPlayer.setDataSource(dataSource);
    }

    void prepare() throws IOException {
            mMediaPlayer.prepare();
    }

    void reset() {
            this.mMediaPlayer.reset();
    }

    boolean isTaskRunning() {
        return mTaskRunning;
    }

    /**
     * A task must call this when it finishes, or executeNext refuses to take the next one.
     */
    void taskComplete() {
        this.mTaskRunning = false;
    }

    /**
     * Let's start the playback of the next item in the queue.
     * */
    protected synchronized void executeNext() {
        // The proxy is started when none exists and none is starting, or when the one that exists
        // is no longer alive, for example after an earlier start failed.
        if ( (!mProxyStarting && proxy == null) || (proxy != null && !proxy.isAlive())) {
            Timber.tag(TAG).d("Starting local proxy web server...");
            mProxyStarting = true;
            startProxy();
            mProxyStarting = false;
        }

        if (!mTaskRunning) {
            mediaPlayerErrored = false;
            Timber.tag(TAG).i("Queue size in executeNext service is " + PlaybackEngine
                    .mPlaybackTaskQueue.size());
            // poll returns null on an empty queue, in which case nothing runs and mTaskRunning
            // stays false.
            mPlaybackTask = PlaybackEngine.mPlaybackTaskQueue.poll();
            if (mPlaybackTask != null) {
                Timber.tag(TAG).i("Task in the queue. Executing!");
                mTaskRunning = true;

                // Each id is replaced only by a non-null value from the task, so earlier ids carry
                // over.
                if (mPlaybackTask.getAccountId() != null) {
                    mAccountId = mPlaybackTask.getAccountId();
                }
                if (mPlaybackTask.getCheckoutId() != null) {
                    mCheckoutId = mPlaybackTask.getCheckoutId();
                }
                if (mPlaybackTask.getSessionId() != null) {
                    mSessionId = mPlaybackTask.getSessionId();
                }
                // The task gets this service and calls its playback methods, then taskComplete.
                mPlaybackTask.execute(this);
            }
        } else {
            // The waiting task stays in the queue; it runs only on a later executeNext after the
            // current one completes.
            Timber.tag(TAG).w("Only one task at a time. Returning...");
            return;
        }
    }

    /**
     * Called when the player reaches the end, and also after an error because onError returns
     * false.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Timber.tag(TAG).d("Audio complete.");

        this.mMediaPlayer.setState(PlayerState.COMPLETED);

        // The tracker is stopped, not just paused; onStartCommand starts it again for the next
        // playback.
        mListeningTracker.listeningEnded();
        mListeningTracker.stop();

        // Normal end: listeners get CHAPTER_PLAYBACK_COMPLETED, then either the engine moves to
        // the next chapter or, with no next chapter or no content, listeners get PLAYBACK_ENDED.
        if(!this.mediaPlayerErrored) {
            PlaybackEvent chapterPlaybackComplete = new PlaybackEvent(PlaybackEvent.CHAPTER_PLAYBACK_COMPLETED, null, mContent, this.mChapter);
            if (PlaybackEngine.playbackListeners != null) {
                for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                    PlaybackEngine.playbackListeners.get(i).update(chapterPlaybackComplete);
                }
            }
            if (this.mContent != null && this.mContent.hasNextChapter(this.mChapter)) {
                // mPlaybackEngine is null when injection was skipped in onCreate, so moving on is
                // reported as NOT_INITIALIZED instead.
                if(mPlaybackEngine != null) {
                    mPlaybackEngine.nextChapter();
                } else {
                    sendPlaybackFailed(new PlaybackError(AudioEngineError.NOT_INITIALIZED, null, this.mContent, this.mChapter));
                }
            } else {
                PlaybackEvent playbackComplete = new PlaybackEvent(PlaybackEvent.PLAYBACK_ENDED, null, mContent, this.mChapter);
                if (PlaybackEngine.playbackListeners != null) {
                    for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                        PlaybackEngine.playbackListeners.get(i).update(playbackComplete);
                    }
                }
            }
        } else {
            // The flag is cleared so the next playback does not inherit the error; listeners get
            // UNKNOWN_PLAYBACK_ERROR through error(), not update().
            this.mediaPlayerErrored = false;
            PlaybackError playbackError = new PlaybackError(PlaybackError.UNKNOWN_PLAYBACK_ERROR, null, this.mContent, this.mChapter);
            if(PlaybackEngine.playbackListeners != null) {
                for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                    PlaybackEngine.playbackListeners.get(i).error(playbackError);
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        //TODO: Do we want to send error back out or is the player library handling this for us?
        //If we send it from here we have to think about how the Quanerel app works.  For example,
        // if the error occurs, but tries to seek, don't we want to let the seek success back such
        // that our playback state machine is in the proper place?
        Timber.tag(TAG).e("Error from MediaPlayer: "+what+" and "+extra);
        // Only records the error; the report to listeners happens in onCompletion.
        this.mediaPlayerErrored = true;

        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        //TODO: Should we track any other info events from MediaPlayer?  If so, we should probably
        // deliver back on PlaybackListener extension.
        Timber.tag(TAG).i("MediaPlayer info: " + what + " with extra " + extra);

        // Both the standard buffering-start code and the player-specific constant start buffering;
        // the state before it, for example PLAYING, is saved first.
        if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START ||
                what == QuanerelMediaPlayer.SAMSUNG_SUCKS_I_THINK_THIS_IS_BUFFERING_START) {
            mPreBufferingState = this.mMediaPlayer.getState();
            this.mMediaPlayer.setState(PlayerState.BUFFERING);
            sendBufferingStarted();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            Timber.tag(TAG).d("Buffering ended. State is now " + this.mMediaPlayer.getState() + ". Setting it to "
                            + mPreBufferingState);
            //Only restore the earlier state if the player is still buffering.
            if(this.mMediaPlayer.getState() == PlayerState.BUFFERING && mPreBufferingState != null) {
                // Worked case: PLAYING, then buffering start sets BUFFERING, then buffering end
                // sets PLAYING again; if something moved the state away from BUFFERING in between,
                // that newer state is kept.
                this.mMediaPlayer.setState(mPreBufferingState);
            }
            sendBufferingEnded();
        }

        // False lets other info handling continue; these events are only logged and mapped to
        // buffering states.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Timber.tag(TAG).d("Notifying " + PlaybackEngine.playbackListeners.size() + " listeners PLAYBACK SEEK !!");
        // A seek with no current chapter is not reported.
        if (PlaybackEngine.playbackListeners != null && this.mChapter!=null) {
            PlaybackEvent seekComplete = new PlaybackEvent(PlaybackEvent.SEEK_COMPLETE, null, mContent,
                    this.mChapter);
            for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                PlaybackEngine.playbackListeners.get(i).update(seekComplete);
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only stored; it goes out with the next progress tick.
        mLastBufferPercent = percent;
    }

    protected void sendBufferingStarted() {
        PlaybackEvent bufferingStarted = new PlaybackEvent(PlaybackEvent.PLAYBACK_BUFFERING_STARTED, null,
                this.mContent, this.mChapter);
        if(PlaybackEngine.playbackListeners != null) {
            for(int i=0; i<PlaybackEngine.playbackListeners.size(); i++) {
                PlaybackEngine.playbackListeners.get(i).update(bufferingStarted);
            }
        }
    }

    protected void sendBufferingEnded() {
        PlaybackEvent bufferingEnded = new PlaybackEvent(PlaybackEvent.PLAYBACK_BUFFERING_ENDED, null,
                this.mContent, this.mChapter);
        if(PlaybackEngine.playbackListeners != null) {
            for(int i=0; i<PlaybackEngine.playbackListeners.size(); i++) {
                PlaybackEngine.playbackListeners.get(i).update(bufferingEnded);
            }
        }
    }

    /**
     * Drains every queued task so nothing plays after a failure, and clears mTaskRunning so a
     * later executeNext can take new tasks.
     */
    protected void sendPlaybackFailed(PlaybackError error) {
        //Remove any remaining playback events from the queue
        while (PlaybackEngine.mPlaybackTaskQueue.size() > 0) {
            Timber.tag(TAG).d("Task in the queue. Removing!");
            PlaybackEngine.mPlaybackTaskQueue.poll();
        }
        this.mTaskRunning = false;

        if(PlaybackEngine.playbackListeners != null) {
            for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                PlaybackEngine.playbackListeners.get(i).error(error);
            }
        }
    }

    /**
     * Runs on the progress thread but posts the work to the wait thread, so player reads never
     * block the tick scheduling.
     */
    protected void broadcastProgress() {
        mMediaPlayerWaitHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // Progress goes out only while playing, paused or buffering and no task is
                    // running; when this fails the chain stops until start or resume posts a new
                    // tick.
                    if (mMediaPlayer != null && (mMediaPlayer.getState() == PlayerState.PLAYING
                            || mMediaPlayer.getState() == PlayerState.PAUSED
                            || mMediaPlayer.getState() == PlayerState.BUFFERING)
                            && !isTaskRunning()) {
                        if (PlaybackEngine.playbackListeners != null) {
                            for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                                PlaybackEngine.playbackListeners.get(i).update(new PlaybackProgressEvent(
                                        PlaybackProgressEvent.PLAYBACK_PROGRESS_UPDATE,
                                        mContent, mChapter, mMediaPlayer.getDuration(),
                                        mMediaPlayer.getCurrentPosition(), mLastBufferPercent));
                            }
                        }
                        // Only real playback counts as listening, for example 61999 ms gives
                        // second 61; paused or buffering ticks send progress but record no second.
                        if (PlaybackService.getCurrentChapter() != null && mMediaPlayer.getState()
                                == PlayerState.PLAYING) {
                            Long currentSeconds = mMediaPlayer.getCurrentPosition() / 1000L;
                            PlaybackService.this.mListeningTracker.listenToSecond(mAccountId, mCheckoutId, mChapter, currentSeconds);
                        }
                        // Scheduling again from inside the tick keeps the one-second chain going.
                        progressBoradcastHandler.postDelayed(progressUpdate, 1000L);
                    }
                } catch (IllegalStateException e) {
                    Timber.tag(TAG).w("Error trying to broadcast progress: " + e.getMessage());
                }
            }
        });
    }

    private void setupAudioManager() {
        this.mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Timber.tag(TAG).d("Got FOCUS change: " + focusChange);

        // The preference defaults to true, so the service handles focus unless the host app turned
        // it off; with no injected preferences it does nothing.
        if(mSharedPreferences == null || !mSharedPreferences.getBoolean("com.quanerel.audioengine.playback.MANAGE_AUDIO_FOCUS",true)) {
            // Do not do anything here if we have specified host
            // app audio focus handling.
        } else {
            // On a short loss, even one that would allow ducking, playback pauses, but only if it
            // was PLAYING, so a user pause is not later resumed by a gain.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                /*
                 * Pause, but keep the focus.
                 * */

                //Check if we're still playing or not.
                //Just because we've lost focus doesn't mean we're still playing..
                if (this.mMediaPlayer.getState() == PlayerState.PLAYING) {
                    this.focusPause = true;
                    this.pause();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                /**
                 * We've gained the focus. Resume.
                 * */
                if (focusPause) {
                    this.focusPause = false;
                    this.resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                /*
                 * Lost focus for an unbounded amount of time because another player started.
                 * Since we don't want to work in two players at the same time let's pause the playback.
                 * We won't resume again since we've lost focus.
                 * */
                this.mAudioManager.abandonAudioFocus(this);
                this.pause();
            }
        }
    }

    /**
     * Maps HTTP status to an error code: 403 FORBIDDEN, 400 CONTENT_NOT_PART_OF_ACCOUNT, 401
     * UNAUTHORIZED, 404 CONTENT_NOT_FOUND, any other HTTP_ERROR; the message comes from an
     * AudioEngineError body when there is one, so a 500 with a body gives HTTP_ERROR with that
     * message.
     */
    void processError(Response response) {
        PlaybackError playbackError;
        if (response.code() == 403) {
            if ((AudioEngineError)response.body() != null) {
                playbackError = new PlaybackError(PlaybackError.FORBIDDEN,
                        ((AudioEngineError) response.body()).message, mContent, mChapter);
            } else {
                playbackError = new PlaybackError(PlaybackError.FORBIDDEN, null, mContent, mChapter);
            }
        } else if (response.code() == 400) {
            if ((AudioEngineError)response.body() != null) {
                playbackError = new PlaybackError(PlaybackError.CONTENT_NOT_PART_OF_ACCOUNT,
                        ((AudioEngineError) response.body()).message, mContent, mChapter);
            } else {
                playbackError = new PlaybackError(PlaybackError.CONTENT_NOT_PART_OF_ACCOUNT, null,
                        mContent, mChapter);
            }
        } else if (response.code() == 401) {
            if ((AudioEngineError)response.body() != null) {
                playbackError = new PlaybackError(PlaybackError.UNAUTHORIZED,
                        ((AudioEngineError) response.body()).message, mContent, mChapter);
            } else {
                playbackError = new PlaybackError(PlaybackError.UNAUTHORIZED, null, mContent,
                        mChapter);
            }
        } else if (response.code() == 404) {
            if ((AudioEngineError)response.body() != null) {
                playbackError = new PlaybackError(PlaybackError.CONTENT_NOT_FOUND,
                        ((AudioEngineError) response.body()).message, mContent, mChapter);
            } else {
                playbackError = new PlaybackError(PlaybackError.CONTENT_NOT_FOUND, null, mContent,
                        mChapter);
            }
        } else {
            if ((AudioEngineError)response.body() != null) {
                playbackError = new PlaybackError(PlaybackError.HTTP_ERROR,
                        ((AudioEngineError) response.body()).message, mContent, mChapter);
            } else {
                playbackError = new PlaybackError(PlaybackError.HTTP_ERROR, null, mContent, mChapter);
            }
        }

        // Every mapped error takes the same failure path: the queue is cleared and listeners are
        // notified.
        sendPlaybackFailed(playbackError);
    }

    /**
     * Builds a file resolver for the engine's session and starts the streaming server on port 0;
     * the port actually used is logged from SimpleWebServer.mPORT.
     */
    protected static void startProxy() {
        try {
            QuanerelFileResolver fr = new QuanerelFileResolver(AudioEngine.getContext(),
                    AudioEngine.getInstance().getSessionId());
            proxy = new SimpleStreamingWebServer(0, fr);
            Timber.tag(TAG).d("Starting streaming audio server on mPORT " + SimpleWebServer.mPORT);
            proxy.start();
            Timber.tag(TAG).d("Streaming audio server started on mPORT " + SimpleWebServer.mPORT);
        } catch (AudioEngineException e) {
            Timber.tag(TAG).e("Exception starting streaming audio server. " + e.getMessage());
        } catch (IOException e) {
            Timber.tag(TAG).e("Could not start streaming audio server. " + e.getMessage());
        }
    }

	@Override
	public String getSessionId() {
		return mSessionId;
	}

	@Override
	public String getUuid() {
		//First check to see if the uuid has been set in the shared preferences.
        String uuid = mSharedPreferences.getString("AEListenUUID", null);
        
		//If not in shared preferences, create one and push it up to shared preferences.
		//TODO: How do we cross-device identify?  Shared Preferences are device specific.
		if(uuid == null) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// apply writes in the background, so the value is in memory at once even if the disk
			// write is still pending.
			editor.putString("AEListenUUID", uuid).apply();
		}
		
		return uuid;
	}

	@Override
	public String getPathToEar() {
		String pathToEar;
		try {
			if(mAudioManager.isBluetoothA2dpOn()) {
				pathToEar = "Bluetooth";
			} else if(mAudioManager.isWiredHeadsetOn()) {
				pathToEar = "Wired";
			} else {
				pathToEar = "Speaker";
			}
		} catch(Exception e) {
			Timber.tag(TAG).e("Exception getting path to ear: " + e.getMessage());
			pathToEar = "Unknown";
		}
		return pathToEar;
	}

	@Override
	public String getScreenState() {
		String screenState;
		// isInteractive exists only from API 20, so older versions fall back to isScreenOn.
		if(android.os.Build.VERSION.SDK_INT < 20) {
			screenState = mPowerManager.isScreenOn() ? "On" : "Off";
		} else {
			screenState = mPowerManager.isInteractive() ? "On" : "Off";
		}
		
		return screenState;
	}

	@Override
	public SystemInfo getSystemInfo() {
		// Device model and OS release string come from android.os.Build.
		SystemInfo systemInfo = new SystemInfo(android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
		return systemInfo;
	}

	@Override
	public AudioEngineInfo getAudioEngineInfo() {
		// Fixed version values reported to the tracker with each listening record.
		AudioEngineInfo audioEngineInfo = new AudioEngineInfo("6.0.4", "v3");
		return audioEngineInfo;
	}
}
