/*
 * Checks that ListeningTracker turns per-second listening calls into ListenedEvent rows, which are
 * stored in its database and read back. Robolectric supplies the Android application context the
 * database needs. The test feeds seconds with a gap between them, ends listening, and checks how
 * the seconds were grouped and what each event records.
 */
package com.quanerel.audioengine.listening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quanerel.audioengine.model.Chapter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListeningTrackerTest {

	/**
	 * Fixed answers for the tracker's source. Of these, only the path to ear is checked against a
	 * stored event; the engine and system info getters return null.
	 */
	private final ListeningSource source = new ListeningSource() {
		public String getUuid() { return "uuid"; }
		public String getSessionId() { return "session"; }
		public AudioEngineInfo getAudioEngineInfo() { return null; }
		public SystemInfo getSystemInfo() { return null; }
		public String getScreenState() { return "ON"; }
		public String getPathToEar() { return "SPEAKER"; }
	};

	@Test
	public void listenedSecondsAreStoredAsEventsInTheListeningDatabase() throws Exception {
		ListeningTracker tracker = new ListeningTracker(RuntimeEnvironment.getApplication(), source);
		assertFalse(tracker.haveEvents());
		Chapter chapter = new Chapter("c1", 1, 4);

		// The test expects seconds 1 and 2 to join into one event spanning 1 to 2, because they
		// are consecutive. Second 10 does not follow 2, so it opens a second event, which gives
		// two events.
		tracker.listenToSecond("acc", "chk", chapter, 1L);
		tracker.listenToSecond("acc", "chk", chapter, 2L);
		tracker.listenToSecond("acc", "chk", chapter, 10L);
		// Listening is ended before haveEvents and get are called, and the asserts rely on the
		// last open span being stored by then.
		tracker.listeningEnded();

		assertTrue(tracker.haveEvents());
		List<ListenedEvent> events = tracker.get();
		assertEquals(2, events.size());
		ListenedEvent first = events.get(0);
		assertNotNull(first.id);
		assertEquals("c1", first.mContentId);
		assertEquals(Integer.valueOf(4), first.mChapterNumber);
		assertEquals(Long.valueOf(1L), first.mStartPosition);
		assertEquals(Long.valueOf(2L), first.mEndPosition);
		assertEquals("SPEAKER", first.mPathToEar);
		assertEquals(Long.valueOf(10L), events.get(1).mStartPosition);
	}
}
