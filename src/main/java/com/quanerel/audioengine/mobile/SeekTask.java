/*
 * A queued task that moves playback to a fixed position on the PlaybackService from a background
 * thread. It then marks itself complete and lets the service run the next queued task, and it
 * notifies no listeners.
 */
package com.quanerel.audioengine.mobile;

import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;

import timber.log.Timber;

public class SeekTask implements PlaybackTask<PlaybackService> {

    private static final String TAG = "SeekTask";

    /**
     * This position is passed unchanged to PlaybackService.seek, so its unit and range are those
     * that seek uses.
     */
    private int mPosition;

    public SeekTask(int position) {
        this.mPosition = position;
    }

    @Override
    public void execute(final PlaybackService service) {

        Timber.tag(TAG).d("Executing Seek task...");
        // The seek runs on a background thread.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                Content current = service.getCurrentContent();
                Chapter currentChapter = service.getCurrentChapter();

                service.seek(mPosition);

                Timber.tag(TAG).i("Queue size in prepare end resume task is " + PlaybackEngine.mPlaybackTaskQueue.size());
                // Completion is signalled only after seek returns, so a following task starts from
                // the new position.
                service.taskComplete();

                service.executeNext();
            }
        });
        t.start();
    }

    @Override
    public String getAccountId() {
        return null;
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public String getCheckoutId() {
        return null;
    }
}
