/*
 * Ordered chapter list read from a JSON "playlist" array.
 */
package com.quanerel.audioengine.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Playlist {
	@SerializedName("playlist")
	private ArrayList<Chapter> chapters;
	
	public ArrayList<Chapter> getChapters() {
		return chapters;
	}
	/**
	 * If either number is given, both must match by equals; e.g. part 1 with chapter null finds
	 * nothing and returns null. Only when both are null does it return the first chapter.
	 */
	public Chapter getChapter(Integer partNumber, Integer chapterNumber) {
		if (partNumber!= null || chapterNumber!=null) {
			for (Chapter chapter : chapters) {
				if (chapter.partNumber.equals(partNumber) && 
						chapter.chapterNumber.equals(chapterNumber)) {
						return chapter;
				}
			}
		} else return getFirstChapter();
		return null;
	}
	
	/**
	 * Throws IndexOutOfBoundsException on an empty list.
	 */
	public Chapter getFirstChapter() {
		return chapters.get(0);
	}
}
