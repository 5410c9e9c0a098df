/*
 * Receives playback callbacks: state and progress events arrive through two update overloads, and
 * failures through error.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.model.PlaybackError;
import com.quanerel.audioengine.model.PlaybackEvent;
import com.quanerel.audioengine.model.PlaybackProgressEvent;

public interface PlaybackListener {
    public void update(PlaybackEvent event);
    public void update(PlaybackProgressEvent progressEvent);
    public void error(PlaybackError error);
}
