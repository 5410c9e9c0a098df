/*
 * Holds an audiobook's metadata and its chapter list, and answers chapter questions by position in
 * that list. Every lookup goes through indexOf, a linear scan that matches part and chapter
 * number. getChapter, contains, getNextChapter and hasNextChapter therefore depend on the list
 * order, and on the first match when numbers repeat.
 */
package com.quanerel.audioengine.model;

import com.quanerel.audioengine.exceptions.ChapterNotFoundException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An audiobook and its chapters. The engine reads it through ContentAdapter; field names and
 * SerializedNames follow the API keys for plain Gson. The lists start empty, never null.
 */
public class Content {
	@SerializedName("id")
	public String contentId;

	public String title;

	@SerializedName("sub_title")
	public String subTitle;

	public String description;

	@SerializedName("cover_url")
	public String coverUrl;

	@SerializedName("sample_url")
	public String sampleUrl;

	public String genre;

	@SerializedName("grade_level")
	public String gradeLevel;

	public String publisher;
	public String runtime;
	public String language;
	public String abridgement;

	@SerializedName("BISAC1")
	public String bisac1;

	@SerializedName("BISAC2")
	public String bisac2;

	@SerializedName("BISAC3")
	public String bisac3;

	public String copyright;

	@SerializedName("metadata_sig")
	public String metadataSignature;

	@SerializedName("title_acquisition_status")
	public String titleAcquisitionStastus;

	@SerializedName("common_core")
	public Boolean commonCore;

	public Boolean chapterized;

	@SerializedName("actual_size")
	public Long size;

	public Date streetDate;
	public Date timesBestSellerDate;

	public List<String> author = new ArrayList<String>();
	public List<String> narrator = new ArrayList<String>();
	public List<String> series = new ArrayList<String>();

	@SerializedName("genre_list")
	public List<String> secondaryGenre = new ArrayList<String>();

	public List<String> awards = new ArrayList<String>();

	/**
	 * In the order the engine reads them from the database: by part, then chapter number.
	 */
	public List<Chapter> chapters = new ArrayList<Chapter>();

	public Content() {
	}

	public Content(String contentId) {
		this.contentId = contentId;
	}

	public boolean hasChapters() {
		// Only this method checks chapters for null; the others assume the list is present.
		return chapters != null && !chapters.isEmpty();
	}

	public boolean contains(Chapter chapter) {
		// Only part and chapter number are compared, not contentId, so a chapter of another book
		// with the same numbers counts as contained.
		return indexOf(chapter.partNumber, chapter.chapterNumber) != -1;
	}

	public Chapter getChapter(Integer partNumber, Integer chapterNumber) throws ChapterNotFoundException {
		int i = indexOf(partNumber, chapterNumber);
		if (i == -1) {
			throw new ChapterNotFoundException(new Chapter(contentId, partNumber, chapterNumber) + " not found.");
		}
		return chapters.get(i);
	}

	/**
	 * The chapter after the given one in the list; throws when the given chapter is missing or is
	 * the last one.
	 */
	public Chapter getNextChapter(Integer partNumber, Integer chapterNumber) throws ChapterNotFoundException {
		int i = indexOf(partNumber, chapterNumber);
		// With chapters [1-1, 1-2, 2-1], asking after 1-2 finds index 1 and returns 2-1. Asking
		// after 2-1 finds the last index (2) and throws, as does any chapter not in the list.
		if (i == -1 || i == chapters.size() - 1) {
			throw new ChapterNotFoundException("No chapter after " + new Chapter(contentId, partNumber, chapterNumber));
		}
		return chapters.get(i + 1);
	}

	public boolean hasNextChapter(Chapter chapter) {
		int i = indexOf(chapter.partNumber, chapter.chapterNumber);
		// Uses the same condition as getNextChapter, so it is true exactly when getNextChapter
		// would return rather than throw.
		return i != -1 && i < chapters.size() - 1;
	}

	public Chapter getFirstChapter() {
		// Throws IndexOutOfBoundsException on an empty list, so call it only when hasChapters() is
		// true.
		return chapters.get(0);
	}

	private int indexOf(Integer partNumber, Integer chapterNumber) {
		for (int i = 0; i < chapters.size(); i++) {
			Chapter chapter = chapters.get(i);
			// equals is called on the stored chapter's numbers, so every chapter in the list needs
			// both numbers set. A null argument just never matches.
			if (chapter.partNumber.equals(partNumber) && chapter.chapterNumber.equals(chapterNumber)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		return "Content " + contentId + " (" + title + ")";
	}
}
