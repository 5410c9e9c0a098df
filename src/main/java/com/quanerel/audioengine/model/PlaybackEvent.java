/*
 * Playback lifecycle notification: a code in the 50000 range with an optional message, content and
 * chapter.
 */
package com.quanerel.audioengine.model;

public class PlaybackEvent {
	/**
	 * Codes run from 50000 to 50008; buffering and seek notices share the list with start, pause
	 * and stop.
	 */
	public static final Integer 
	PLAYBACK_STARTED = 50000,
	CHAPTER_PLAYBACK_COMPLETED = 50001, 	// when the track finishes
	PLAYBACK_ENDED = 50002,
	PLAYBACK_PAUSED = 50003,
	PLAYBACK_STOPPED = 50004,
	PLAYBACK_PREPARING = 50005,
	PLAYBACK_BUFFERING_STARTED = 50006,
	PLAYBACK_BUFFERING_ENDED = 50007, 
	SEEK_COMPLETE = 50008;
	public Integer code;
	public String message;
	public Content content;
	public Chapter chapter;
	
	/**
	 * Shows only the code.
	 */
	@Override
	public String toString() {
		return "Playback Event "+this.code;
	}
	
	public PlaybackEvent(Integer code) {
		this.code = code;
	}
	public PlaybackEvent(Integer code, String message) {
		this.code = code;
		this.message =message;
	}
	
	public PlaybackEvent(Integer code, String message, Content content) {
		this.code = code;
		this.message =message;
		this.content = content;
	}
	
	/**
	 * Fields not passed to a shorter constructor stay null.
	 */
	public PlaybackEvent(Integer code, String message, Content content, Chapter chapter) {
		this.code = code;
		this.message =message;
		this.content = content;
		this.chapter = chapter;
	}
}
