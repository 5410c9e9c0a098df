/*
 * Plain data holder for one chapter, with public fields filled by Gson or by the two constructors.
 * The three-argument constructor sets only the identity fields and leaves size, key and the rest
 * null. getFriendlyName and toString only format that identity: content abc, part 2, chapter 5
 * prints as Chapter abc-2-5 or Part 2, Chapter 5.
 */
package com.quanerel.audioengine.model;

import com.google.gson.annotations.SerializedName;

/**
 * One chapter of a Content, identified by content id, part number and chapter number. Parsed with
 * plain Gson from the API (content chapters and playlist) and stored in the chapters table.
 */
public class Chapter {
	/**
	 * This field has no SerializedName, so Gson fills it only from a key named contentId.
	 */
	public String contentId;

	@SerializedName("part_number")
	public Integer partNumber;

	@SerializedName("chapter_number")
	public Integer chapterNumber;

	/**
	 * Length of the chapter as reported by the API.
	 */
	public Long duration;

	/**
	 * Size in bytes of the chapter file.
	 */
	public Integer size;

	/**
	 * Hex AES key the downloaded file is encrypted with.
	 */
	public String key;

	/**
	 * Absolute URL of the chapter audio.
	 */
	public String path;

	/**
	 * A chapter nobody has downloaded yet; the database column and the mappers need a status.
	 */
	public DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;

	public Chapter() {
	}

	public Chapter(String contentId, Integer partNumber, Integer chapterNumber) {
		this.contentId = contentId;
		this.partNumber = partNumber;
		this.chapterNumber = chapterNumber;
	}

	public String getFriendlyName() {
		return "Part " + partNumber + ", Chapter " + chapterNumber;
	}

	@Override
	public String toString() {
		return "Chapter " + contentId + "-" + partNumber + "-" + chapterNumber;
	}
}
