/*
 * Contract for an audio player that plays a range of chapters from a content directory, starting
 * at an offset. It also covers transport controls, seeking, position and state queries, and
 * switching audio focus handling on or off.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.PlaybackState;

public interface PlaybackEngine {

    public Boolean isStreaming();
    public PlaybackState getState();
    public void play(String contentDir, Integer startChapter, Integer endChapter, Long offset, String title, String author);
    public void pause();
    public void resume();
    public void stop();
    public void next();
    public void previous();
    public void seekTo(Long ms);
    public Long getPosition();
    public Chapter getCurrentChapter();
    public void manageAudioFocus(Boolean enable);
}
