/*
 * A queued task that stops the PlaybackService on a background thread and sends a PLAYBACK_STOPPED
 * event to each registered listener. It then marks itself complete and starts the next queued
 * task. It returns no account, session or checkout identifiers.
 */
package com.quanerel.audioengine.mobile;

import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.PlaybackEvent;

import timber.log.Timber;

public class StopTask implements PlaybackTask<PlaybackService> {

    private static final String TAG = "StopTask";

    @Override
    public void execute(final PlaybackService service) {

        Timber.tag(TAG).d("Executing Stop task...");
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                // The chapter is read before stop() and only decides whether listeners are told;
                // the event itself reads content and chapter after the stop.
                Chapter currentChapter = service.getCurrentChapter();
                service.stop();
                Object eventId = PlaybackEvent.PLAYBACK_STARTED;
                // The later assignment wins, so the event carries PLAYBACK_STOPPED.
                eventId = PlaybackEvent.PLAYBACK_STOPPED;
                Content currentContent = service.getCurrentContent();
                final PlaybackEvent event = new PlaybackEvent((Integer) eventId, null,
                        currentContent, service.getCurrentChapter());

                Timber.tag(TAG).d("Notifying " + PlaybackEngine.playbackListeners.size() + " listeners PLAYBACK STOPPED !!");
                if ((PlaybackEngine.playbackListeners != null) && (currentChapter != null)) {
                    for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                        PlaybackEngine.playbackListeners.get(i).update(event);
                    }
                }
                Timber.tag(TAG).i("Queue size in prepare end stop task is " + PlaybackEngine.mPlaybackTaskQueue.size());
                // Listeners are notified before taskComplete and executeNext, so the next task
                // starts only after every update call has returned.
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
