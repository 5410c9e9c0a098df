/*
 * Immutable holder of one int size, set once at construction.
 */
package com.quanerel.audioengine.mobile;

public class PlaybackQueueSizeEvent {

    public final int size;

    public PlaybackQueueSizeEvent(int size) {
        this.size = size;
    }
}
