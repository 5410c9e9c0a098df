/*
 * Download progress notice for one chapter, with percentages for that chapter and for the whole
 * content.
 */
package com.quanerel.audioengine.model;

public class DownloadProgressEvent {
	public static final Integer 
	DOWNLOAD_PROGRESS_UPDATE = 42000;
	
	/**
	 * code always starts at DOWNLOAD_PROGRESS_UPDATE; content is never set by the constructor.
	 */
	public Integer code = DOWNLOAD_PROGRESS_UPDATE, chapterPercentage, contentPercentage;
	public Content content;
	public Chapter chapter;
	
	public DownloadProgressEvent(Chapter chapter, Integer chapterPercentage, Integer contentPercentage) {
		this.chapterPercentage = chapterPercentage;
		this.contentPercentage = contentPercentage;
		this.chapter = chapter;
	}
}
