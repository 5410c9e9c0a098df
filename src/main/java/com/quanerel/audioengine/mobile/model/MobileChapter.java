package com.quanerel.audioengine.mobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.quanerel.audioengine.mobile.db.Db;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.DownloadStatus;

import rx.functions.Func1;

/**
 * A representation of {@link Chapter} with added methods for interacting with a database in the
 * Mobile implementation of the Quanerel library.
 */
public class MobileChapter extends Chapter {

    /** The logging tag for this class */
    private static final String TAG = "MobileChapter";

    /** The Chapter table */
    public static final String TABLE = "chapters";

    /**
     * Queries the database for chapters associated with a particular content ID.
     *
     * The first query parameter is a String of the content ID.
     */
    public static final String QUERY_BY_CONTENT_ID = "SELECT * FROM " + TABLE + " WHERE " + "contentId = ?" + " ORDER BY " + "partNumber ASC, chapterNumber ASC";

    /**
     * Queries the database for a chapter based on its content ID, part number, and chapter number.
     *
     * The first parameter is a String of the content ID.
     * The second parameter is an integer of the part number.
     * The third parameter is an integer of the chapter number.
     */
    public static final String QUERY_BY_ID_PART_CHAPTER = "SELECT * FROM " + TABLE + " WHERE " + "contentId = ?" + " AND " + "partNumber = ?" + " AND " + "chapterNumber = ?";

    /**
     * Updates the database entry for this chapter.
     *
     * The first parameter as the content ID.
     * The second parameter is the part number.
     * The third parameter is the chapter number.
     */
    public static final String UPDATE_CLAUSE = "contentId = ? AND partNumber = ? AND chapterNumber = ?";

    /**
     * Maps a cursor for the database into a chapter object.
     */
    public static final Func1<Cursor, Chapter> MAPPER = new Func1<Cursor, Chapter>() {
        @Override
        public Chapter call(Cursor cursor) {
            // Builds a plain Chapter, not a MobileChapter, so callers get the base model type.
            Chapter chapter = new Chapter();
            chapter.contentId = Db.getString(cursor, "contentId");
            chapter.partNumber = Db.getInt(cursor, "partNumber");
            chapter.chapterNumber = Db.getInt(cursor, "chapterNumber");
            // valueOf throws IllegalArgumentException if the stored text is not an exact
            // DownloadStatus constant name, and fails on null, so the column must hold what the
            // Builder wrote with name().
            chapter.downloadStatus = DownloadStatus.valueOf(Db.getString(cursor, "downloadStatus"));
            // Duration is read as an int and widened, so a stored value beyond the int range would
            // not come back as written even though the Builder stores a Long.
            chapter.duration = (long) Db.getInt(cursor, "duration");
            chapter.size = Db.getInt(cursor, "size");
            chapter.key = Db.getString(cursor, "key");
            chapter.path = Db.getString(cursor, "path");
            return chapter;
        }
    };

    /**
     * A builder class for generating a {@link ContentValues}. This class is mainly responsible
     * for creating those values for insertion into the application's database.
     */
    public static final class Builder {
        /**
         * One ContentValues per builder; build returns this same instance, so further setter calls
         * after build still change the returned values.
         */
        private final ContentValues values = new ContentValues();

        /**
         * Sets the content ID field for the Chapter.
         *
         * @param id A String representation of the ID.
         * @return An instance of the MobileChapter builder.
         */
        public Builder contentId(String id) {
            values.put("contentId", id);
            return this;
        }

        /**
         * Sets the Part Number field for the Chapter.
         *
         * @param partNumber An Integer representation of the Part Number.
         * @return An instance of the MobileChapter builder.
         */
        public Builder partNumber(Integer partNumber) {
            values.put("partNumber", partNumber);
            return this;
        }

        /**
         * Sets the chapter number field for the Chapter.
         *
         * @param chapterNumber An Integer representation of the chapter number.
         * @return An instance of the MobileChapter builder.
         */
        public Builder chapterNumber(Integer chapterNumber) {
            values.put("chapterNumber", chapterNumber);
            return this;
        }

        /**
         * Sets the download status field for the Chapter.
         *
         * @param downloadStatus A Download Status representation of the download status.
         * @return An instance of the MobileChapter builder.
         */
        public Builder downloadStatus(DownloadStatus downloadStatus) {
            // Stored as the enum constant name so the mappers can restore it with valueOf; a null
            // status throws here.
            values.put("downloadStatus", downloadStatus.name());
            return this;
        }

        /**
         * Sets the duration field for the Chapter.
         *
         * @param duration A Long representation of the duration.
         * @return An instance of the MobileChapter builder.
         */
        public Builder duration(Long duration) {
            values.put("duration", duration);
            return this;
        }

        /**
         * Sets the size field for the Chapter.
         *
         * @param duration An Integer representation of the size.
         * @return An instance of the MobileChapter builder.
         */
        public Builder size(Integer duration) {
            // The parameter named duration actually fills the size column.
            values.put("size", duration);
            return this;
        }

        /**
         * Sets the path field for the Chapter.
         *
         * @param path A String representation of the path.
         * @return An instance of the MobileChapter builder.
         */
        public Builder path(String path) {
            values.put("path", path);
            return this;
        }

        /**
         * Sets the key field for the Chapter.
         *
         * @param key A String representation of the key.
         * @return An instance of the MobileChapter builder.
         */
        public Builder key(String key) {
            values.put("key", key);
            return this;
        }

        /**
         * Builds the ContentValues for database utilization.
         *
         * @return ContentValues representing a Chapter.
         */
        public ContentValues build() {
            return values;
        }
    }
}
