/*
 * Exercises the audio engine through the calls its callers make. It covers content and account
 * queries, the provider insert, encrypted chapter downloads, signed audio URLs, a failing
 * encryption and playback through PlaybackService. setUp starts the stub server, gets a session
 * key, initializes the engine and registers a download listener. It then waits for the engine's
 * integrity check to end, so every test starts on a settled engine. Both listeners append what
 * they receive to the shared heard list. until polls for a condition while running the main
 * looper, and heard(code) searches the list for an event code. tearDown unregisters, resets the
 * engine and stops the server.
 */
package com.quanerel.audioengine.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.quanerel.audioengine.AccountEngine;
import com.quanerel.audioengine.ContentEngine;
import com.quanerel.audioengine.DownloadListener;
import com.quanerel.audioengine.PlaybackListener;
import com.quanerel.audioengine.config.LogLevel;
import com.quanerel.audioengine.crypt.MrCrypto;
import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.exceptions.MrCryptoException;
import com.quanerel.audioengine.io.CryptoGrowingFileInputStream;
import com.quanerel.audioengine.mobile.util.AudioUtils;
import com.quanerel.audioengine.mobile.util.StorageUtils;
import com.quanerel.audioengine.model.AudioEngineError;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.DownloadError;
import com.quanerel.audioengine.model.DownloadEvent;
import com.quanerel.audioengine.model.DownloadProgressEvent;
import com.quanerel.audioengine.model.DownloadStatus;
import com.quanerel.audioengine.model.PlaybackError;
import com.quanerel.audioengine.model.PlaybackEvent;
import com.quanerel.audioengine.model.PlaybackProgressEvent;

import es.velvitro.odiloapp.quanerel.QuanerelApiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.AudiobookService;
import stubs.server.StubServer;

/** The audio engine as its callers use it, against the audiobook service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

    private Application app;
    private String session;
    /**
     * Written from the engine's threads and read on the test thread. heard(int) iterates inside a
     * synchronized block on the list, as a synchronized list needs for iteration.
     */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());

    private final DownloadListener downloadListener = new DownloadListener() {
        public void update(DownloadEvent event) {
            heard.add(event);
        }

        public void update(DownloadProgressEvent progress) {
            heard.add(progress);
        }

        public void error(DownloadError error) {
            heard.add(error);
        }
    };

    private final PlaybackListener playbackListener = new PlaybackListener() {
        // Playback progress is dropped, so only playback events and errors reach heard.
        public void update(PlaybackEvent event) {
            heard.add(event);
        }

        public void update(PlaybackProgressEvent progress) {
        }

        public void error(PlaybackError error) {
            heard.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        StubServer.start();
        // A session for the library's audiobook account, as the app asks for one with its consumer key.
        session = new QuanerelApiClient().getSessionKey("local-consumer", "4444");
        AudioEngine.init(app, session, LogLevel.ERROR);
        AudioEngine.getDownloadEngine().registerDownloadListener(downloadListener);
        // Waits until the integrity check started by init has ended, before any test uses the
        // engine.
        until(() -> !AudioEngine.integrityCheckRunning);
    }

    @After
    public void tearDown() throws Exception {
        AudioEngine.getDownloadEngine().unregisterDownloadListener(downloadListener);
        AudioEngine.reset();
        StubServer.stop();
    }

    /**
     * Up to 400 rounds of 50 ms, about 20 seconds, each of which runs the main looper's pending
     * tasks. After the loop the condition is checked once more and must hold.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * True if a download or playback event with this code was heard. Progress events and errors
     * are skipped.
     */
    private boolean heard(int code) {
        synchronized (heard) {
            for (Object event : heard) {
                if (event instanceof DownloadEvent && ((DownloadEvent) event).code == code
                        || event instanceof PlaybackEvent && ((PlaybackEvent) event).code == code) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte[] served(String file) throws IOException {
        // Reads the plain file the server serves, by a path relative to the working directory.
        return Files.readAllBytes(new File("stubs/host/data/audio", file).toPath());
    }

    /**
     * Reads to the end of the stream one byte at a time, so only the stream's single-byte read is
     * used.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void contentAndAccountCallsAnswerForTheSessionTheEngineHolds() throws Exception {
        ContentEngine contentEngine = AudioEngine.getContentEngine();
        // toBlocking().first() waits for the first response the call emits. body() is the parsed
        // body, and code() is the HTTP status.
        Content content = contentEngine.content("10001").toBlocking().first().body();
        assertEquals("Lamplight", content.title);
        assertEquals(3, content.chapters.size());
        Chapter last = content.chapters.get(2);
        // The chapter ids join content id, part and chapter, and the last one is part 0, chapter
        // 3.
        assertEquals("10001-0-3", last.contentId + "-" + last.partNumber + "-" + last.chapterNumber);
        assertEquals(2, contentEngine.contentList(null, 1, 10).toBlocking().first().body().size());
        // Pages count from 1: page 2 with a page size of 1 skips the first audiobook and returns
        // only the second.
        List<Content> secondPage = contentEngine.contentList(null, 2, 1).toBlocking().first().body();
        assertEquals("The Night Ferry", secondPage.get(0).title);
        assertEquals(1, secondPage.size());

        AccountEngine accountEngine = AudioEngine.getAccountEngine();
        assertEquals(2, accountEngine.contentList("4444", 1, 10).toBlocking().first().body().size());
        // Account 5555 asking for this content gets 403 Forbidden.
        assertEquals(403, accountEngine.content("5555", "10001").toBlocking().first().code());

        // A session set later is the one the content calls send.
        AudioEngine.setSession("an-ended-session");
        // The ended session now gets 401.
        assertEquals(401, contentEngine.content("10001").toBlocking().first().code());
    }

    @Test
    public void initWithANewSessionBuildsTheEnginesAtTheRequestedLogLevel() throws Exception {
        // Calling init again with a new session rebuilds the engines, and this waits for the new
        // integrity check too.
        AudioEngine.init(app, "another-session", LogLevel.VERBOSE);
        until(() -> !AudioEngine.integrityCheckRunning);
        // The content engine's private mLogLevel field is read by reflection.
        assertEquals(LogLevel.VERBOSE, ReflectionHelpers.getField(AudioEngine.getContentEngine(), "mLogLevel"));
    }

    @Test
    public void providerInsertAnswersWithTheInsertedRowsContentUri() {
        ContentValues values = new ContentValues();
        values.put("contentId", "20002");
        Uri row = app.getContentResolver().insert(AudioEngineProvider.CONTENT_URI, values);
        Cursor inserted = app.getContentResolver().query(AudioEngineProvider.CONTENT_URI, new String[] { "_id" },
                "contentId = ?", new String[] { "20002" }, null);
        inserted.moveToFirst();
        // The returned Uri is CONTENT_URI with the new row's _id appended.
        assertEquals(ContentUris.withAppendedId(AudioEngineProvider.CONTENT_URI, inserted.getLong(0)), row);
        inserted.close();
    }

    @Test
    public void filteredContentListSendsItsMatchAndGetsTheMatchingAudiobooks() throws Exception {
        // The filter maps a field name to the values it may match.
        List<Content> found = AudioEngine.getContentEngine()
                .contentList(Collections.singletonMap("narrator", Arrays.asList("Sam Reed")), 1, 10).toBlocking().first().body();
        assertEquals(1, found.size());
        assertEquals("The Night Ferry", found.get(0).title);
    }

    @Test
    public void downloadReportsItsEventsAndProgressAndKeepsTheChapterInEncryptedChunks() throws Exception {
        DownloadEngine downloads = AudioEngine.getDownloadEngine();
        // Downloads part 0, chapter 1 of content 10001 for account 4444.
        downloads.download("10001", 0, 1, null, "4444", false, false);
        until(() -> heard(DownloadEvent.CHAPTER_DOWNLOAD_COMPLETED));

        assertTrue(heard(DownloadEvent.DOWNLOAD_STARTED));
        DownloadProgressEvent progress = null;
        for (Object event : heard) {
            // Keeps the last progress event heard, which must report the chapter at 100 percent.
            progress = event instanceof DownloadProgressEvent ? (DownloadProgressEvent) event : progress;
        }
        assertEquals(Integer.valueOf(100), progress.chapterPercentage);
        assertEquals(DownloadStatus.DOWNLOADED, downloads.getStatus("10001", 0, 1));
        // One chapter of three: the content counts as paused, a third of its bytes are here.
        assertEquals(DownloadStatus.PAUSED, downloads.getStatus("10001"));
        assertEquals(Integer.valueOf(31), downloads.getProgress("10001"));

        // The file is stored as served: 16-byte IV and ciphertext per 20480-byte chunk, under the
        // chapter key. A position in the second chunk reads on from there.
        Chapter chapter = AudioEngine.getPersistenceEngine().getChapter("10001", 0, 1).toBlocking().first();
        File file = new StorageUtils().getChapterFile(app, chapter);
        byte[] plain = served("lamplight-1.wav");
        // One 16-byte IV per 20480-byte chunk and two IVs in all, so the plain audio spans two
        // chunks: more than 20480 bytes and at most 40960.
        assertEquals(plain.length + 2 * 16, file.length());
        CryptoGrowingFileInputStream in = new CryptoGrowingFileInputStream(file, file.length(), new MrCrypto(20480), chapter.key, 4096);
        // 25000 is 4520 bytes into the second chunk, since the first chunk ends at 20480.
        in.seekTo(25000);
        assertArrayEquals(Arrays.copyOfRange(plain, 25000, plain.length), readAll(in));
    }

    @Test
    public void pausedCancelledAndDeletedDownloadsLeaveTheirStatus() throws Exception {
        DownloadEngine downloads = AudioEngine.getDownloadEngine();
        downloads.download("10001", 0, 1, null, "4444", false, false);
        until(() -> heard(DownloadEvent.CHAPTER_DOWNLOAD_COMPLETED));

        downloads.download("10001", 0, 2, null, "4444", false, false);
        downloads.pause("10001", 0, 2);
        until(() -> heard(DownloadEvent.DOWNLOAD_PAUSED));
        assertEquals(DownloadStatus.PAUSED, downloads.getStatus("10001", 0, 2));

        downloads.download("10001", 0, 3, null, "4444", false, false);
        downloads.cancel("10001", 0, 3);
        until(() -> heard(DownloadEvent.DOWNLOAD_CANCELLED));
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus("10001", 0, 3));

        heard.clear();
        downloads.delete("10001");
        until(() -> heard(DownloadEvent.DELETE_COMPLETE));
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus("10001"));
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus("10001", 0, 1));
        // The delete also removed the content's whole folder.
        assertTrue(!new StorageUtils().getContentDirectory(app, "10001").exists());
    }

    @Test
    public void signedAudioUrlIsServedAndTheSignatureCoversTheFileName() throws Exception {
        AudioUtils audio = new AudioUtils();
        // Gets the path of part 0, chapter 1 from the playlist loaded for account 4444.
        String path = audio.loadPlaylist("10001", "4444", null, "0", 20480).toBlocking().first().body().getChapter(0, 1).path;
        // buildURL signs that path with the current session.
        URL signed = audio.buildURL(path, session, "0", null, "4444");

        HttpURLConnection connection = (HttpURLConnection) signed.openConnection();
        assertEquals(200, connection.getResponseCode());
        assertArrayEquals(served("lamplight-1.wav"), readAll(connection.getInputStream()));
        // Only the file name in the signed URL is changed. The signature no longer matches it, so
        // the request gets 401.
        URL otherFile = new URL(signed.toString().replace("10001-0-1.mp3", "10001-0-2.mp3"));
        assertEquals(401, ((HttpURLConnection) otherFile.openConnection()).getResponseCode());
    }

    @Test
    public void audioUrlForAnEndedSessionFailsAsUnauthorized() throws Exception {
        AudioEngine.setSession("an-ended-session");
        try {
            new AudioUtils().buildURL("http://127.0.0.1/10001-0-1.mp3", "an-ended-session", "0", null, "4444");
            // Reached only if buildURL returned. The AssertionError that fail() throws is not an
            // AudioEngineException, so the catch does not swallow it.
            fail();
        } catch (AudioEngineException e) {
            assertEquals(AudioEngineError.UNAUTHORIZED, e.code);
        }
    }

    @Test(expected = MrCryptoException.class)
    public void encryptingAFileThatIsNotThereFails() throws Exception {
        // The source file does not exist, so encryption fails with MrCryptoException.
        MrCrypto.encryptFile(new File(app.getFilesDir(), "none.wav").getPath(), new File(app.getFilesDir(), "none.mp3").getPath(),
                20480, MrCrypto.randomKey());
    }

    /** The device's media decoder: reads the whole data source the player is given, a WAV file. */
    private static class Decoder implements ShadowMediaPlayer.MediaInfoProvider {
        /**
         * The sources and decoded lists are filled on the player's threads and read by the test.
         */
        final List<String> sources = Collections.synchronizedList(new ArrayList<String>());
        final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<byte[]>());

        public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
            // The data source string is read from the private dataSource field of Robolectric's
            // DataSource.
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            try (InputStream in = new URL(source).openStream()) {
                byte[] wav = readAll(in);
                sources.add(source);
                decoded.add(wav);
                // In a standard WAV header, offset 28 holds the byte rate, little-endian.
                int bytesPerSecond = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
                // Duration in ms is (length minus the 44-byte header) times 1000, divided by the
                // byte rate, in long so the product cannot overflow. For example, 88244 bytes at
                // 44100 bytes per second gives 88200 * 1000 / 44100 = 2000 ms.
                return new ShadowMediaPlayer.MediaInfo((int) ((wav.length - 44) * 1000L / bytesPerSecond), 0);
            } catch (IOException e) {
                // An unreadable source gives no media info.
                return null;
            }
        }
    }

    @Test
    public void playbackServiceSendsDownloadedChaptersThroughTheDecryptingProxyAndReportsListening() throws Exception {
        AudioEngine.getDownloadEngine().download("10001", 0, 1, null, "4444", true, false);
        // Unlike the other downloads, this one waits for the content-level completion event.
        until(() -> heard(DownloadEvent.CONTENT_DOWNLOAD_COMPLETED));
        Decoder decoder = new Decoder();
        // Set before playback starts, so the player's first source goes through this decoder.
        ShadowMediaPlayer.setMediaInfoProvider(decoder);
        // The service is built directly, so delivered must forward the start requests to it by
        // hand.
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        // Arrays of one element, so the lambdas can read a condition and a counter the test
        // changes later.
        BooleanSupplier[] waitingFor = new BooleanSupplier[1];
        int[] startId = { 0 };
        BooleanSupplier delivered = () -> {
            // The device hands each start request to the service.
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                // Each start request is delivered with a new, rising start id.
                service.onStartCommand(start, 0, ++startId[0]);
            }
            return waitingFor[0].getAsBoolean();
        };
        PlaybackEngine playback = AudioEngine.getPlaybackEngine();
        playback.registerPlaybackListener(playbackListener);

        heard.clear();
        playback.play("4444", null, "10001", 0, 1, 0);
        waitingFor[0] = () -> heard(PlaybackEvent.PLAYBACK_STARTED);
        until(delivered);
        // The player is given a local HTTP address, not the encrypted file. The bytes it reads are
        // the plain audio as served.
        assertTrue(decoder.sources.get(0).startsWith("http://127.0.0.1:"));
        assertArrayEquals(served("lamplight-1.wav"), decoder.decoded.get(0));
        assertEquals(PlayerState.PLAYING, playback.getState());

        playback.seekTo(2000);
        playback.pause();
        waitingFor[0] = () -> heard(PlaybackEvent.SEEK_COMPLETE) && heard(PlaybackEvent.PLAYBACK_PAUSED);
        until(delivered);
        // The seek set the position to 2000 ms and the pause kept it there.
        assertEquals(2000, playback.getPosition());
        assertEquals(PlayerState.PAUSED, playback.getState());
        playback.resume();
        // Waits on the state the service itself reports.
        waitingFor[0] = () -> PlayerState.PLAYING == PlaybackService.getState();
        until(delivered);

        heard.clear();
        playback.nextChapter();
        waitingFor[0] = () -> heard(PlaybackEvent.PLAYBACK_STARTED);
        until(delivered);
        assertEquals(Integer.valueOf(2), playback.getCurrentChapter());
        heard.clear();
        playback.previousChapter();
        until(delivered);
        assertEquals(Integer.valueOf(1), playback.getCurrentChapter());

        // Played to its end, the chapter gives way to the next, and the listened seconds go up.
        heard.clear();
        for (int second = 0; second < 5; second++) {
            // Advances the shadow clock five seconds, one at a time, with short sleeps between
            // steps so the other threads can act on each step.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        // Named service1 because service already names the playback service.
        AudiobookService service1 = AudiobookService.of(StubServer.start());
        // Waits for the next chapter to start and for at least one listened event to reach the
        // server.
        waitingFor[0] = () -> heard(PlaybackEvent.PLAYBACK_STARTED) && !service1.listenedEvents().isEmpty();
        until(delivered);
        assertEquals(Integer.valueOf(2), playback.getCurrentChapter());
        JsonObject listened = service1.listenedEvents().get(0);
        assertEquals("10001", listened.get("audiobook_id").getAsString());
        // The first listened event is for chapter 1 of content 10001, the chapter played to its
        // end.
        assertEquals(1, listened.get("chapter_number").getAsInt());
    }
}
