/*
 * Pauses playback as one entry of the playback task queue: execute hands the work to a new thread
 * that pauses the service, marks this task complete and then asks the service to run the next
 * queued task.
 */
package com.quanerel.audioengine.mobile;

import timber.log.Timber;

public class PauseTask implements PlaybackTask<PlaybackService> {

  private static final String TAG = "PauseTask";


  @Override
  public void execute(final PlaybackService service) {
      Timber.tag(TAG).d("Executing Pause task...");
      // execute returns at once; the pause and queue advance happen on the new thread.
      new Thread(new Runnable() {
          @Override
          public void run() {
              service.pause();
              Timber.tag(TAG).i("Queue size in prepare end pause task is " + PlaybackEngine.mPlaybackTaskQueue.size());
              service.taskComplete();
              service.executeNext();
          }
      }).start();
  }

  /**
   * All three id getters return null.
   */
  @Override
  public String getAccountId() {
    return null;
  }

  @Override
  public String getCheckoutId() {
    return null;
  }

  @Override
  public String getSessionId() {
    return null;
  }
}
