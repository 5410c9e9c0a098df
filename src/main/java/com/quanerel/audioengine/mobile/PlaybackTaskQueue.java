/*
 * Keeps pending playback tasks in one shared singleton list and wakes the PlaybackService each
 * time a task is appended at the tail.
 */
package com.quanerel.audioengine.mobile;

import android.content.Intent;

import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * Queue of playback tasks; adding a task starts the {@link PlaybackService}.
 */
@Singleton
public class PlaybackTaskQueue extends LinkedList<PlaybackTask> {

    private static final String TAG = "PlaybackTaskQueue";

    @Inject
    protected PlaybackTaskQueue() {
        if (this.size() > 0) {
            startService();
        }
    }

    private void startService() {
        AudioEngine.getContext().startService(new Intent(AudioEngine.getContext(), PlaybackService.class));
    }

    @Override
    public synchronized void addLast(PlaybackTask entry) {
        Timber.tag(TAG).i("Adding task to TaskQueue...");
        super.addLast(entry);
        Timber.tag(TAG).i("Starting service...");
        startService();
    }
}
