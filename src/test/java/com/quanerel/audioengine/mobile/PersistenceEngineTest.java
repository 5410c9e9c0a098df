/*
 * Checks that PersistenceEngine stores Content and its chapters in the engine's SQLite database
 * and reads them back with matching field values. It also checks that chapter order is normalised
 * on read, that putting content again keeps the download status, and that content with a
 * downloaded chapter is listed as downloaded. The engine is initialised inside the test and reset
 * afterwards.
 */
package com.quanerel.audioengine.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quanerel.audioengine.config.LogLevel;
import com.quanerel.audioengine.mobile.model.MobileChapter;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.DownloadStatus;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistenceEngineTest {

	@After
	public void tearDown() {
		AudioEngine.reset();
	}

	/**
	 * Builds a chapter of content c1 with a fixed duration. The size and the key vary, so each
	 * chapter can be told apart by its key.
	 */
	private static Chapter chapter(int part, int number, int size, String key) {
		Chapter chapter = new Chapter("c1", part, number);
		chapter.size = size;
		chapter.duration = 60L;
		chapter.key = key;
		return chapter;
	}

	@Test
	public void contentAndChaptersRoundTripThroughTheEngineDatabase() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AudioEngine.init(app, "session", LogLevel.ERROR);
		PersistenceEngine persistence = AudioEngine.getPersistenceEngine();

		Content content = new Content("c1");
		content.title = "Title";
		content.author = Arrays.asList("Ann", "Bob");
		content.commonCore = true;
		content.chapterized = false;
		content.size = 1000L;
		content.streetDate = new Date(1425205230000L);
		// Chapters are added in reverse order, (2,1), (1,2), (1,1), to show the sorting on read.
		content.chapters.add(chapter(2, 1, 300, "k3"));
		content.chapters.add(chapter(1, 2, 400, "k2"));
		content.chapters.add(chapter(1, 1, 300, "k1"));
		persistence.put(content);
		// After the first put, the database file audioengine.db exists in the app's database
		// directory.
		assertTrue(app.getDatabasePath("audioengine.db").exists());

		Content stored = persistence.getContent("c1").toBlocking().first();
		assertEquals("Title", stored.title);
		assertEquals(Arrays.asList("Ann", "Bob"), stored.author);
		assertTrue(stored.commonCore);
		assertFalse(stored.chapterized);
		assertEquals(Long.valueOf(1000L), stored.size);
		assertEquals(content.streetDate, stored.streetDate);
		// Fields never set come back as null, and an unknown content id gives null rather than an
		// error.
		assertNull(stored.timesBestSellerDate);
		assertNull(persistence.getContent("other").toBlocking().first());

		// Chapters come back in part/chapter order, whatever order they were put in.
		stored.chapters = persistence.getChapters("c1").toBlocking().first();
		assertEquals("k1", stored.getFirstChapter().key);
		// In part/chapter order, (2,1) follows (1,2), so the next chapter is the one with key k3.
		assertEquals("k3", stored.getNextChapter(1, 2).key);
		assertEquals(DownloadStatus.NOT_DOWNLOADED, stored.getChapter(1, 2).downloadStatus);
		// Chapters start out NOT_DOWNLOADED, and their size is stored.
		assertEquals(Integer.valueOf(400), stored.getChapter(1, 2).size);

		// Putting the content again updates chapter metadata but keeps the download status.
		persistence.update(content.chapters.get(2), new MobileChapter.Builder().downloadStatus(DownloadStatus.DOWNLOADED).build());
		content.chapters.get(2).key = "new";
		persistence.put(content);
		Chapter first = persistence.getChapter("c1", 1, 1).toBlocking().first();
		assertEquals("new", first.key);
		assertEquals(DownloadStatus.DOWNLOADED, first.downloadStatus);

		// c1 now has a downloaded chapter, so it appears in this list.
		List<Content> downloaded = persistence.getDownloadingAndDownloadedContent();
		assertEquals(1, downloaded.size());
		assertEquals("c1", downloaded.get(0).contentId);
	}
}
