/*
 * Opens the audio-engine-listening.db SQLite file at schema version 1. When the file is first
 * created, it makes a listenedEvents table of playback events: account, checkout and content ids,
 * part and chapter numbers, start and end positions, a text timestamp, and pathToEar and
 * screenState strings. The column-name constants name this table's columns, and ASCENDING and
 * DESCENDING hold the sort-order keywords.
 */
package com.quanerel.audioengine.listening.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

  private static final String TAG = DatabaseHelper.class.getSimpleName();
  private Context mContext;
  /**
   * Shared helper returned by getInstance; the public constructor still allows separate instances.
   */
  private static DatabaseHelper instance = null;

  public static final String DATABASE_NAME = "audio-engine-listening.db";

  public static final String ID_COLUMN = "id";
  public static final String ACCOUNT_ID_COLUMN = "accountId";
  public static final String CHECKOUT_ID_COLUMN = "checkoutId";
  public static final String CONTENT_ID_COLUMN = "contentId";
  public static final String PART_NUMBER_COLUMN = "partNumber";
  public static final String CHAPTER_NUMBER_COLUMN = "chapterNumber";
  public static final String START_POSITION_COLUMN = "startPosition";
  public static final String END_POSITION_COLUMN = "endPosition";
  public static final String TIMESTAMP_COLUMN = "timestamp";

  public static final String PATH_TO_EAR = "pathToEar";
  public static final String SCREEN_STATE = "screenState";

  public static final String ASCENDING = "ASC";
  public static final String DESCENDING = "DESC";

  /**
   * id is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when an insert
   * leaves it out.
   */
  private static final String CREATE_TABLE = "CREATE TABLE "
      + "listenedEvents" + " (" +
      ID_COLUMN + " INTEGER NOT NULL PRIMARY KEY, " +
      ACCOUNT_ID_COLUMN + " VARCHAR(50), " +
      CHECKOUT_ID_COLUMN + " VARCHAR(50), " +
      CONTENT_ID_COLUMN + " VARCHAR(50), " +
      PART_NUMBER_COLUMN + " INT, " +
      CHAPTER_NUMBER_COLUMN + " INT, " +
      START_POSITION_COLUMN + " BIGINT, " +
      END_POSITION_COLUMN + " BIGINT, " +
      TIMESTAMP_COLUMN + " VARCHAR(50), " +
      PATH_TO_EAR + " VARCHAR(50), " +
      SCREEN_STATE + " VARCHAR(50)" +
      ")";

  public DatabaseHelper(Context context) {
    // Uses version 1 and a null cursor factory; raising the version sends existing databases
    // through onUpgrade instead of onCreate.
    super(context, DATABASE_NAME, null, 1);
    mContext = context;
  }

  /**
   * The context from the first call is the one kept; later calls get the same helper whatever
   * context they pass.
   */
  public static DatabaseHelper getInstance(Context context) {
    if (instance == null) {
      instance = new DatabaseHelper(context);
    }
    return instance;
  }

  /**
   * Runs only when the database file does not exist yet.
   */
  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL(CREATE_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    // No multiple versions yet. Nothing to do here.
  }
}
