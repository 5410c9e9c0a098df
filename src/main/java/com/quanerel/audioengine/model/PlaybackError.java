/*
 * Playback failure with a code in the 51000 range and optionally the content and chapter being
 * played.
 */
package com.quanerel.audioengine.model;

public class PlaybackError extends AudioEngineError {
	public static final Integer 
	UNKNOWN_PLAYBACK_ERROR = 51000,
	ERROR_CONSTRUCTING_AUDIO_URL = 51011,
	UNABLE_TO_AQUIRE_AUDIO_FOCUS = 51015,
	ERROR_GETTING_AUDIO = 51016,
	AUDIO_NOT_FOUND = 51017,
	ERROR_PREPARING_PLAYER = 51018,
	NO_CURRENT_CONTENT  = 51030,
	NO_CURRENT_CHAPTER = 51031,
	PLAYBACK_SERVICE_NOT_INITIALIZED = 51050;

	public Content content;
	public Chapter chapter;
	
	/**
	 * The no-argument constructor falls back to UNKNOWN_PLAYBACK_ERROR.
	 */
	public PlaybackError() {
		super(UNKNOWN_PLAYBACK_ERROR);
	}
	public PlaybackError(Integer code) {
		super(code);
	}
	public PlaybackError(Integer errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}
	public PlaybackError(Integer errorCode, String errorMessage, Content content) {
		super(errorCode, errorMessage);
		this.content = content;
	}
	/**
	 * content and chapter stay null when shorter constructors are used; unlike DownloadError,
	 * toString is not overridden here.
	 */
	public PlaybackError(Integer errorCode, String errorMessage, Content content, Chapter chapter) {
		super(errorCode, errorMessage);
		this.content = content;
		this.chapter = chapter;
	}
}
