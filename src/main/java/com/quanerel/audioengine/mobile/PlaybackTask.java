package com.quanerel.audioengine.mobile;

/**
 * Defines a task to be enqueued within {@link PlaybackTaskQueue}.
 *
 * @param <T> the class name that the PlaybackTask will be invoked. Must be the same to prevent ClassCastExceptions.
 */
public interface PlaybackTask<T> {

    /**
     * Runs the task against t; the queue's raw element type means a mismatched T fails only with a
     * ClassCastException at run time.
     */
    void execute(final T t);

    String getAccountId();

    String getSessionId();

    String getCheckoutId();
}
