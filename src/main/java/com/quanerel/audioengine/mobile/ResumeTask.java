/*
 * A queued task that resumes playback on the PlaybackService from a new background thread and
 * tells each registered listener that playback started. It then hands control back so the service
 * can run the next queued task. It carries no account, session or checkout identifiers.
 */
package com.quanerel.audioengine.mobile;

import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.PlaybackEvent;

import timber.log.Timber;

public class ResumeTask implements PlaybackTask<PlaybackService> {

    private static final String TAG = "ResumeTask";

    public ResumeTask() {

    }

    @Override
    public void execute(final PlaybackService service) {

        Timber.tag(TAG).d("Executing Resume task...");
        // The resume runs on a background thread.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                // Content and chapter are read before resume(), so the event describes what was
                // current when the resume began.
                Content current = service.getCurrentContent();
                Chapter currentChapter = service.getCurrentChapter();

                service.resume();

                Timber.tag(TAG).d("Notifying " + PlaybackEngine.playbackListeners.size() + " listeners PLAYBACK RESUME !!");
                // No event is sent when there is no current chapter.
                if ((PlaybackEngine.playbackListeners != null) && (currentChapter != null)) {
                    final PlaybackEvent event = new PlaybackEvent(PlaybackEvent.PLAYBACK_STARTED, null, current, currentChapter);
                    for (int i = 0; i < PlaybackEngine.playbackListeners.size(); i++) {
                        PlaybackEngine.playbackListeners.get(i).update(event);
                    }
                }
                Timber.tag(TAG).i("Queue size in prepare end resume task is " + PlaybackEngine.mPlaybackTaskQueue.size());
                // taskComplete comes before executeNext, and both run on this worker thread after
                // listeners are notified, so the next task waits for the resume and its
                // notifications.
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
