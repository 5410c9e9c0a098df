/*
 * Serves a content table and a chapters table from the mobile DatabaseHelper through Android's
 * ContentProvider interface. URIs under an authority resolved at class load are matched to codes.
 * query accepts content, content/<number>, chapters and chapters/distinct, while insert, update,
 * delete and bulkInsert act only on the whole content or chapters URI. Rows are merged by natural
 * key: contentId for content, and contentId, an optional partNumber and chapterNumber for
 * chapters. insert falls back to an update when its insert is ignored, and bulkInsert updates
 * first and inserts only when nothing matched. insert and update notify observers of the URI, and
 * query cursors watch it.
 */
package com.quanerel.audioengine.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.quanerel.audioengine.mobile.db.DatabaseHelper;

import java.lang.reflect.Field;

import timber.log.Timber;

public class AudioEngineProvider extends ContentProvider {
  private static final String TAG = AudioEngineProvider.class.getSimpleName();

  public static String mAuthority = initAuthority();

  /**
   * Reads the static CONTENT_AUTHORITY field of com.quanerel.audioengine.Authority by reflection.
   * If that class or field is missing or cannot be read, it logs the error and returns the
   * built-in authority string.
   */
  private static String initAuthority() {
    String auth;
    try {
      Class<?> authClass = AudioEngineProvider.class.getClassLoader().loadClass("com.quanerel.audioengine.Authority");
      Field field = authClass.getDeclaredField("CONTENT_AUTHORITY");
      auth = field.get(null).toString();
    } catch (ClassNotFoundException | IllegalArgumentException cnfe) {
      auth = "com.quanerel.audioengine.contentprovider";
      Timber.tag(TAG).e("Exception getting authority! " + cnfe.getMessage());
    } catch (NoSuchFieldException | IllegalAccessException ex) {
      auth = "com.quanerel.audioengine.contentprovider";
      Timber.tag(TAG).e("Exception getting authority! " + ex.getMessage());
    }
    return auth;
  }

  public static final Uri URI_BASE = Uri.parse("content://" + mAuthority);

  /**
   * Codes that sURIMatcher returns for each registered path; every method below branches on them.
   */
  private static final int CONTENT = 1;
  private static final int CONTENT_ID = 2;
  private static final int CHAPTERS = 3;
  private static final int DISTINCT_CHAPTERS = 4;
  private static final int CHAPTER_ID = 5;

  private static final String CONTENT_BASE_PATH = "content";
  public static final Uri CONTENT_URI = Uri.withAppendedPath(URI_BASE, CONTENT_BASE_PATH);

  private static final String CHAPTER_BASE_PATH = "chapters";
  public static final Uri CHAPTER_URI = Uri.withAppendedPath(URI_BASE, CHAPTER_BASE_PATH);
  public static final Uri DISTINCT_CHAPTER_URI = Uri.withAppendedPath(URI_BASE, CHAPTER_BASE_PATH + "/distinct");

  private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    // A # matches only a numeric segment, so content/42 gives CONTENT_ID while content/abc gives
    // NO_MATCH; chapters/distinct is a separate literal path and does not collide with chapters/#.
    sURIMatcher.addURI(mAuthority, CONTENT_BASE_PATH, CONTENT);
    sURIMatcher.addURI(mAuthority, CONTENT_BASE_PATH + "/#", CONTENT_ID);
    sURIMatcher.addURI(mAuthority, CHAPTER_BASE_PATH, CHAPTERS);
    sURIMatcher.addURI(mAuthority, CHAPTER_BASE_PATH + "/#", CHAPTER_ID);
    sURIMatcher.addURI(mAuthority, CHAPTER_BASE_PATH + "/distinct", DISTINCT_CHAPTERS);
  }

  /**
   * Set in onCreate, which the system calls before any query or write reaches this provider.
   */
  DatabaseHelper mDatabaseOpenHelper;

  @Override
  public boolean onCreate() {
    mDatabaseOpenHelper = new DatabaseHelper(getContext());
    return true;
  }

  /**
   * Deletes from content or chapters using the caller's selection, and a null selection clears the
   * whole table. Any other code, content/42 included, deletes nothing and returns 0. No change
   * notification is sent.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
      throws SQLiteException {
    SQLiteDatabase sqlDB = mDatabaseOpenHelper.getWritableDatabase();
    int rowsUpdated = 0;
    int uriType = sURIMatcher.match(uri);
    if (uriType == CONTENT) {
      rowsUpdated = sqlDB.delete("content", selection, selectionArgs);
    } else if (uriType == CHAPTERS) {
      rowsUpdated = sqlDB.delete("chapters", selection, selectionArgs);
    }
    return rowsUpdated;
  }

  /**
   * Returns null for every URI, so no MIME type is reported.
   */
  @Override
  public String getType(Uri uri) {
    return null;
  }

  /**
   * Insert-or-update: insert ignores conflicts and returns -1 on a conflict, and the row is then
   * updated by its natural key. The returned URI ends in the inserted row's id, -1 after an update.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) throws SQLiteException {
    int uriType = sURIMatcher.match(uri);
    SQLiteDatabase sqlDB = mDatabaseOpenHelper.getWritableDatabase();
    String path, selection;
    String[] args;
    long val;
    if (uriType == CONTENT) {
      path = "content";
      val = sqlDB.insertWithOnConflict("content", null, values, SQLiteDatabase.CONFLICT_IGNORE);

      // Example: inserting contentId 42 when that row already exists is ignored and returns -1, so
      // the same values overwrite the row through update, and the returned URI ends in content/-1.
      if (val == -1) {
        selection = "contentId = ?";
        args = new String[]{values.getAsString("contentId")};
        update(uri, values, selection, args);
      }
    } else if (uriType == CHAPTERS) {
      path = "chapters";
      val = sqlDB.insertWithOnConflict("chapters", null, values, SQLiteDatabase.CONFLICT_IGNORE);

      if (val == -1) {
        // partNumber becomes part of the key only when the values carry it; without it, a row with
        // the same content and chapter matches whatever its part.
        if (values.containsKey("partNumber")) {
          selection = "contentId = ? AND partNumber = ? AND chapterNumber = ?";
          args = new String[] {values.getAsString("contentId"),
            values.getAsString("partNumber"), values.getAsString("chapterNumber")};
        }
        else {
          selection = "contentId = ? AND chapterNumber = ?";
          args = new String[] {values.getAsString("contentId"),
            values.getAsString("chapterNumber")};
        }
        // prevent overwriting download status
        values.remove("downloadStatus");
        // This goes through the provider's own update, which notifies the URI, so on this path
        // observers are notified twice.
        update(uri, values, selection, args);
      }
    } else {
      // content/<number>, chapters/<number> and chapters/distinct are rejected for inserts.
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    // val is the new row id, or -1 when the insert was ignored and an update ran instead.
    return Uri.withAppendedPath(URI_BASE, path + "/" + val);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) throws SQLiteException {

    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    SQLiteDatabase sqlDb = mDatabaseOpenHelper.getWritableDatabase();
    int uriType = sURIMatcher.match(uri);

    // Only this branch replaces the caller's selection and arguments, with contentId equal to the
    // last path segment. Example: content/42 selects contentId '42', not row id 42. The other
    // branches pass the caller's selection through.
    if (uriType == CONTENT_ID) {
      queryBuilder.setTables("content");
      selection = "contentId = ?";
      selectionArgs = new String[] {uri.getLastPathSegment()};
    } else if (uriType == DISTINCT_CHAPTERS) {
      Timber.tag(TAG).d("Selecting distinct chapters!!");
      queryBuilder.setTables("chapters");
      // DISTINCT covers the whole projection, so rows are deduplicated over exactly the projected
      // columns.
      queryBuilder.setDistinct(true);
    } else if (uriType == CHAPTERS) {
      queryBuilder.setTables("chapters");
    } else if (uriType == CONTENT) {
      queryBuilder.setTables("content");
    } else {
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    Cursor cursor =
        queryBuilder.query(sqlDb, projection, selection, selectionArgs, null, null, sortOrder);
    // Ties the cursor to this URI so it is notified when insert or update calls notifyChange on
    // the URI.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /**
   * Applies the caller's selection to content or chapters and notifies observers; any other code
   * logs the matcher and throws.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
      throws SQLiteException {
    int uriType = sURIMatcher.match(uri);
    SQLiteDatabase sqlDB = mDatabaseOpenHelper.getWritableDatabase();
    int rowsUpdated;

    if (uriType == CONTENT) {
      rowsUpdated = sqlDB.update("content", values, selection, selectionArgs);
    } else if (uriType == CHAPTERS) {
      rowsUpdated = sqlDB.update("chapters", values, selection, selectionArgs);
    } else {
      Timber.tag(TAG).e("sURIMatcher.toString(): " + sURIMatcher.toString());
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return rowsUpdated;
  }

  /**
   * Each value is first updated by its natural key and inserted only when no row matched, all
   * inside one transaction. Only newly inserted rows are counted, and no change notification is
   * sent.
   */
  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
    int rowsAdded = 0;
    String selection;
    String[] args;

    int uriType = sURIMatcher.match(uri);

    if (uriType == CONTENT) {
      selection = "contentId = ?";
      // One array is reused and refilled with each value's contentId before its update.
      args = new String[1];

      db.beginTransaction();
      try {
        // An SQLException stops the loop and the transaction is rolled back, so none of the batch
        // is kept, and rowsAdded is reset to 0.
        for (ContentValues cv : values) {
          args[0] = cv.getAsString("contentId");
          int affected = db.update("content", cv, selection, args);
          if (affected == 0) {
            // insert returns -1 instead of throwing when a row cannot be added, so only a positive
            // row id counts and such a failure does not roll back the batch. Example: three values
            // where one contentId already exists update that row, insert two and return 2.
            if (db.insert("content", null, cv) > 0) {
              rowsAdded++;
            }
          }
        }
        db.setTransactionSuccessful();
      } catch (SQLException sqle) {
        rowsAdded = 0;
        Timber.tag(TAG).w(sqle.getMessage());
      } finally {
        db.endTransaction();
      }
    } else if (uriType == CHAPTERS) {

      db.beginTransaction();
      try {
        for (ContentValues cv : values) {
          // Same key choice as insert, but unlike insert, a downloadStatus in the values is
          // written by the update.
          if (cv.containsKey("partNumber")) {
            selection = "contentId = ? AND partNumber = ? AND chapterNumber = ?";
            args = new String[] {cv.getAsString("contentId"),
              cv.getAsString("partNumber"),
              cv.getAsString("chapterNumber")};
          }
          else {
            selection = "contentId = ? AND chapterNumber = ?";
            args = new String[] {cv.getAsString("contentId"),
              cv.getAsString("chapterNumber")};
          }

          int affected = db.update("chapters", cv, selection, args);
          if (affected == 0) {
            if (db.insert("chapters", null, cv) > 0) {
              rowsAdded++;
            }
          }
        }
        db.setTransactionSuccessful();
      } catch (SQLException sqle) {
        rowsAdded = 0;
        Timber.tag(TAG).w(sqle.getMessage());
      } finally {
        db.endTransaction();
      }
    } else {
      // An unmatched URI throws before any transaction starts.
      throw new IllegalArgumentException("Unknown URI");
    }
    return rowsAdded;
  }
}
