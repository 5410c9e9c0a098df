/*
 * Download failure carrying an error code in the 41000 range plus, when known, the content and
 * chapter involved, passed through listeners like the download events.
 */
package com.quanerel.audioengine.model;

public class DownloadError extends AudioEngineError {
	/**
	 * The no-argument constructor falls back to UNKNOWN_DOWNLOAD_ERROR; the other constructors
	 * take any code, so callers choose from this list.
	 */
	public static final Integer
	UNKNOWN_DOWNLOAD_ERROR = 41000,
	CHAPTER_ALREADY_DOWNLOADED = 41003,
	CHAPTER_ALREADY_DOWNLOADING = 41004,
	ERROR_CONSTRUCTING_DOWNLOAD_URL = 41010,
	ERROR_READING_STATUS = 41011, 
	ERROR_WRITING_STATUS = 41012, 
	ERROR_READING_AUDIO = 41016, 
	ERROR_WRITING_AUDIO = 41017, 
	ERROR_GETTING_AUDIO_FILE = 41018, 
	ERROR_CLOSING_AUDIO_FILE = 41019;

	public Content content;
	public Chapter chapter;
	
	public DownloadError() {
		super(UNKNOWN_DOWNLOAD_ERROR);
	}
	public DownloadError(Integer code) {
		super(code);
	}
	public DownloadError(Integer errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}
	public DownloadError(Integer errorCode, String errorMessage, Content content) {
		super(errorCode, errorMessage);
		this.content = content;
	}
	/**
	 * Constructors fill progressively more fields; content and chapter stay null unless passed.
	 */
	public DownloadError(Integer errorCode, String errorMessage, Content content, Chapter chapter) {
		super(errorCode, errorMessage);
		this.content = content;
		this.chapter = chapter;
	}
	/**
	 * Prints only code and message, the fields held by AudioEngineError, not the attached content
	 * or chapter.
	 */
	@Override
	public String toString() {
		return "Code: "+this.code+", Message: "+this.message;
	}
}
