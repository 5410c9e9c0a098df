/*
 * Checks Content's chapter lookup and navigation: finding a chapter by part and number, moving to
 * the next chapter across parts, and the ChapterNotFoundException cases. It also checks that a
 * Gson set up with AudioEngineTypeAdapterFactory reads chapters into Content, fills in their
 * content id and default status, reads an empty actual_size as zero, and can write a newly built
 * Content.
 */
package com.quanerel.audioengine.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanerel.audioengine.exceptions.ChapterNotFoundException;
import com.quanerel.audioengine.model.util.AudioEngineTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

public class ContentTest {

	/**
	 * Each int[] is {part, chapter}. The chapters belong to c1 and are added in the order given,
	 * which is the order navigation follows.
	 */
	private static Content content(int[]... partChapters) {
		Content content = new Content("c1");
		for (int[] pc : partChapters) {
			content.chapters.add(new Chapter("c1", pc[0], pc[1]));
		}
		return content;
	}

	@Test
	public void chapterNavigationFollowsTheListAcrossParts() throws Exception {
		Content content = content(new int[]{1, 1}, new int[]{1, 2}, new int[]{2, 1});

		assertEquals(Integer.valueOf(2), content.getChapter(1, 2).chapterNumber);
		// Navigation crosses the part boundary: after (1,2) comes (2,1).
		Chapter next = content.getNextChapter(1, 2);
		assertEquals(Integer.valueOf(2), next.partNumber);
		assertEquals(Integer.valueOf(1), next.chapterNumber);
		assertTrue(content.hasNextChapter(new Chapter("c1", 1, 2)));
		// (2,1) is the last in the list, so it has no next chapter, and (2,2) was never added.
		assertFalse(content.hasNextChapter(new Chapter("c1", 2, 1)));
		assertFalse(content.contains(new Chapter("c1", 2, 2)));
		assertEquals(Integer.valueOf(1), content.getFirstChapter().chapterNumber);
	}

	@Test
	public void missingOrLastChapterThrowsChapterNotFound() {
		Content content = content(new int[]{1, 1}, new int[]{1, 2});
		try {
			// An absent chapter, the last chapter's next, and the next of an unknown chapter all
			// throw ChapterNotFoundException.
			content.getChapter(3, 1);
			fail();
		} catch (ChapterNotFoundException expected) {
		}
		try {
			content.getNextChapter(1, 2);
			fail();
		} catch (ChapterNotFoundException expected) {
		}
		try {
			content.getNextChapter(5, 5);
			fail();
		} catch (ChapterNotFoundException expected) {
		}
	}

	@Test
	public void engineGsonReadsChaptersAndWritesAFreshContent() {
		Gson gson = new GsonBuilder().registerTypeAdapterFactory(new AudioEngineTypeAdapterFactory()).create();
		// chapters comes before id in the JSON and carries no content id. The chapter still gets
		// c9, so the adapter applies the id after reading the whole object.
		Content content = gson.fromJson("{\"chapters\":[{\"part_number\":1,\"chapter_number\":3,\"duration\":60,"
				+ "\"size\":100,\"key\":\"ab\",\"path\":\"http://h/a.mp3\"}],\"id\":\"c9\",\"title\":\"T\"}", Content.class);

		Chapter chapter = content.chapters.get(0);
		assertEquals("c9", chapter.contentId);
		assertEquals(Integer.valueOf(3), chapter.chapterNumber);
		assertEquals(Integer.valueOf(100), chapter.size);
		assertEquals("http://h/a.mp3", chapter.path);
		// A chapter read from JSON without a status defaults to NOT_DOWNLOADED.
		assertEquals(DownloadStatus.NOT_DOWNLOADED, chapter.downloadStatus);
		// ContentAdapter.write walks every list, so a new Content must have them all.
		assertTrue(gson.toJson(new Content("c2")).contains("\"id\":\"c2\""));
	}

	@Test
	public void engineGsonReadsAnEmptyActualSizeAsZero() {
		Gson gson = new GsonBuilder().registerTypeAdapterFactory(new AudioEngineTypeAdapterFactory()).create();
		Content content = gson.fromJson("{\"id\":\"c9\",\"actual_size\":\"\",\"title\":\"T\"}", Content.class);

		// The JSON key actual_size fills the size field, and an empty value becomes 0 without
		// stopping the rest of the object from being read.
		assertEquals(Long.valueOf(0), content.size);
		assertEquals("T", content.title);
	}
}
