/*
 * One span of listening within a single content, part and chapter, from a start position to an end
 * position. The tracker creates it at one position and extends it while canExtendWith accepts the
 * next position. It then calls end to stamp the time and device state before storing it. Builder
 * turns its fields into a SQLite row and MAPPER turns a row back into an event, both using the
 * same column names. The serialized names shape the JSON upload.
 */
package com.quanerel.audioengine.listening;

import android.content.ContentValues;
import android.database.Cursor;

import com.quanerel.audioengine.listening.db.Db;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import rx.functions.Func1;

public class ListenedEvent {
    public static final String TABLE = "listenedEvents";
    /**
     * Reads every stored event; the tracker uploads all of them at once.
     */
    static final String EVENT_LIST_QUERY = "SELECT * FROM " + TABLE;
    private static final String TAG = "ListenedEvent";
    private static final long serialVersionUID = 1;
    /**
     * Row id, set only when an event is read back through MAPPER; purge deletes by it.
     */
    Integer id;
    @SerializedName("audiobook_id")
    public String mContentId;
    @SerializedName("account_id")
    public String mAccountId;
    @SerializedName("checkout_id")
    public String mCheckoutId;
    @SerializedName("part_number")
    public Integer mPartNumber;
    @SerializedName("chapter_number")
    public Integer mChapterNumber;
    @SerializedName("start_position")
    public Long mStartPosition;
    @SerializedName("end_position")
    public Long mEndPosition;

    @SerializedName("timestamp")
    public String mTimestamp;
    @SerializedName("path_to_ear")
    public String mPathToEar;
    @SerializedName("screen_state")
    public String mScreenState;

    public String mBackgroundState;

    public ListenedEvent() {
    }

    /**
     * Starts with both positions at the offset, so a new event covers a single point.
     */
    public ListenedEvent(String p_BookId, String p_AccountId, String p_CheckoutId, int p_PartNumber, int p_ChapterNumber, long p_Offset) {
        mContentId = p_BookId;
        mAccountId = p_AccountId;
        mCheckoutId = p_CheckoutId;
        mPartNumber = p_PartNumber;
        mChapterNumber = p_ChapterNumber;
        mStartPosition = p_Offset;
        mEndPosition = p_Offset;
    }

    /**
     * Extends only within the same content, part and chapter, and only when the new offset equals
     * the end or lies one or two past it. With an end of 100, offsets 100, 101 and 102 extend; 99
     * and 103 do not.
     */
    public boolean canExtendWith(String p_BookId, int p_PartNumber, int p_ChapterNumber, long p_Offset) {
        return mContentId.equals(p_BookId) &&
                mPartNumber == p_PartNumber &&
                mChapterNumber == p_ChapterNumber &&
                (mEndPosition == (p_Offset - 1) ||
                        (mEndPosition == (p_Offset - 2) || mEndPosition == (p_Offset)));
    }

    public void end(String pathToEar, String screenState) {
        // Stamps the current time in UTC as year-month-day, a literal T, then hours, minutes and
        // seconds, with no zone suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date();
        mTimestamp = sdf.format(d);
        mScreenState = screenState;
        mPathToEar = pathToEar;
    }

    /**
     * Builds an event from the cursor's current row, reading the columns named by Builder;
     * mBackgroundState is not stored and stays null.
     */
    public static final Func1<Cursor, ListenedEvent> MAPPER = new Func1<Cursor, ListenedEvent>() {
        @Override public ListenedEvent call(Cursor cursor) {
            ListenedEvent listenedEvent = new ListenedEvent();
            listenedEvent.id = Db.getInt(cursor, "id");
            listenedEvent.mContentId = Db.getString(cursor, "contentId");
            listenedEvent.mAccountId = Db.getString(cursor, "accountId");
            listenedEvent.mCheckoutId = Db.getString(cursor, "checkoutId");
            listenedEvent.mPartNumber = Db.getInt(cursor, "partNumber");
            listenedEvent.mChapterNumber = Db.getInt(cursor, "chapterNumber");
            listenedEvent.mStartPosition = Db.getLong(cursor, "startPosition");
            listenedEvent.mEndPosition = Db.getLong(cursor, "endPosition");
            listenedEvent.mTimestamp = Db.getString(cursor, "timestamp");
            listenedEvent.mPathToEar = Db.getString(cursor, "pathToEar");
            listenedEvent.mScreenState = Db.getString(cursor, "screenState");
            return listenedEvent;
        }
    };

    /**
     * Collects column values keyed by the names MAPPER reads. build returns the same ContentValues
     * instance rather than a copy, so later setter calls change it.
     */
    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder id(Integer value) {
            values.put("id", value);
            return this;
        }

        public Builder contentId(String value) {
            values.put("contentId", value);
            return this;
        }

        public Builder accountId(String value) {
            values.put("accountId", value);
            return this;
        }

        public Builder checkoutId(String value) {
            values.put("checkoutId", value);
            return this;
        }

        public Builder partNumber(Integer value) {
            values.put("partNumber", value);
            return this;
        }

        public Builder chapterNumber(Integer value) {
            values.put("chapterNumber", value);
            return this;
        }

        public Builder startPosition(Long value) {
            values.put("startPosition", value);
            return this;
        }

        public Builder endPosition(Long value) {
            values.put("endPosition", value);
            return this;
        }

        public Builder timestamp(String value) {
            values.put("timestamp", value);
            return this;
        }

        public Builder pathToEar(String value) {
            values.put("pathToEar", value);
            return this;
        }

        public Builder screenState(String value) {
            values.put("screenState", value);
            return this;
        }

        public ContentValues build() {
            return values;
        }
    }
}
