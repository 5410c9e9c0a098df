/*
 * Position within content, given by content id, part number and chapter number, plus a flag for
 * whether it records the last location.
 */
package com.quanerel.audioengine.model;

public class Bookmark {

	public Long id;
	
	public String contentId;
	public Integer partNumber;
	public Integer chapterNumber;
	public Integer position;
	public String date;
	
	public boolean lastLocation;
	
	public Bookmark() {
		lastLocation = false;
	}
	
	/**
	 * Leaves id and date unset; the int position is boxed into the Integer field.
	 */
	public Bookmark(String contentId, Integer partNumber, Integer chapterNumber, int position, boolean lastLocation) {
		this.contentId = contentId;
		this.partNumber = partNumber;
		this.chapterNumber = chapterNumber;
		this.position = position;
		this.lastLocation = lastLocation;
	}
}
