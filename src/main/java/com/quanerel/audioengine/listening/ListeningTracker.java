/*
 * Turns per-second listening reports into events, keeps them in a SQLite table, and uploads them
 * on a timer. listenToSecond extends the open event, or ends it and opens another; ending an event
 * stamps it with source state and inserts it. start schedules uploadListened every five minutes on
 * one background thread. When rows exist, that run gets a key, reads all rows and posts them, and
 * on success deletes the uploaded rows by id. The key is kept between runs and dropped after a
 * refused upload.
 */
package com.quanerel.audioengine.listening;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanerel.audioengine.listening.db.DaggerDatabaseComponent;
import com.quanerel.audioengine.listening.db.DatabaseModule;
import com.quanerel.audioengine.model.Chapter;
import com.google.gson.Gson;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import retrofit.Call;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import rx.functions.Func1;

import timber.log.Timber;

public class ListeningTracker {

    private static final String TAG = "ListeningTracker";
    /**
     * Minutes between upload runs; the first run happens right after start.
     */
    private static final int UPLOAD_INTERVAL = 5;
    /**
     * Longest span, in the units passed to listenToSecond, before an event is closed and a new one
     * opened.
     */
    private static final int MAX_EVENT_LENGTH = 60;

    private final ListeningService mListentingService;
    private ScheduledFuture<?> mSchedule;
    private ScheduledExecutorService mScheduledExecutorService;
    private final ListeningSource mListeningSource;

    protected Runnable uploadDelayed = new Runnable() {
        @Override
        public void run() {
            Timber.i("Uploading Listened events!");
            // Catching here keeps the fixed-rate schedule alive, since a task that throws stops
            // all its later runs.
            try {
                uploadListened();
            } catch (RuntimeException e) {
                Timber.e(e, "Error uploading listened events.");
            }
        }
    };

    private String partnerName;
    /**
     * Cached upload key; null means the next upload asks the service for one.
     */
    private String mDailyID;
    /**
     * Event still being extended; it is not in the database until it ends.
     */
    private ListenedEvent currentEvent;
    private ArrayList<ListenedEvent> mListenedEvents;

    @Inject
    BriteDatabase db;

    public ListeningTracker(Context context, ListeningSource source) {
        DaggerDatabaseComponent.builder().databaseModule(new DatabaseModule(context)).build().inject(this);

        // The API root is the host app's string resource "listening_api_root" where it has one.
        int setting = context.getResources().getIdentifier("listening_api_root", "string", context.getPackageName());
        // Without that resource, the root is the build's API root plus its version and a path
        // separator.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(setting != 0 ? context.getString(setting) : BuildConfig.DAILY_PLANET_ROOT + BuildConfig.DAILY_PLANET_VERSION + File.separator)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mScheduledExecutorService = Executors.newScheduledThreadPool(1);
        mListeningSource = source;
        mListenedEvents = new ArrayList<ListenedEvent>();
        mListentingService = retrofit.create(ListeningService.class);
    }

    public void start() {
        if (!isRunning()) {
            Timber.d("Starting upload service...");
            // A new executor on each start lets start follow stop, since a shut-down executor
            // accepts no more tasks.
            mScheduledExecutorService = Executors.newScheduledThreadPool(1);
            mSchedule = mScheduledExecutorService.scheduleAtFixedRate(uploadDelayed, 0, UPLOAD_INTERVAL, TimeUnit.MINUTES);
        }
    }

    public boolean isRunning() {
        // Counts as running until the schedule is cancelled or ends, including while an
        // upload is overdue or in progress.
        if (mSchedule != null && !mSchedule.isDone()) {
            return true;
        }
        return false;
    }

    public void stop() {
        Timber.d("Stopping upload service...");
        // Expects start to have run, as mSchedule is set only there; cancel(true) interrupts an
        // upload in progress.
        mSchedule.cancel(true);
        mScheduledExecutorService.shutdownNow();
    }

    void clearCache() {
        db.delete(ListenedEvent.TABLE, null, null);
    }

    synchronized void save(ListenedEvent listenedEvent) {
        // Rows that conflict with an existing one are dropped without error; synchronized with
        // purge.
        db.insert(ListenedEvent.TABLE, build(listenedEvent), SQLiteDatabase.CONFLICT_IGNORE);
    }

    private ContentValues build(ListenedEvent item) {
        return new ListenedEvent.Builder()
                .id(item.id)
                .contentId(item.mContentId)
                .accountId(item.mAccountId)
                .checkoutId(item.mCheckoutId)
                .partNumber(item.mPartNumber)
                .chapterNumber(item.mChapterNumber)
                .startPosition(item.mStartPosition)
                .endPosition(item.mEndPosition)
                .timestamp(item.mTimestamp)
                .pathToEar(item.mPathToEar)
                .screenState(item.mScreenState)
                .build();
    }

    ArrayList<ListenedEvent> get() {
        // Blocks for the query's first emission, which holds the table's rows at that moment.
        return (ArrayList<ListenedEvent>) db.createQuery(ListenedEvent.TABLE, ListenedEvent.EVENT_LIST_QUERY)
                .mapToList(ListenedEvent.MAPPER)
                .toBlocking()
                .first();
    }

    public boolean haveEvents() throws SQLException {
        String COUNT_QUERY = "SELECT COUNT(*) FROM " + ListenedEvent.TABLE;
        return db.createQuery(ListenedEvent.TABLE, COUNT_QUERY).map(
                new Func1<SqlBrite.Query, Integer>() {
                    @Override public Integer call(SqlBrite.Query query) {
                        Cursor cursor = query.run();
                        try {
                            // A COUNT query yields one row; its absence is treated as impossible.
                            if (!cursor.moveToNext()) {
                                throw new AssertionError("No rows");
                            }
                            return cursor.getInt(0);
                        } finally {
                            cursor.close();
                        }
                    }
                }
        ).toBlocking().first() > 0;
    }

    public void listenToSecond(String accountId, String checkoutId, Chapter chapter, Long seconds) throws IllegalArgumentException {
        if (chapter == null) {
            throw new IllegalArgumentException("Chapter cannot be null.");
        }

        // Closes an event once it spans MAX_EVENT_LENGTH. With a start of 10, an event ending at
        // 70 is saved, and the next second opens a new one.
        if (currentEvent != null && currentEvent.mEndPosition - currentEvent.mStartPosition >= MAX_EVENT_LENGTH) {
            endCurrentEvent();
        }

        // Example: an event from 100 to 130 grows to 131 on second 131; second 140 saves it and
        // opens one at 140.
        if (currentEvent != null && currentEvent.canExtendWith(chapter.contentId, chapter.partNumber, chapter.chapterNumber, seconds)) {
            currentEvent.mEndPosition = seconds;
        } else {
            endCurrentEvent();
            currentEvent = new ListenedEvent(chapter.contentId, accountId, checkoutId, chapter.partNumber, chapter.chapterNumber, seconds);
        }
    }

    public void listeningEnded() {
        endCurrentEvent();
    }

    void endCurrentEvent() {
        if (this.currentEvent != null) {
            // Screen state and ear path are read when the event ends, not when it began.
            currentEvent.end(mListeningSource.getPathToEar(), mListeningSource.getScreenState());

            Gson gson = new Gson();
            save(currentEvent);
            currentEvent = null;
        }
    }

    String getKey() throws ListeningException, IOException {
        // The partner name is refreshed only when a key is fetched; a failed response raises
        // ListeningException.
        if (mDailyID == null) {
            Call<ListeningKey> keyCall = mListentingService.getListeningKey(mListeningSource.getSessionId());
            Response<ListeningKey> keyResponse = keyCall.execute();
            if (keyResponse.isSuccess()) {
                this.partnerName = keyResponse.body().mPartnerName;
                return keyResponse.body().mKey;
            } else {
                throw new ListeningException("Unable to upload listening events.");
            }
        } else {
            return mDailyID;
        }
    }

    /**
     * Returns true when the upload succeeds or nothing is stored, and false on a refused upload or
     * an I/O, SQL or key error. In every failure case the rows stay for the next run.
     */
    boolean uploadListened() {
        ArrayList<ListenedEvent> localSamples = new ArrayList<ListenedEvent>();
        try {
            if (haveEvents()) {
                // The key is cached until an upload is refused.
                mDailyID = getKey();
                // Rows are read after the key, so events saved during the key request are
                // included.
                localSamples = get();
                ListenedEventsBundle eventsBundle = new ListenedEventsBundle(mListeningSource.getUuid(), this.partnerName, mListeningSource.getAudioEngineInfo(), mListeningSource.getSystemInfo(), localSamples);

                Call<ListeningUploadResponse> eventCall = mListentingService.uploadEvents(mDailyID, eventsBundle);
                Response<ListeningUploadResponse> response = eventCall.execute();
                // Only 200 and 204 count as success; any other status drops the cached key so the
                // next run fetches a fresh one.
                if (response.code() == 200 || response.code() == 204) {
                    Timber.i("Successfully Uploaded");
                    purge(localSamples);
                    return true;
                } else {
                    Timber.i("Error uploading listened events. " + response.code() + " - " + response.message());
                    mDailyID = null;
                }
            } else {
                Timber.i("Nothing to upload.");
                return true;
            }
        } catch (IOException | SQLException | ListeningException e) {
            Timber.i("Error getting listening key: " + e.getMessage());
        }
        return false;
    }

    /**
     * Deletes each uploaded row by id, which leaves rows saved after get for the next upload, then
     * closes db.
     */
    synchronized void purge(ArrayList<ListenedEvent> events) {
        try {
            for (ListenedEvent ev : events) {
                db.delete(ListenedEvent.TABLE, "ID = ?", ev.id.toString());
            }
            db.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
