/*
 * Defines the SQLite schema for audio content metadata and its chapters, creates both tables on a
 * fresh install, and migrates older databases by rebuilding them. Shared column-name constants
 * feed both CREATE statements and the migration SQL, so renaming a constant changes the schema and
 * the copy together. Content rows are keyed by a unique contentId, and chapter rows refer to
 * content only by that same contentId text. getInstance lazily hands out one shared helper.
 */
package com.quanerel.audioengine.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import timber.log.Timber;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    public static final String ID_COLUMN = "_id";
    public static final String ACCOUNT_ID_COLUMN = "accountId";
    public static final String CONTENT_ID_COLUMN = "contentId";
    public static final String TITLE_COLUMN = "title";
    public static final String SUBTITLE_COLUMN = "subtitle";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String GENRE_COLUMN = "genre";
    public static final String SERIES_COLUMN = "series";
    public static final String GENRE_LIST_COLUMN = "genreList";
    public static final String AUTHOR_COLUMN = "author";
    public static final String NARRATOR_COLUMN = "narrator";
    public static final String PUBLISHER_COLUMN = "publisher";
    public static final String ABRIDGMENT_COLUMN = "abridgment";
    public static final String RUNTIME_COLUMN = "runtime";
    public static final String SAMPLE_URL_COLUMN = "sampleUrl";
    public static final String LANGUAGE_COLUMN = "language";
    public static final String STREET_DATE_COLUMN = "streetDate";
    public static final String GRADE_LEVEL_COLUMN = "gradeLevel";
    public static final String COVER_URL_COLUMN = "coverUrl";
    public static final String SIZE_COLUMN = "size";
    public static final String CHAPTERIZED_COLUMN = "chapterized";
    public static final String COMMON_CORE_COLUMN = "commonCore";
    public static final String COPYRIGHT_COLUMN = "copyright";
    public static final String BISAC1_COLUMN = "BISAC1";
    public static final String BISAC2_COLUMN = "BISAC2";
    public static final String BISAC3_COLUMN = "BISAC3";
    public static final String TIMES_BESTSELLER_DATE_COLUMN = "timesBestSellerDate";
    public static final String AWARDS_COLUMN = "awards";
    /**
     * Only the chapter table has this column; the content table schema does not include it.
     */
    public static final String DOWNLOAD_STATUS_COLUMN = "downloadStatus";
    public static final String TITLE_AQUISITION_STATUS_COLUMN = "titleAcquisitionStatus";
    public static final String META_DATA_SIGNATURE_COLUMN = "metaDataSignature";

    public static final String PART_NUMBER_COLUMN = "partNumber";
    public static final String CHAPTER_NUMBER_COLUMN = "chapterNumber";
    public static final String DURATION_COLUMN = "duration";
    public static final String KEY_COLUMN = "key";
    public static final String CONSUMER_ID_COLUMN = "consumerId";
    public static final String LOCAL_FILE_COLUMN = "localFile";
    public static final String PATH_COLUMN = "path";

    public static final String ASCENDING = "ASC";
    public static final String DESCENDING = "DESC";
    public static final String CONTENT_TABLE = "content";
    public static final String CHAPTER_TABLE = "chapters";

    /**
     * Builds SQL like "CREATE TABLE content( _id INTEGER PRIMARY KEY AUTOINCREMENT,contentId text
     * NOT NULL UNIQUE, title text, ...". Every column is text except _id and size. Because
     * contentId is UNIQUE, a second row with the same contentId raises a constraint conflict.
     */
    private static final String CREATE_CONTENT_TABLE = "CREATE TABLE "
            + CONTENT_TABLE + "( "
            + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CONTENT_ID_COLUMN + " text NOT NULL UNIQUE"
            + ", " + TITLE_COLUMN + " text"
            + ", " + SUBTITLE_COLUMN + " text"
            + ", " + DESCRIPTION_COLUMN + " text"
            + ", " + GENRE_COLUMN + " text"
            + ", " + GENRE_LIST_COLUMN + " text"
            + ", " + SERIES_COLUMN + " text"
            + ", " + AUTHOR_COLUMN + " text"
            + ", " + NARRATOR_COLUMN + " text"
            + ", " + PUBLISHER_COLUMN + " text"
            + ", " + ABRIDGMENT_COLUMN + " text"
            + ", " + RUNTIME_COLUMN + " text"
            + ", " + SAMPLE_URL_COLUMN + " text"
            + ", " + LANGUAGE_COLUMN + " text"
            + ", " + STREET_DATE_COLUMN + " text"
            + ", " + GRADE_LEVEL_COLUMN + " text"
            + ", " + COVER_URL_COLUMN + " text"
            + ", " + SIZE_COLUMN + " integer"
            + ", " + CHAPTERIZED_COLUMN + " text"
            + ", " + COMMON_CORE_COLUMN + " text"
            + ", " + COPYRIGHT_COLUMN + " text"
            + ", " + BISAC1_COLUMN + " text"
            + ", " + BISAC2_COLUMN + " text"
            + ", " + BISAC3_COLUMN + " text"
            + ", " + TIMES_BESTSELLER_DATE_COLUMN + " text"
            + ", " + AWARDS_COLUMN + " text"
            + ", " + META_DATA_SIGNATURE_COLUMN + " text"
            + ", " + TITLE_AQUISITION_STATUS_COLUMN + " text);";

    /**
     * There is no foreign key, so nothing ties chapters to existing content rows. Uniqueness
     * covers the whole triple: (A, part 1, chapter 1) and (A, part 2, chapter 1) can coexist, but
     * repeating either one is rejected.
     */
    private static final String CREATE_CHAPTER_TABLE = "CREATE TABLE "
            + CHAPTER_TABLE + "( "
            + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CONTENT_ID_COLUMN + " text NOT NULL"
            + ", " + PART_NUMBER_COLUMN + " INTEGER NOT NULL"
            + ", " + CHAPTER_NUMBER_COLUMN + " INTEGER NOT NULL"
            + ", " + DURATION_COLUMN + " integer"
            + ", " + SIZE_COLUMN + " integer"
            + ", " + KEY_COLUMN + " text"
            + ", " + DOWNLOAD_STATUS_COLUMN + " text"
            + ", " + PATH_COLUMN + " text"
            + ", UNIQUE (" + CONTENT_ID_COLUMN + "," + CHAPTER_NUMBER_COLUMN + "," + PART_NUMBER_COLUMN + ")"
            + ");";

    public static final String DATABASE_NAME = "audioengine.db";
    private Context mContext;
    /**
     * Shared helper held for the life of the process. It is built from whichever Context reaches
     * getInstance first.
     */
    private static DatabaseHelper instance;

    /**
     * Version 3 is passed to SQLiteOpenHelper: a new database runs onCreate, and an existing one
     * stored with a lower version runs onUpgrade. Raising this number makes existing installs go
     * through onUpgrade again.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 3);
        mContext = context;
    }

    /**
     * After the first call, the Context argument is ignored and the existing helper is returned.
     * The public constructor still allows separate helpers to be made elsewhere.
     */
    public static DatabaseHelper getInstance(Context c) {
        if (instance == null) {
            instance = new DatabaseHelper(c);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Timber.tag(TAG).i("onCreate");
        // Fresh installs get only the tables; the three indexes are created solely on the upgrade
        // path.
        db.execSQL(CREATE_CONTENT_TABLE);
        db.execSQL(CREATE_CHAPTER_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rebuild both tables with the current schema and copy over the columns older schemas had.

        db.execSQL("ALTER TABLE " + CONTENT_TABLE + " RENAME TO " + CONTENT_TABLE + "_old;");
        // Renaming first frees the original names for the new tables and keeps the old rows
        // readable for the copy; creating before renaming would fail because the name is already
        // taken. The same steps run whatever oldVersion and newVersion are, and SQLiteOpenHelper
        // runs onUpgrade inside a transaction, so an exception rolls everything back.
        db.execSQL("ALTER TABLE " + CHAPTER_TABLE + " RENAME TO " + CHAPTER_TABLE + "_old;");

        db.execSQL(CREATE_CONTENT_TABLE);
        db.execSQL("CREATE INDEX contentId ON " + CONTENT_TABLE + "(" + CONTENT_ID_COLUMN + ")");

        db.execSQL(CREATE_CHAPTER_TABLE);
        db.execSQL("CREATE INDEX chapterContentId ON " + CHAPTER_TABLE + "(" + CONTENT_ID_COLUMN + ")");
        db.execSQL("CREATE INDEX chapterId ON " + CHAPTER_TABLE + "(" + CONTENT_ID_COLUMN + ", " + PART_NUMBER_COLUMN + ", " + CHAPTER_NUMBER_COLUMN + ")");

        // Copies 18 columns, which must all exist in the old table or execSQL throws. The other
        // content columns, such as genreList, series, the BISAC columns, awards, metaDataSignature
        // and titleAcquisitionStatus, start as NULL in migrated rows. _id is not copied, so rows
        // receive new autoincrement ids.
        db.execSQL("INSERT INTO " + CONTENT_TABLE + " (" + CONTENT_ID_COLUMN + ", " + TITLE_COLUMN + ", " + SUBTITLE_COLUMN
                + ", " + DESCRIPTION_COLUMN + ", " + GENRE_COLUMN + ", " + AUTHOR_COLUMN + ", " + NARRATOR_COLUMN + ", " + PUBLISHER_COLUMN + ", "
                + ABRIDGMENT_COLUMN + ", " + RUNTIME_COLUMN + ", " + SAMPLE_URL_COLUMN + ", " + LANGUAGE_COLUMN + ", " + STREET_DATE_COLUMN + ", "
                + GRADE_LEVEL_COLUMN + ", " + COVER_URL_COLUMN + ", " + SIZE_COLUMN + ", " + CHAPTERIZED_COLUMN + ", " + COMMON_CORE_COLUMN + ")"
                + " SELECT " + CONTENT_ID_COLUMN + ", " + TITLE_COLUMN + ", " + SUBTITLE_COLUMN + ", "
                + DESCRIPTION_COLUMN + ", " + GENRE_COLUMN + ", "
                + AUTHOR_COLUMN + ", " + NARRATOR_COLUMN + ", " + PUBLISHER_COLUMN + ", "
                + ABRIDGMENT_COLUMN + ", " + RUNTIME_COLUMN + ", " + SAMPLE_URL_COLUMN + ", " + LANGUAGE_COLUMN + ", " + STREET_DATE_COLUMN + ", "
                + GRADE_LEVEL_COLUMN + ", " + COVER_URL_COLUMN + ", " + SIZE_COLUMN + ", " + CHAPTERIZED_COLUMN + ", " + COMMON_CORE_COLUMN
                + " FROM " + CONTENT_TABLE + "_old");

        // Copies every chapter column except _id; the INSERT and SELECT lists pair by position,
        // with path before downloadStatus in both. An old row repeating a (contentId, chapter,
        // part) triple would break the new UNIQUE constraint and abort the upgrade.
        db.execSQL("INSERT INTO " + CHAPTER_TABLE + " (" + CONTENT_ID_COLUMN + ", " + PART_NUMBER_COLUMN + ", " + CHAPTER_NUMBER_COLUMN
                + ", " + DURATION_COLUMN + ", " + SIZE_COLUMN + ", " + KEY_COLUMN + ", "
                + PATH_COLUMN + ", " + DOWNLOAD_STATUS_COLUMN + ")"
                + " SELECT " + CONTENT_ID_COLUMN + ", " + PART_NUMBER_COLUMN + ", " + CHAPTER_NUMBER_COLUMN
                + ", " + DURATION_COLUMN + ", " + SIZE_COLUMN + ", " + KEY_COLUMN
                + ", " + PATH_COLUMN + ", " + DOWNLOAD_STATUS_COLUMN
                + " FROM " + CHAPTER_TABLE + "_old");

        // The old tables are dropped only after both copies succeed; IF EXISTS keeps the drop from
        // failing when a table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + CONTENT_TABLE + "_old");
        db.execSQL("DROP TABLE IF EXISTS " + CHAPTER_TABLE + "_old");
    }
}
