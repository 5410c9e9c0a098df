/*
 * Wraps MediaPlayer to track its lifecycle in a PlayerState field that is updated after each
 * superclass call succeeds. setDataSource moves to INITIALIZED, start to PLAYING, pause to PAUSED,
 * stop to STOPPED, reset to IDLE and release to RELEASED, while prepare and prepareAsync act only
 * from INITIALIZED or STOPPED and otherwise return silently. No method here sets PREPARED; only
 * setState can, and getDuration reads that state. An exception from the superclass is rethrown and
 * leaves the state unchanged.
 */
package com.quanerel.audioengine.mobile;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import hugo.weaving.DebugLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import timber.log.Timber;

public class QuanerelMediaPlayer extends MediaPlayer {

    private static final String TAG = "QuanerelMediaPlayer";
    public static final Integer SAMSUNG_SUCKS_I_THINK_THIS_IS_BUFFERING_START = 973;

    private PlayerState state;

    /**
     * Starts in IDLE, the state of a newly constructed MediaPlayer.
     */
    public QuanerelMediaPlayer() {
        super();
        Timber.tag(TAG).d("Constructing player.");
        state = PlayerState.IDLE;
        Timber.tag(TAG).d("Initial state is " + state);
    }

    @DebugLog
    @Override
    public void start() throws IllegalStateException {
        // The state changes only if super.start returns; the catch rethrows, leaving the earlier
        // state in place.
        try {
            super.start();
            state = PlayerState.PLAYING;
        } catch (IllegalStateException ise) {
            throw ise;
        }
        Timber.tag(TAG).d("State is " + state);
    }

    @DebugLog
    @Override
    public void stop() throws IllegalStateException {
        try {
            super.stop();
            state = PlayerState.STOPPED;
        } catch (IllegalStateException ise) {
            throw ise;
        }
        Timber.tag(TAG).d("State is " + state);
    }

    @DebugLog
    @Override
    public void pause() throws IllegalStateException {
        try {
            // super.pause runs only while playing, but the state becomes PAUSED anyway, e.g.
            // pausing a prepared player that was never started records PAUSED without calling
            // MediaPlayer.
            if (isPlaying()) {
                super.pause();
            }
            state = PlayerState.PAUSED;
        } catch (IllegalStateException ise) {
            throw ise;
        }
        Timber.tag(TAG).d("State is " + state);
    }

    @DebugLog
    @Override
    public void release() {
        super.release();
        // After this, prepare and prepareAsync ignore calls, since RELEASED fails their guard.
        state = PlayerState.RELEASED;
        Timber.tag(TAG).d("State is " + state);
    }

    @DebugLog
    @Override
    public void reset() {
        super.reset();
        state = PlayerState.IDLE;
        Timber.tag(TAG).d("State is " + state);
    }

    @DebugLog
    @Override
    public void prepare() throws IOException, IllegalStateException {
        // The guard uses the tracked state rather than MediaPlayer's, so from IDLE, PREPARING,
        // PAUSED or PLAYING the call returns without preparing or throwing; PREPARING is set
        // first, so a throwing super.prepare leaves it at PREPARING.
        if (state == PlayerState.INITIALIZED || state == PlayerState.STOPPED) {
            state = PlayerState.PREPARING;
            super.prepare();
            Timber.tag(TAG).d("State is " + state);
        }
    }

    @DebugLog
    @Override
    public void prepareAsync() throws IllegalStateException {
        // Same guard; the state stays PREPARING after prepareAsync returns until setState changes
        // it.
        if (state == PlayerState.INITIALIZED || state == PlayerState.STOPPED) {
            state = PlayerState.PREPARING;
            super.prepareAsync();
            Timber.tag(TAG).d("State is " + state);
        }
    }

    @Override
    public int getDuration() {
        // Reports 0 unless the player is playing, prepared or paused.
        return (super.isPlaying() || state == PlayerState.PREPARED || state == PlayerState.PAUSED)
                ? super.getDuration() : 0;
    }

    @DebugLog
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        try {
            super.setDataSource(context, uri);
            // Each setDataSource overload sets INITIALIZED only after its superclass call returns.
            state = PlayerState.INITIALIZED;
        } catch (IllegalStateException | IOException | SecurityException | IllegalArgumentException e) {
            throw e;
        }
        Timber.tag(TAG).d("State is " + state);
    }

    @DebugLog
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        try {
            super.setDataSource(context, uri, headers);
            state = PlayerState.INITIALIZED;
        } catch (IllegalStateException | IllegalArgumentException | IOException | SecurityException e) {
            throw e;
        }
        Timber.tag(TAG).d("State is " + state);
    }

    @DebugLog
    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        try {
            super.setDataSource(path);
            state = PlayerState.INITIALIZED;
        } catch (IllegalStateException | IllegalArgumentException | IOException | SecurityException e) {
            throw e;
        }
        Timber.tag(TAG).d("State is " + state);
    }

    @DebugLog
    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        try {
            super.setDataSource(fd);
            state = PlayerState.INITIALIZED;
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            throw e;
        }
        Timber.tag(TAG).d("State is " + state);
    }

    @DebugLog
    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
        try {
            super.setDataSource(fd, offset, length);
            state = PlayerState.INITIALIZED;
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            throw e;
        }
        Timber.tag(TAG).d("State is " + state);
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Changes the tracked state without touching MediaPlayer.
     */
    public void setState(PlayerState ps) {
        state = ps;
    }
}
