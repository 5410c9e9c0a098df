/*
 * Download lifecycle notification: a code in the 40000 range with an optional message, content and
 * chapter.
 */
package com.quanerel.audioengine.model;

public class DownloadEvent {
	/**
	 * Codes run from 40000 to 40006; receivers compare against these constants.
	 */
	public static final Integer 
	DOWNLOAD_STARTED = 40000,
	CONTENT_DOWNLOAD_COMPLETED = 40001,
	CHAPTER_DOWNLOAD_COMPLETED = 40002,
	DOWNLOAD_PAUSED = 40003,
	DOWNLOAD_CANCELLED = 40004,
	DELETE_COMPLETE = 40005,
	DELETE_ALL_CONTENT_COMPLETE = 40006;
	
	public Integer code;
	public String message;
	public Content content;
	public Chapter chapter;
	
	/**
	 * Shows only the code, so two events differing only in message or content print alike.
	 */
	@Override
	public String toString() {
		return "Download Event "+this.code;
	}
	
	public DownloadEvent(Integer code) {
		this.code = code;
	}
	public DownloadEvent(Integer code, String message) {
		this.code = code;
		this.message =message;
	}
	
	public DownloadEvent(Integer code, String message, Content content) {
		this.code = code;
		this.message =message;
		this.content = content;
	}
	
	/**
	 * Fields not passed to a shorter constructor stay null.
	 */
	public DownloadEvent(Integer code, String message, Content content, Chapter chapter) {
		this.code = code;
		this.message =message;
		this.content = content;
		this.chapter = chapter;
	}
}
