/*
 * Periodic playback snapshot of position, duration and buffered percentage for the current
 * chapter.
 */
package com.quanerel.audioengine.model;

public class PlaybackProgressEvent {
	public static final Integer 
	PLAYBACK_PROGRESS_UPDATE = 52000;
	
	public Integer code, position, duration, bufferedPercentage;
			
	public Content content;
	public Chapter chapter;
	
	/**
	 * The code is passed in rather than defaulted, and duration comes before position in the
	 * parameters, so argument order matters when calling.
	 */
	public PlaybackProgressEvent(Integer code,
			Content currentContent, Chapter currentChapter,
			Integer currentDuration, Integer currentPosition,
			Integer lastBufferPercent) {
		this.code = code;
		this.content = currentContent;
		this.chapter = currentChapter;
		this.duration = currentDuration;
		this.position = currentPosition;
		this.bufferedPercentage = lastBufferPercent;
	}
}
