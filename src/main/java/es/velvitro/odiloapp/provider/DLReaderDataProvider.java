/*
 * Serves the reader's local SQLite store of books, bookmarks and highlights, vendor IDs and
 * per-device reading locations through Android's ContentProvider API, routing each content URI
 * through a UriMatcher built in onCreate. The nested DatabaseHelper creates the schema on a fresh
 * install and walks older databases forward one version at a time, so the CREATE constants and the
 * upgrade chain must end at the same tables. Inserts and updates pass through per-table checks
 * that fill defaults and reject incomplete or inconsistent rows before SQLite sees them; book
 * checks also look at the file on storage. Each write that returns notifies the content resolver,
 * and query cursors watch the URI they were read from, so observers reload after changes.
 */
package es.velvitro.odiloapp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.cloud.VectorClock;
import com.peldevo.reader.DLReaderApplication;
import com.peldevo.reader.StorageUtil;

import es.velvitro.odiloapp.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DLReaderDataProvider extends ContentProvider {
    private static final String TAG = "DLReaderDataProvider";

    private static final String DATABASE_NAME = "dlreader.db";
    /**
     * Raising this number is what makes SQLiteOpenHelper call onUpgrade on existing installs; a
     * schema change needs a new step in onUpgrade, a matching edit to the CREATE constant used by
     * onCreate, and the bump here, or new and upgraded databases end up with different columns.
     */
    private static final int DATABASE_VERSION = 20;

    /**
     * Final books schema used only by onCreate on a fresh install; upgraded databases reach the
     * same columns through the onUpgrade chain. UNIQUE(file_name) lets many rows keep a null file
     * name (SQLite treats nulls as distinct) but makes a second insert with the same non-null name
     * fail, which insertBooks reports as an SQLException.
     */
    private static final String CREATE_BOOKS_TABLE = "CREATE TABLE books ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "dc_title TEXT NOT NULL,"
            + "dc_creator TEXT,"
            + "dc_publisher TEXT,"
            + "dc_format TEXT NOT NULL,"
            + "dc_language TEXT,"
            + "dc_description TEXT,"
            + "dc_identifier TEXT,"
            + "file_name TEXT,"
            + "thumbnail_url TEXT,"
            + "date_last_read INTEGER NOT NULL,"
            + "date_expiration INTEGER NOT NULL DEFAULT 0,"
            + "operator_url TEXT,"
            + "location_last_read TEXT,"
            + "page_number_last_read DOUBLE NOT NULL DEFAULT 0,"
            + "page_number_total DOUBLE NOT NULL DEFAULT 0,"
            + "password_required INTEGER NOT NULL,"
            + "fulfillment_status INTEGER,"
            + "distributor_id TEXT,"
            + "resource_id TEXT,"
            + "fulfillment_id TEXT,"
            + "fulfillment_id_otk TEXT,"
            + "is_returnable INTEGER NOT NULL DEFAULT 0,"
            + "has_drm INTEGER NOT NULL,"
            + "has_errors INTEGER NOT NULL,"
            + "fulfillment_error TEXT,"
            + "zoom_level FLOAT,"
            + "pan_x INTEGER,"
            + "pan_y INTEGER,"
            + "reflow_enabled INTEGER,"
            + "cloud_status INTEGER NOT NULL,"
            + "cloud_uuid TEXT,"
            + "cloud_user_id TEXT,"
            + "cloud_date_last_modified INTEGER,"
            + "cloud_url TEXT,"
            + "cloud_thumbnail_url TEXT,"
            + "cloud_media_url TEXT,"
            + "cloud_fulfillment_token_url TEXT,"
            + "cloud_reading_locations_url TEXT,"
            + "cloud_has_media INTEGER NOT NULL,"
            + "cloud_download_status INTEGER NOT NULL,"
            + "cloud_download_error TEXT,"
            + "cloud_annotations_url TEXT, UNIQUE(file_name));";

    /**
     * Maps each column name a caller may ask for in query() to the SQL expression selected; with a
     * projection map set, SQLiteQueryBuilder rejects requested columns that are not keys here, so
     * a column added to the table must also be added to this map before queries can return it.
     */
    private static  HashMap<String, String> sBooksProjectionMap;
    static{
        sBooksProjectionMap = new HashMap<String, String>();
        // Only _id is rewritten, to the DLReaderDataCommon FULL_ID constant that the
        // reading-locations join also compares book_id against; every other key selects the column
        // of the same name.
        sBooksProjectionMap.put("_id",
                DLReaderDataCommon.Books.FULL_ID);
        sBooksProjectionMap.put("dc_title", "dc_title");
        sBooksProjectionMap.put("dc_creator", "dc_creator");
        sBooksProjectionMap.put("dc_publisher", "dc_publisher");
        sBooksProjectionMap.put("dc_format", "dc_format");
        sBooksProjectionMap.put("dc_language", "dc_language");
        sBooksProjectionMap.put("dc_description", "dc_description");
        sBooksProjectionMap.put("dc_identifier", "dc_identifier");
        sBooksProjectionMap.put("file_name", "file_name");
        sBooksProjectionMap.put("thumbnail_url", "thumbnail_url");
        sBooksProjectionMap.put("date_last_read", "date_last_read");
        sBooksProjectionMap.put("date_expiration", "date_expiration");
        sBooksProjectionMap.put("operator_url", "operator_url");
        sBooksProjectionMap.put("location_last_read", "location_last_read");
        sBooksProjectionMap.put("page_number_last_read", "page_number_last_read");
        sBooksProjectionMap.put("page_number_total", "page_number_total");
        sBooksProjectionMap.put("password_required", "password_required");
        sBooksProjectionMap.put("fulfillment_status", "fulfillment_status");
        sBooksProjectionMap.put("distributor_id", "distributor_id");
        sBooksProjectionMap.put("resource_id", "resource_id");
        sBooksProjectionMap.put("fulfillment_id", "fulfillment_id");
        sBooksProjectionMap.put("fulfillment_id_otk", "fulfillment_id_otk");
        sBooksProjectionMap.put("is_returnable", "is_returnable");
        sBooksProjectionMap.put("has_drm", "has_drm");
        sBooksProjectionMap.put("has_errors", "has_errors");
        sBooksProjectionMap.put("fulfillment_error", "fulfillment_error");
        sBooksProjectionMap.put("zoom_level", "zoom_level");
        sBooksProjectionMap.put("pan_x", "pan_x");
        sBooksProjectionMap.put("pan_y", "pan_y");
        sBooksProjectionMap.put("reflow_enabled", "reflow_enabled");
        sBooksProjectionMap.put("cloud_status", "cloud_status");
        sBooksProjectionMap.put("cloud_uuid", "cloud_uuid");
        sBooksProjectionMap.put("cloud_user_id", "cloud_user_id");
        sBooksProjectionMap.put("cloud_date_last_modified", "cloud_date_last_modified");
        sBooksProjectionMap.put("cloud_url", "cloud_url");
        sBooksProjectionMap.put("cloud_thumbnail_url", "cloud_thumbnail_url");
        sBooksProjectionMap.put("cloud_media_url", "cloud_media_url");
        sBooksProjectionMap.put("cloud_fulfillment_token_url", "cloud_fulfillment_token_url");
        sBooksProjectionMap.put("cloud_reading_locations_url", "cloud_reading_locations_url");
        sBooksProjectionMap.put("cloud_has_media", "cloud_has_media");
        sBooksProjectionMap.put("cloud_download_status", "cloud_download_status");
        sBooksProjectionMap.put("cloud_download_error", "cloud_download_error");
        sBooksProjectionMap.put("cloud_annotations_url", "cloud_annotations_url");
    }

    /**
     * Final bookmarks schema, shared by plain bookmarks and highlights through bookmark_type.
     * vclock defaults to an empty string so the NOT NULL column can be added to old rows;
     * upgradeFourteenToFifteen then fills existing rows with a real value.
     */
    private static final String CREATE_BOOKMARKS_TABLE = "CREATE TABLE bookmarks ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "bookmark_type TEXT NOT NULL,"
            + "book_id INTEGER NOT NULL,"
            + "start_location TEXT NOT NULL,"
            + "end_location TEXT,"
            + "color TEXT,"
            + "content TEXT,"
            + "date_last_modified INTEGER NOT NULL,"
            + "page_number FLOAT NOT NULL,"
            + "note TEXT,"
            + "cloud_uuid TEXT,"
            + "vclock TEXT NOT NULL DEFAULT '',"
            + "cloud_date_last_modified INTEGER,"
            + "app_id TEXT,"
            + "device_id TEXT,"
            + "app_name TEXT,"
            + "device_name TEXT,"
            + "x_location FLOAT,"
            + "y_location FLOAT,"
            + "cloud_deletion_is_pending INTEGER NOT NULL DEFAULT 0,"
            + "book_uuid TEXT,"
            + "cloud_url TEXT);";

    /**
     * Emulates a foreign key with a trigger: an insert whose book_id is set but names no books row
     * is aborted, so insertBookmarks gets a failed insert and throws SQLException. The NEW.book_id
     * IS NOT NULL guard only matters for the trigger itself, since the column is also NOT NULL.
     */
    private static final String BOOKMARKS_INSERT_TRIGGER =
            "CREATE TRIGGER fki_bookmarks_book_id BEFORE INSERT ON bookmarks FOR EACH ROW"
            + " BEGIN"
            + " SELECT CASE"
            + " WHEN (NEW.book_id IS NOT NULL) AND ((SELECT _id FROM books WHERE _id = NEW.book_id) IS NULL)"
            + " THEN RAISE(ABORT, 'Insert on table bookmarks violates foreign key constraint book_id')"
            + " END;"
            + " END;";
    /**
     * Same check for updates, applied to every updated bookmark row, even when the update does not
     * touch book_id.
     */
    private static final String BOOKMARKS_UPDATE_TRIGGER =
            "CREATE TRIGGER fku_bookmarks_book_id BEFORE UPDATE ON bookmarks FOR EACH ROW"
            + " BEGIN"
            + " SELECT CASE"
            + " WHEN ((SELECT _id FROM books WHERE _id = NEW.book_id) IS NULL)"
            + " THEN RAISE(ABORT, 'Update on table bookmarks violates foreign key constraint book_id')"
            + " END;"
            + " END;";
    /**
     * Despite its constant name this trigger sits on books: deleting a book first deletes all its
     * bookmarks, so bookmarks never point at a removed book. It fires for deletes made through
     * delete() with either the books or the books/# URI.
     */
    private static final String BOOKMARKS_DELETE_TRIGGER =
            "CREATE TRIGGER fkd_bookmarks_book_id BEFORE DELETE ON books FOR EACH ROW"
            + " BEGIN"
            + " DELETE FROM bookmarks WHERE book_id = OLD._id;"
            + "END;";
    /**
     * Projection map for the bookmarks URIs; as with books, only _id is mapped to a different
     * expression and unlisted columns cannot be requested.
     */
    private static  HashMap<String, String> sBookmarksProjectionMap;
    static{
        sBookmarksProjectionMap = new HashMap<String, String>();
        sBookmarksProjectionMap.put("_id", DLReaderDataCommon.Bookmarks.FULL_ID);
        sBookmarksProjectionMap.put("bookmark_type", "bookmark_type");
        sBookmarksProjectionMap.put("book_id", "book_id");
        sBookmarksProjectionMap.put("start_location", "start_location");
        sBookmarksProjectionMap.put("end_location", "end_location");
        sBookmarksProjectionMap.put("color", "color");
        sBookmarksProjectionMap.put("content", "content");
        sBookmarksProjectionMap.put("date_last_modified", "date_last_modified");
        sBookmarksProjectionMap.put("page_number", "page_number");
        sBookmarksProjectionMap.put("note", "note");
        sBookmarksProjectionMap.put("cloud_uuid", "cloud_uuid");
        sBookmarksProjectionMap.put("vclock", "vclock");
        sBookmarksProjectionMap.put("cloud_date_last_modified", "cloud_date_last_modified");
        sBookmarksProjectionMap.put("device_id", "device_id");
        sBookmarksProjectionMap.put("device_name", "device_name");
        sBookmarksProjectionMap.put("app_id", "app_id");
        sBookmarksProjectionMap.put("app_name", "app_name");
        sBookmarksProjectionMap.put("x_location", "x_location");
        sBookmarksProjectionMap.put("y_location", "y_location");
        sBookmarksProjectionMap.put("cloud_deletion_is_pending", "cloud_deletion_is_pending");
        sBookmarksProjectionMap.put("book_uuid", "book_uuid");
        sBookmarksProjectionMap.put("cloud_url", "cloud_url");
    }

    /**
     * Vendor ID rows; method and display_name are NOT NULL, and insertVendorIDs and
     * updateVendorIDs enforce the same rule earlier with clearer errors.
     */
    private static final String CREATE_VENDOR_IDS_TABLE = "CREATE TABLE vendorIDs ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "method TEXT NOT NULL,"
            + "display_name TEXT NOT NULL,"
            + "node_ID TEXT,"
            + "type TEXT);";

    private static  HashMap<String, String> sVendorIDsProjectionMap;
    static{
        sVendorIDsProjectionMap = new HashMap<String, String>();
        sVendorIDsProjectionMap.put("_id", DLReaderDataCommon.VendorIDs.FULL_ID);
        sVendorIDsProjectionMap.put("method", "method");
        sVendorIDsProjectionMap.put("display_name", "display_name");
        sVendorIDsProjectionMap.put("node_ID", "node_ID");
        sVendorIDsProjectionMap.put("type", "type");
    }

    private static final String CREATE_READING_LOCATIONS_TABLE = "CREATE TABLE readingLocations ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "book_id INTEGER NOT NULL REFERENCES books ON DELETE CASCADE ON UPDATE CASCADE,"
            + "device_id TEXT NOT NULL,"
            + "app_id TEXT NOT NULL,"
            + "device_name TEXT NOT NULL,"
            + "app_name TEXT NOT NULL,"
            + "last_read_time INTEGER NOT NULL,"
            + "page_number DOUBLE NOT NULL,"
            + "bookmark TEXT NOT NULL);";

    /**
     * Base map for reading locations; query() never uses it alone but through
     * joinedReadingLocationsAndBooksMap, which adds the book columns of the join.
     */
    private static  HashMap<String, String> sReadingLocationsProjectionMap;
    static{
        sReadingLocationsProjectionMap = new HashMap<String, String>();
        sReadingLocationsProjectionMap.put("_id", DLReaderDataCommon.ReadingLocations.FULL_ID);
        sReadingLocationsProjectionMap.put("book_id", "book_id");
        sReadingLocationsProjectionMap.put("device_id", "device_id");
        sReadingLocationsProjectionMap.put("app_id", "app_id");
        sReadingLocationsProjectionMap.put("device_name", "device_name");
        sReadingLocationsProjectionMap.put("app_name", "app_name");
        sReadingLocationsProjectionMap.put("last_read_time", "last_read_time");
        sReadingLocationsProjectionMap.put("page_number", "page_number");
        sReadingLocationsProjectionMap.put("bookmark", "bookmark");
    }

    /**
     * Owns creation and versioned migration of dlreader.db; the provider keeps one instance and
     * asks it for a readable or writable database on each call, and the file is only opened on the
     * first such request.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * No CursorFactory is passed, so cursors are the platform's default SQLiteCursor.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet, or from onUpgrade as a fallback.
         * Books must be created before the bookmark triggers, because the delete trigger is
         * declared on books; vendorIDs and readingLocations can come in any order after that.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_BOOKS_TABLE);
            db.execSQL(CREATE_BOOKMARKS_TABLE);
            //Triggers enforce the link between bookmarks and books
            db.execSQL(BOOKMARKS_INSERT_TRIGGER);
            db.execSQL(BOOKMARKS_UPDATE_TRIGGER);
            db.execSQL(BOOKMARKS_DELETE_TRIGGER);
            db.execSQL(CREATE_VENDOR_IDS_TABLE);
            db.execSQL(CREATE_READING_LOCATIONS_TABLE);
        }

        /**
         * Runs on every open, after any create or upgrade, because foreign key enforcement in
         * SQLite is per connection and off by default.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            //enable foreign key constraints when the database is opened
            if (!db.isReadOnly()) {
                // Skipped for read-only connections; reads do not need enforcement, and only
                // writable connections perform the cascading deletes on readingLocations.
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

        /**
         * Applies each single-version step in order, bumping oldVersion after each so the next if
         * matches. Example: a database at version 17 runs the 17-to-18, 18-to-19 and 19-to-20
         * steps, ends at 20 and skips the onCreate fallback; a database already at 20 never
         * reaches this method.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);

            // Each block must stay in ascending order and must increment oldVersion, or later
            // steps are skipped and the fallback below runs onCreate on top of existing tables.
            if (oldVersion == 1) {
                upgradeOneToTwo(db);
                oldVersion++;
            }

            if (oldVersion == 2) {
                upgradeTwoToThree(db);
                oldVersion++;
            }

            if (oldVersion == 3) {
                upgradeThreeToFour(db);
                oldVersion++;
            }

            if (oldVersion == 4) {
                upgradeFourToFive(db);
                oldVersion++;
            }

            if (oldVersion == 5) {
                upgradeFiveToSix(db);
                oldVersion++;
            }

            if (oldVersion == 6) {
                upgradeSixToSeven(db);
                oldVersion++;
            }

            if (oldVersion == 7) {
                upgradeSevenToEight(db);
                oldVersion++;
            }

            if (oldVersion == 8) {
                upgradeEightToNine(db);
                oldVersion++;
            }

            if (oldVersion == 9) {
                upgradeNineToTen(db);
                oldVersion++;
            }
            if (oldVersion == 10) {
                upgradeTenToEleven(db);
                oldVersion++;
            }
            if (oldVersion == 11) {
                upgradeElevenToTwelve(db);
                oldVersion ++;
            }
            if (oldVersion == 12) {
                upgradeTwelvetoThirteen(db);
                oldVersion ++;
            }
            if (oldVersion == 13) {
                upgradeThirteenToFourteen(db);
                oldVersion ++;
            }
            if (oldVersion == 14) {
                upgradeFourteenToFifteen(db);
                oldVersion ++;
            }
            if (oldVersion == 15) {
                upgradeFifteenToSixteen(db);
                oldVersion ++;
            }
            if (oldVersion == 16) {
                upgradeSixteenToSeventeen(db);
                oldVersion ++;
            }
            if (oldVersion == 17) {
                upgradeSeventeenToEighteen(db);
                oldVersion ++;
            }
            if (oldVersion == 18) {
                upgradeEighteenToNineteen(db);
                oldVersion ++;
            }

            if (oldVersion == 19) {
                upgradeNineteenToTwenty(db);
                oldVersion ++;
            }

            // Only reached when the chain did not end at DATABASE_VERSION, such as for a start
            // value that no step matches; onCreate then issues its CREATE statements against this
            // database.
            if (oldVersion != DATABASE_VERSION) {
                onCreate(db);
            }
        }

        /**
         * Plain column addition; existing rows get null operator_url, which the books schema
         * allows.
         */
        private void upgradeEighteenToNineteen(SQLiteDatabase db) {
            //Add the operator URL column to the books table
            db.execSQL("ALTER TABLE books ADD COLUMN operator_url TEXT");
        }

        /**
         * Existing rows get a null fulfillment_id_otk.
         */
        private void upgradeNineteenToTwenty(SQLiteDatabase db) {
            //Add the fulfillment id OTK column to the books table
            db.execSQL("ALTER TABLE books ADD COLUMN fulfillment_id_otk TEXT");
        }

        /**
         * Resets cloud_date_last_modified on every book to the same fixed value used by the other
         * reset steps, with no schema change.
         */
        private void upgradeTwelvetoThirteen(SQLiteDatabase db){
            db.execSQL("UPDATE books SET cloud_date_last_modified = 2440588");
        }

        /**
         * Adds the nullable fulfillment token URL, then applies the same reset of
         * cloud_date_last_modified to all books.
         */
        private void upgradeElevenToTwelve(SQLiteDatabase db){
            //Add the fulfillment token URL to the books table
            db.execSQL("ALTER TABLE books ADD COLUMN cloud_fulfillment_token_url TEXT");

            db.execSQL("UPDATE books SET cloud_date_last_modified = 2440588");
        }


        /**
         * The has_drm update runs for every existing row, whatever value it held before, so after
         * this step all pre-existing books are flagged as DRM-protected.
         */
        private void upgradeTenToEleven(SQLiteDatabase db) {
            //Add the fulfillment id column, mark all books as DRM protected and reset the cloud date_last_modified value
            db.execSQL("ALTER TABLE books ADD COLUMN fulfillment_id TEXT");
            db.execSQL("UPDATE books SET has_drm = 1");
            db.execSQL("UPDATE books SET cloud_date_last_modified = 2440588");
        }

        /**
         * Uses the current CREATE_READING_LOCATIONS_TABLE constant, so editing that constant also
         * changes what this step creates for databases upgrading from version 9.
         */
        private void upgradeNineToTen(SQLiteDatabase db) {
            db.execSQL(CREATE_READING_LOCATIONS_TABLE);
        }

        /**
         * The URL column is added before the reset so later sync code finds both in every row.
         */
        private void upgradeEightToNine(SQLiteDatabase db) {
            //Add the cloud reading locations url to the books table
            db.execSQL("ALTER TABLE books ADD COLUMN cloud_reading_locations_url TEXT");

            //Add the cloud date_last_modified value to all books
            db.execSQL("UPDATE books SET cloud_date_last_modified = 2440588");
        }

        /**
         * Rebuilds books to add the cloud columns: rename the old table to books_temp, create the
         * new table, copy rows, then drop the temp table. The new table gains NOT NULL cloud
         * columns, so the old table first gets them with DEFAULT 0 so the copy has values to
         * select.
         */
        private void upgradeSevenToEight(SQLiteDatabase db) {
            //Add the cloud columns to the old books table, then copy it into the new books table
            String temp1 = "books_temp";
            String temp2 = "books";
            String from = "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled, cloud_status, cloud_has_media, cloud_download_status" ;
            String to = "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled, cloud_status, cloud_has_media, cloud_download_status";

            // Renaming first frees the name books for the CREATE below while keeping the old rows
            // readable under books_temp.
            db.execSQL("ALTER TABLE " + temp2 + " RENAME TO " + temp1 + ";");        

            // Three NOT NULL columns need a default here, since SQLite refuses to add a NOT NULL
            // column without one to a table that may hold rows; every old row therefore copies
            // across with cloud_status, cloud_has_media and cloud_download_status equal to 0.
            db.execSQL("ALTER TABLE " + temp1 + " ADD COLUMN cloud_status INTEGER NOT NULL DEFAULT 0"); 
            db.execSQL("ALTER TABLE " + temp1 + " ADD COLUMN cloud_has_media INTEGER NOT NULL DEFAULT 0"); 
            db.execSQL("ALTER TABLE " + temp1 + " ADD COLUMN cloud_download_status INTEGER NOT NULL DEFAULT 0");

            // Intermediate version-8 layout, not the final schema: columns like distributor_id,
            // resource_id and the cloud URLs are created but not copied, so they start as null,
            // and file_name loses the NOT NULL it had in version 7.
            db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "dc_title TEXT NOT NULL,"
                    + "dc_creator TEXT,"
                    + "dc_publisher TEXT,"
                    + "dc_format TEXT NOT NULL,"
                    + "dc_language TEXT,"
                    + "dc_description TEXT,"
                    + "dc_identifier TEXT,"
                    + "file_name TEXT,"
                    + "thumbnail_url TEXT,"
                    + "date_last_read INTEGER NOT NULL,"
                    + "location_last_read TEXT,"
                    + "password_required INTEGER NOT NULL,"
                    + "fulfillment_status INTEGER,"
                    + "distributor_id TEXT,"
                    + "resource_id TEXT,"
                    + "has_drm INTEGER NOT NULL,"
                    + "has_errors INTEGER NOT NULL,"
                    + "fulfillment_error TEXT,"
                    + "zoom_level FLOAT,"
                    + "pan_x INTEGER,"
                    + "pan_y INTEGER,"
                    + "reflow_enabled INTEGER,"
                    + "cloud_status INTEGER NOT NULL,"
                    + "cloud_uuid TEXT,"
                    + "cloud_user_id TEXT,"
                    + "cloud_date_last_modified INTEGER,"
                    + "cloud_url TEXT,"
                    + "cloud_thumbnail_url TEXT,"
                    + "cloud_media_url TEXT,"
                    + "cloud_has_media INTEGER NOT NULL,"
                    + "cloud_download_status INTEGER NOT NULL,"
                    + "cloud_download_error TEXT, UNIQUE(file_name));");
            // from and to list the same columns in the same order, so each selected value lands in
            // the column of the same name; a column added to one list must be added at the same
            // position in the other.
            String temp = String.format("INSERT INTO %s (%s) SELECT %s FROM %s;", temp2, to, from, temp1);
            db.execSQL(temp);   

            // Dropping the temporary table last leaves only the rebuilt books table under its
            // usual name.
            db.execSQL("DROP TABLE " + temp1 + ";");
        }

        /**
         * Moves from the needs_fulfillment flag to fulfillment_status and creates the vendorIDs
         * table; the rebuild below drops needs_fulfillment, since the copy selects only the listed
         * columns.
         */
        private void upgradeSixToSeven(SQLiteDatabase db) {
            db.execSQL(CREATE_VENDOR_IDS_TABLE);

            // Added with DEFAULT 0 so the NOT NULL column can be created on existing rows; the
            // next statement then overwrites it.
            db.execSQL("ALTER TABLE books ADD COLUMN fulfillment_status INTEGER NOT NULL DEFAULT 0"); 
            // Copies each row's old flag value into the new column before the rebuild discards
            // needs_fulfillment; for example a row with needs_fulfillment 1 ends with
            // fulfillment_status 1.
            db.execSQL("UPDATE books SET fulfillment_status = needs_fulfillment"); 

            String temp1 = "books_temp";
            String temp2 = "books";
            String from = "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled" ;
            String to = "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, fulfillment_status, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled";            

            // Same rename, create, copy and drop sequence as the later rebuilds; the new table
            // keeps file_name NOT NULL and UNIQUE.
            db.execSQL("ALTER TABLE " + temp2 + " RENAME TO " + temp1 + ";");        
            db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "dc_title TEXT NOT NULL,"
                    + "dc_creator TEXT,"
                    + "dc_publisher TEXT,"
                    + "dc_format TEXT NOT NULL,"
                    + "dc_language TEXT,"
                    + "dc_description TEXT,"
                    + "dc_identifier TEXT,"
                    + "file_name TEXT NOT NULL,"
                    + "thumbnail_url TEXT,"
                    + "date_last_read INTEGER NOT NULL,"
                    + "location_last_read TEXT,"
                    + "password_required INTEGER NOT NULL,"
                    + "fulfillment_status INTEGER NOT NULL,"
                    + "has_drm INTEGER NOT NULL,"
                    + "has_errors INTEGER NOT NULL,"
                    + "fulfillment_error TEXT,"
                    + "zoom_level FLOAT,"
                    + "pan_x INTEGER,"
                    + "pan_y INTEGER,"
                    + "reflow_enabled INTEGER, UNIQUE(file_name));");
            // Copies every column except needs_fulfillment, which is how it disappears from the
            // table.
            String temp = String.format("INSERT INTO %s (%s) SELECT %s FROM %s;", temp2, to, from, temp1);
            db.execSQL(temp);   
            db.execSQL("DROP TABLE " + temp1 + ";");
        }

        /**
         * Replaces the stored file_url with a bare file_name: a new column is filled row by row
         * from the URL, then the table is rebuilt without file_url.
         */
        private void upgradeFiveToSix(SQLiteDatabase db) {
            // The empty-string default lets SQLite add a NOT NULL column to a table with rows;
            // each row is overwritten in the loop below.
            db.execSQL("ALTER TABLE books ADD COLUMN file_name TEXT NOT NULL DEFAULT ''"); 

            //Parse and insert file name into database.
            String[] columns = {"_id", "file_url"};
            // Reads only _id and file_url; if the table is empty, moveToFirst returns false and
            // the loop is skipped, leaving nothing to update.
            Cursor cursor = db.query("books", columns, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String fileUrl = cursor.getString(cursor.getColumnIndex("file_url"));
                    int bookId = cursor.getInt(cursor.getColumnIndex("_id"));                

                    // File names come from DLReaderApplication.getBookFilenameFromPath, so the
                    // rebuilt table's UNIQUE(file_name) applies to its output: if two rows yield
                    // the same name, the INSERT INTO below fails.
                    String filename = DLReaderApplication.getBookFilenameFromPath(fileUrl);

                    ContentValues values = new ContentValues();
                    values.put("file_name", filename);

                    String clause = String.format("(%s=?)", "_id");
                    String[] args = {String.valueOf(bookId)};
                    // Updates one row per iteration by _id with a bound argument, writing while
                    // the cursor over the same table is still open.
                    db.update("books", values, clause, args);
                } while (cursor.moveToNext());
            }
            cursor.close();  

            //Rebuild the books table without the file_url column.
            String temp1 = "books_temp";
            String temp2 = "books";
            String from = "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, needs_fulfillment, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled" ;
            String to = "_id, dc_title, dc_creator, dc_publisher, dc_format, dc_language, dc_description, dc_identifier, file_name, thumbnail_url, date_last_read, location_last_read, password_required, needs_fulfillment, has_drm, has_errors, fulfillment_error, zoom_level, pan_x, pan_y, reflow_enabled";


            // Rebuild that drops file_url: the old table is renamed, the new one created without
            // that column, and only the listed columns copied across.
            db.execSQL("ALTER TABLE " + temp2 + " RENAME TO " + temp1 + ";");        

            db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "dc_title TEXT NOT NULL,"
                    + "dc_creator TEXT,"
                    + "dc_publisher TEXT,"
                    + "dc_format TEXT NOT NULL,"
                    + "dc_language TEXT,"
                    + "dc_description TEXT,"
                    + "dc_identifier TEXT,"
                    + "file_name TEXT NOT NULL,"
                    + "thumbnail_url TEXT,"
                    + "date_last_read INTEGER NOT NULL,"
                    + "location_last_read TEXT,"
                    + "password_required INTEGER NOT NULL,"
                    + "needs_fulfillment INTEGER NOT NULL,"
                    + "has_drm INTEGER NOT NULL,"
                    + "has_errors INTEGER NOT NULL,"
                    + "fulfillment_error TEXT,"
                    + "zoom_level FLOAT,"
                    + "pan_x INTEGER,"
                    + "pan_y INTEGER,"
                    + "reflow_enabled INTEGER, UNIQUE(file_name));");
            // from and to name the same columns, so values move across unchanged; file_url is left
            // out and disappears with the temp table.
            String temp = String.format("INSERT INTO %s (%s) SELECT %s FROM %s;", temp2, to, from, temp1);
            db.execSQL(temp);   

            db.execSQL("DROP TABLE " + temp1 + ";");
        }

        /**
         * Ensures bookmarks has a note column, then moves the text of plain bookmarks out of
         * content and into note.
         */
        private void upgradeFourToFive(SQLiteDatabase db) {
            // The query is used for its column metadata; the cursor's column names are known even
            // if the table has no rows.
            String sql = String.format("SELECT * FROM %s LIMIT 0,1", "bookmarks");
            // getColumnIndex below returns -1 when the column is absent, which is the only case
            // where the ALTER runs, so the step also works on databases that already have note.
            Cursor cursor = db.rawQuery(sql, null);

            //Add the note column if not present
            if (cursor.getColumnIndex("note") == -1)  {
                db.execSQL("ALTER TABLE bookmarks ADD COLUMN note TEXT;"); 
            }
            cursor.close();

            //Move the content of plain bookmarks to the note field
            String temp = String.format("UPDATE %s SET %s=%s, %s=NULL WHERE %s='%s'", "bookmarks", "note", "content", "content", "bookmark_type", "bookmark");
            // Builds UPDATE bookmarks SET note=content, content=NULL WHERE
            // bookmark_type='bookmark'; both assignments read the old row values, so note receives
            // the text before content is cleared. Highlights keep their content.
            db.execSQL(temp);   
        }

        /**
         * Creates the original nine-column bookmarks table plus its three triggers; later steps
         * add the note and cloud columns rather than recreating the table.
         */
        private void upgradeThreeToFour(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE bookmarks ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "bookmark_type TEXT NOT NULL,"
                    + "book_id INTEGER NOT NULL,"
                    + "start_location TEXT NOT NULL,"
                    + "end_location TEXT,"
                    + "color TEXT,"
                    + "content TEXT,"
                    + "date_last_modified INTEGER NOT NULL,"
                    + "page_number FLOAT NOT NULL);");
            // The triggers are created after both tables exist, since the delete trigger is
            // declared on books and the others on bookmarks.
            db.execSQL(BOOKMARKS_INSERT_TRIGGER);
            db.execSQL(BOOKMARKS_UPDATE_TRIGGER);
            db.execSQL(BOOKMARKS_DELETE_TRIGGER);
        }

        /**
         * Existing rows get reflow_enabled 0 from the default.
         */
        private void upgradeTwoToThree(SQLiteDatabase db) {
            // this version added a reflow column
            db.execSQL("ALTER TABLE books ADD COLUMN reflow_enabled INTEGER DEFAULT 0;");
        }

        /**
         * Defaults give existing books zoom 1.0 and a pan offset of 0,0.
         */
        private void upgradeOneToTwo(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE books ADD COLUMN zoom_level FLOAT DEFAULT 1.0;");
            db.execSQL("ALTER TABLE books ADD COLUMN pan_x INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE books ADD COLUMN pan_y INTEGER DEFAULT 0;");
        }

        /**
         * The NOT NULL column needs its default of 0 so existing books can receive it.
         */
        private void upgradeThirteenToFourteen(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE books ADD COLUMN page_number_last_read DOUBLE NOT NULL DEFAULT 0");
        }

        /**
         * Adds the bookmark cloud and sync columns, seeds vclock for existing rows, then adds the
         * books annotations URL and resets books' cloud_date_last_modified.
         */
        private void upgradeFourteenToFifteen(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN cloud_uuid TEXT;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN vclock TEXT NOT NULL DEFAULT '';");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN cloud_date_last_modified INTEGER;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN app_id TEXT;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN device_id TEXT;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN app_name TEXT;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN device_name TEXT;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN x_location FLOAT;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN y_location FLOAT;");

            //Add the json-formatted vclock information for existing bookmarks
            ContentValues values = new ContentValues();
            // Every existing bookmark gets the JSON text of one newly constructed VectorClock;
            // this must run after the vclock column is added above, or the update has no column to
            // write.
            values.put("vclock", new VectorClock().toJSON().toString());
            // Null where and args update every row of bookmarks.
            db.update("bookmarks", values, null, null);

            //Add the cloud annotations url to the books table
            db.execSQL("ALTER TABLE books ADD COLUMN cloud_annotations_url TEXT");

            //Add the cloud date_last_modified value to all books
            db.execSQL("UPDATE books SET cloud_date_last_modified = 2440588");
        }

        /**
         * cloud_deletion_is_pending starts at 0 for existing bookmarks through the default; the
         * reset gives all bookmarks the same fixed cloud_date_last_modified the book steps use.
         */
        private void upgradeFifteenToSixteen(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN cloud_deletion_is_pending INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN book_uuid TEXT");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN cloud_url TEXT");
            db.execSQL("UPDATE bookmarks SET cloud_date_last_modified = 2440588");
        }

        /**
         * Existing books start as not returnable through DEFAULT 0.
         */
        private void upgradeSixteenToSeventeen(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE books ADD COLUMN is_returnable INTEGER NOT NULL DEFAULT 0");
        }

        /**
         * Both NOT NULL columns default to 0 for existing books.
         */
        private void upgradeSeventeenToEighteen(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE books ADD COLUMN page_number_total DOUBLE NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE books ADD COLUMN date_expiration INTEGER NOT NULL DEFAULT 0");
        }
    }

    /**
     * Created in onCreate; every query, insert, update and delete gets its database from it.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * The platform calls this before any other provider method, so the matcher and helper set here
     * are in place when query, insert, update, delete and getType run. Returning true reports a
     * successful start; the database itself is not opened here.
     */
    @Override
    public boolean onCreate() {
        // The authority comes from a string resource rather than a constant, so it must match the
        // authority the provider is registered under and the URIs returned by DLReaderDataCommon
        // getContentURI.
        String packageName = getContext().getString(R.string.content_provider_authority);
        uriMatcher = new UriMatcher(
                UriMatcher.NO_MATCH);
        // Each table has a collection pattern and an id pattern; the # wildcard only matches a
        // numeric segment, so for an id match uri.getPathSegments().get(1) is a string of digits.
        uriMatcher.addURI(packageName, "books", BOOKS);
        uriMatcher.addURI(packageName, "books/#", BOOK_ID);
        uriMatcher.addURI(packageName, "bookmarks", BOOKMARKS);
        uriMatcher.addURI(packageName, "bookmarks/#", BOOKMARK_ID);
        uriMatcher.addURI(packageName, "vendorIDs", VENDORIDS);
        uriMatcher.addURI(packageName, "vendorIDs/#", VENDORIDS_ID);
        uriMatcher.addURI(packageName, "readingLocations", READINGLOCATIONS);
        uriMatcher.addURI(packageName, "readingLocations/#", READINGLOCATION_ID);

        // Constructing the helper does not open or upgrade the database; that happens on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }



    /**
     * Picks table, projection map, an optional id filter and a default order from the URI, then
     * lets SQLiteQueryBuilder combine them with the caller's selection. Example: books/12 with
     * selection dc_format=? becomes a WHERE clause built from _id=12 and the caller's condition,
     * ordered by date_last_read DESC unless sortOrder is given.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // A fresh builder per call, because tables, projection map and appended where differ for
        // each URI.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;

        // Determine which query the uriMatcher found
        // .... or throw an exception if it wasn't a query that was passed
        // in
        switch (uriMatcher.match(uri)) {
            // The id segment is appended to the builder's own where part, which the builder
            // combines with the caller's selection, so both must hold for a row to be returned.
            case BOOK_ID:
                qb.setTables("books");
                qb.setProjectionMap(sBooksProjectionMap);

                // Only returns one record by ID
                qb.appendWhere("_id="
                        + uri.getPathSegments().get(1));
                // Most recently read books first by default.
                orderBy = "date_last_read DESC";
                break;
            case BOOKS:
                qb.setTables("books");
                qb.setProjectionMap(sBooksProjectionMap);
                orderBy = "date_last_read DESC";
                break;
            case VENDORIDS_ID:
                qb.setTables("vendorIDs");
                qb.setProjectionMap(sVendorIDsProjectionMap);

                qb.appendWhere("_id="
                        + uri.getPathSegments().get(1));
                orderBy = "display_name COLLATE NOCASE ASC";
                break;
            case VENDORIDS:
                qb.setTables("vendorIDs");
                qb.setProjectionMap(sVendorIDsProjectionMap);
                orderBy = "display_name COLLATE NOCASE ASC";
                break;
            case BOOKMARK_ID:
                qb.setTables("bookmarks");
                qb.setProjectionMap(sBookmarksProjectionMap);

                qb.appendWhere("_id="
                        + uri.getPathSegments().get(1));
                orderBy = "book_id ASC, page_number ASC";
                break;
            case BOOKMARKS:
                qb.setTables("bookmarks");
                qb.setProjectionMap(sBookmarksProjectionMap);
                orderBy = "book_id ASC, page_number ASC";
                break;
            case READINGLOCATION_ID:
                // Reading locations are always returned joined to their book, so each row carries
                // book columns too; rows whose book_id has no books row are left out by the inner
                // join.
                qb.setTables("readingLocations INNER JOIN books ON book_id = " + DLReaderDataCommon.Books.FULL_ID);
                // The joined map is rebuilt on each call from the two static maps.
                qb.setProjectionMap(joinedReadingLocationsAndBooksMap());

                // The id filter uses the reading locations FULL_ID constant rather than a bare
                // _id, since both joined tables have an _id column.
                qb.appendWhere(DLReaderDataCommon.ReadingLocations.FULL_ID + "="
                        + uri.getPathSegments().get(1));
                orderBy = "last_read_time DESC";
                break;
            case READINGLOCATIONS:
                qb.setTables("readingLocations INNER JOIN books ON book_id = " + DLReaderDataCommon.Books.FULL_ID);
                qb.setProjectionMap(joinedReadingLocationsAndBooksMap());

                orderBy = "last_read_time DESC";
                break;
            // Unmatched URIs, including unknown tables or non-numeric ids, are rejected rather
            // than queried.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A null or empty sortOrder keeps the per-table default chosen above; any other value
        // replaces it completely.
        if (!TextUtils.isEmpty(sortOrder)) {
            // use the sort order provided
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // get the cursor
        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, orderBy);

        // tell the cursor what uri to watch, so it knows when its source data
        // changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The notification URI set above ties this cursor to later notifyChange calls on the same
        // or a descendant URI, so a books cursor also hears changes announced on books/12.
        return c;
    }

    /**
     * Match codes returned by uriMatcher; each collection code is followed by its id code, and
     * only the distinctness of the values matters.
     */
    private static final int BOOKS = 1;

    private static final int BOOK_ID = 2;
    private static final int BOOKMARKS = 3;
    private static final int BOOKMARK_ID = 4;
    private static final int VENDORIDS = 5;
    private static final int VENDORIDS_ID = 6;
    private static final int READINGLOCATIONS = 7;
    private static final int READINGLOCATION_ID = 8;

    /**
     * Filled in onCreate; the authority comes from resources, so it cannot be built in a static
     * initializer.
     */
    private UriMatcher uriMatcher;

    /**
     * Collection URIs map to a vnd.android.cursor.dir type and id URIs to the matching
     * vnd.android.cursor.item type; unknown URIs throw instead of returning null.
     */
    @Override
    public String getType(Uri uri) {

        String ret_type;
        switch (uriMatcher.match(uri)) {
            case BOOKS:
                ret_type = "vnd.android.cursor.dir/vnd.peldevo.book";
                break;
            case BOOK_ID:
                ret_type = "vnd.android.cursor.item/vnd.peldevo.book";
                break;
            case BOOKMARKS:
                ret_type = "vnd.android.cursor.dir/vnd.peldevo.bookmark";
                break;
            case BOOKMARK_ID:
                ret_type = "vnd.android.cursor.item/vnd.peldevo.bookmark";
                break;
            case VENDORIDS:
                ret_type = "vnd.android.cursor.dir/vnd.peldevo.vendorID";
                break;
            case VENDORIDS_ID:
                ret_type = "vnd.android.cursor.item/vnd.peldevo.vendorID";
                break;
            case READINGLOCATIONS:
                ret_type = "vnd.android.cursor.dir/vnd.peldevo.readingLocation";
                break;
            case READINGLOCATION_ID:
                ret_type = "vnd.android.cursor.item/vnd.peldevo.readingLocation";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ret_type;
    }

    /**
     * Only collection URIs accept inserts; an id URI such as books/5 falls to the default case and
     * throws.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Create a map for the new values to be inserted
        if (initialValues == null) {
            throw new IllegalArgumentException("Null initial values");
        }
        // Works on a copy, so defaults filled in by the insert helpers do not change the caller's
        // ContentValues.
        ContentValues values = new ContentValues(initialValues);

        Uri ret_uri;

        // Make sure that required values are present
        switch (uriMatcher.match(uri)) {
            // Each helper validates, inserts, notifies and returns the URI of the new row, or
            // throws.
            case BOOKS:
                ret_uri = insertBooks(uri, values);
                break;
            case BOOKMARKS:
                ret_uri = insertBookmarks(uri, values);
                break;
            case VENDORIDS:
                ret_uri = insertVendorIDs(uri, values);
                break;
            case READINGLOCATIONS:
                ret_uri = insertReadingLocations(uri, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return ret_uri;
    }

    /**
     * Validates a new book according to its cloud status and format, fills local and cloud
     * defaults, inserts, then notifies with the new row's URI. cloud_status is the only key always
     * required; the on-device and in-cloud checks each run when their own test passes, so a book
     * counting as both must satisfy both.
     */
    private Uri insertBooks(Uri uri, ContentValues values) {
        //Check cloud values
        if (!values.containsKey("cloud_status")) {
            throw new IllegalArgumentException("Cloud status value is missing!");
        }
        // The status is read once and drives which checks run below.
        int cloudStatus = values.getAsInteger("cloud_status");

        //Check local values
        if (!values.containsKey("password_required")) {
            values.put("password_required", 0);
        }

        if (!values.containsKey("has_errors")) {
            values.put("has_errors", 0);
        }

        //Check cloud values
        if (!values.containsKey("cloud_has_media")) {
            values.put("cloud_has_media", 0);
        }

        if (!values.containsKey("cloud_download_status")) {
            values.put("cloud_download_status", 0);
        }


        // date_last_read is NOT NULL in the schema, so a missing value becomes the insert time in
        // milliseconds.
        Long now = Long.valueOf(System.currentTimeMillis());
        if (!values.containsKey("date_last_read")) {
            values.put("date_last_read", now);
        }

        // Audio books skip every on-device and in-cloud check, so their insert only depends on the
        // defaults above and the table's own constraints, including the NOT NULL dc_title and
        // dc_format.
        if (!"audio".equals(values.getAsString("dc_format"))) { //disable checks for audiobooks
            //Check local stored vs cloud pairs
            if(DLReaderDataCommon.CloudStatus.isOnDevice(cloudStatus)) {
                //If the book is stored on device, then the file_name is a required value.
                if (!values.containsKey("file_name")) {
                    throw new IllegalArgumentException("Null value for book file name!");
                }
                // The name is resolved to a path in app storage by StorageUtil, and validateFile
                // throws if nothing is there or it is not a regular file, so the file must be in
                // place before the row is inserted.
                String filename = values.getAsString("file_name");

                StorageUtil util = new StorageUtil(getContext());
                String filepath = util.getBookPathFromFilename(filename);
                File theFile = new File(filepath);
                validateFile(theFile);

                // A missing format is taken from the extension, compared in lower case: notes.PDF
                // gives application/pdf, story.epub gives application/epub+zip, loan.acsm gives
                // the .acsm MIME type; any other extension throws. A given format is instead
                // checked against the name by validateFileFormat.
                if (!values.containsKey("dc_format")) {
                    if (filename.toLowerCase().endsWith(".epub")) {
                        values.put("dc_format", "application/epub+zip");
                    } else
                    if (filename.toLowerCase().endsWith(".pdf")) {
                        values.put("dc_format", "application/pdf");
                    } else
                    if (filename.toLowerCase().endsWith(".acsm")) {
                        values.put("dc_format", "application/vnd.adobe.adept+xml");
                    } else {
                        //Check for other file types.
                        throw new IllegalArgumentException("Book format is not supported!");
                    }
                } else {
                    String format = values.getAsString("dc_format");
                    validateFileFormat(format, filename);
                }

                //If we don't have a title let it be the filename
                if (!values.containsKey("dc_title")) {
                    values.put("dc_title", filename);
                }

                //We will assume the book has drm by default.
                if (!values.containsKey("has_drm")) {
                    values.put("has_drm", 1);
                }

                //If it's an ACSM book, it needs fulfillment.
                if (!values.containsKey("fulfillment_status")) {
                    // Only .acsm files start with fulfillment_status 1; other on-device books
                    // start at 0 unless the caller set a value.
                    if (filename.toLowerCase().endsWith(".acsm")) {
                        values.put("fulfillment_status", 1);
                    } else {
                        values.put("fulfillment_status", 0);
                    }
                }
            }

            // Cloud books must arrive with uuid, user id, last-modified date and format; the title
            // falls back to the uuid when absent, for example a book with uuid abc and no title is
            // stored titled abc.
            if(DLReaderDataCommon.CloudStatus.isInCloud(cloudStatus)) {
                if (!values.containsKey("cloud_uuid")) {
                    throw new IllegalArgumentException("Cloud UUID value is missing!");
                }
                String cloudUUID = values.getAsString("cloud_uuid");

                if (!values.containsKey("cloud_user_id")) {
                    throw new IllegalArgumentException("Cloud User ID value is missing!");
                }

                if (!values.containsKey("cloud_date_last_modified")) {
                    throw new IllegalArgumentException("Cloud date last modified value is missing!");
                }

                if (!values.containsKey("dc_format")) {
                    throw new IllegalArgumentException("Dublin Core format value is missing!");
                }

                //If we don't have a title let it be the cloud UUID
                if (!values.containsKey("dc_title")) {
                    values.put("dc_title", cloudUUID);
                }

                //We will assume the book has drm by default.
                if (!values.containsKey("has_drm")) {
                    values.put("has_drm", 1);
                }
            }
        }

        Log.v("Llego aqui","si");
        // getWritableDatabase opens or creates the file and runs onCreate, onUpgrade and onOpen as
        // needed on first use.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails, such as a
        // duplicate file_name or a null NOT NULL column, which the else branch turns into an
        // SQLException.
        long rowId = db.insert("books", null, values);
        // Row ids from AUTOINCREMENT start at 1, so any positive value means the row was stored.
        if (rowId > 0) {

            Log.v("rowId > 0: ", String.valueOf(rowId));
            Uri ret_uri = ContentUris.withAppendedId(DLReaderDataCommon.Books.getContentURI(getContext()), rowId);
            Log.v("URI: ", ret_uri.toString());
            getContext().getContentResolver()
                    .notifyChange(ret_uri, null);

            return ret_uri;
        } else {
            Log.v("DATABASE",values.toString());
            // The logged values show which fields were sent when the insert was refused.
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    /**
     * date_last_modified gets the current time before validation, so it only fails validation when
     * the caller sent it with an empty or null value. Book existence is not looked up here; the
     * insert trigger aborts rows whose book_id is unknown, which ends in the SQLException below.
     */
    private Uri insertBookmarks(Uri uri, ContentValues values) {
        Long now = Long.valueOf(System.currentTimeMillis());
        if (!values.containsKey("date_last_modified")) {
            values.put("date_last_modified", now);
        }

        // Throws for a type other than bookmark or highlight, or when a required field is empty.
        validateBookmarkType(values);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Returns -1 when the trigger aborts or a NOT NULL column is missing.
        long rowId = db.insert("bookmarks", null,
                values);
        if (rowId > 0) {
            Uri ret_uri = ContentUris.withAppendedId(
                    DLReaderDataCommon.Bookmarks.getContentURI(getContext()), rowId);
            getContext().getContentResolver()
                    .notifyChange(ret_uri, null);

            return ret_uri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Checks that both required keys are present; a key present with a null value passes this
     * check but the NOT NULL columns then make insert return -1, which becomes an SQLException.
     */
    private Uri insertVendorIDs(Uri uri, ContentValues values) {
        //Validate VendorID values
        if (!values.containsKey("display_name")) {
            throw new IllegalArgumentException("Vendor ID does not have a display name!");
        }
        if (!values.containsKey("method")) {
            throw new IllegalArgumentException("Vendor ID does not have a method!");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        long rowId = db.insert("vendorIDs", null,
                values);
        if (rowId > 0) {
            Uri ret_uri = ContentUris.withAppendedId(
                    DLReaderDataCommon.VendorIDs.getContentURI(getContext()), rowId);
            getContext().getContentResolver()
                    .notifyChange(ret_uri, null);

            return ret_uri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Requires every NOT NULL column of readingLocations by key, then inserts with insertOrThrow,
     * so constraint failures, including an unknown book_id while foreign keys are on, surface as
     * SQLException from SQLite itself.
     */
    private Uri insertReadingLocations(Uri uri, ContentValues values) {
        if (!values.containsKey("book_id")) {
            throw new IllegalArgumentException("Reading location does not have a book ID!");
        }

        if (!values.containsKey("device_id")) {
            throw new IllegalArgumentException("Reading location does not have a device ID!");
        }

        if (!values.containsKey("app_id")) {
            throw new IllegalArgumentException("Reading location does not have an app ID!");
        }

        if (!values.containsKey("device_name")) {
            throw new IllegalArgumentException("Reading location does not have a device name!");
        }

        if (!values.containsKey("app_name")) {
            throw new IllegalArgumentException("Reading location does not have an app name!");
        }

        if (!values.containsKey("last_read_time")) {
            throw new IllegalArgumentException("Reading location does not have a last read time!");
        }

        if (!values.containsKey("page_number")) {
            throw new IllegalArgumentException("Reading location does not have a page number!");
        }

        if (!values.containsKey("bookmark")) {
            throw new IllegalArgumentException("Reading location does not have a bookmark!");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // insertOrThrow throws instead of returning -1, so the trailing SQLException is only
        // reached for a non-positive row id returned without an exception.
        long rowId = db.insertOrThrow("readingLocations", null,
                values);
        if (rowId > 0) {
            Uri ret_uri = ContentUris.withAppendedId(DLReaderDataCommon.ReadingLocations.getContentURI(getContext()), rowId);
            getContext().getContentResolver().notifyChange(ret_uri, null);

            return ret_uri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Deletes rows from the matched table and returns how many went. Id URIs prepend _id=<id> to
     * the caller's where, for example bookmarks/7 with where color=? becomes _id=7 AND (color=?),
     * with whereArgs still bound to the caller's placeholders.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String id;
        String where_string;
        String table;
        // A null where on a collection URI deletes every row of that table. Book deletions also
        // remove the books' bookmarks through the delete trigger and, with foreign keys on, their
        // reading locations through the cascade.
        switch (uriMatcher.match(uri)) {
            case BOOKS:
                table = "books";
                count = db.delete(table, where, whereArgs);
                break;
            case BOOK_ID:
                // The segment is digits because the # pattern matched, so it can be placed
                // straight into the clause.
                id = uri.getPathSegments().get(1);
                where_string = "_id=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                table = "books";
                count = db.delete(table, where_string, whereArgs);
                break;
            case BOOKMARKS:
                table = "bookmarks";
                count = db.delete(table, where, whereArgs);
                break;
            case BOOKMARK_ID:
                id = uri.getPathSegments().get(1);
                where_string = "_id=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                table = "bookmarks";
                count = db.delete(table, where_string, whereArgs);
                break;
            case VENDORIDS:
                table = "vendorIDs";
                count = db.delete(table, where, whereArgs);
                break;
            case VENDORIDS_ID:
                String vendorID_id = uri.getPathSegments().get(1);
                where_string = "_id=" + vendorID_id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                table = "vendorIDs";
                count = db.delete(table, where_string, whereArgs);
                break;
            case READINGLOCATIONS:
                table = "readingLocations";
                count = db.delete(table, where, whereArgs);
                break;
            case READINGLOCATION_ID:
                String reading_location_id = uri.getPathSegments().get(1);
                where_string = "_id=" + reading_location_id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                table = "readingLocations";
                count = db.delete(table, where_string, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies with the URI as given, even when count is 0; cursors registered on a parent or
        // descendant URI are told as well.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Dispatches both the collection and the id form of each table to one helper, which builds the
     * id clause itself and returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) throws IllegalArgumentException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case BOOKS:
            case BOOK_ID:
                count = updateBooks(uri, values, where, whereArgs, db, uriType);
                break;
            case BOOKMARKS:
            case BOOKMARK_ID:
                count = updateBookmarks(uri, values, where, whereArgs, db, uriType);
                break;
            case VENDORIDS:
            case VENDORIDS_ID:
                count = updateVendorIDs(uri, values, where, whereArgs, db, uriType);
                break;
            case READINGLOCATIONS:
            case READINGLOCATION_ID:
                count = updateReadingLocations(uri, values, where, whereArgs, db, uriType);
                break;
            default:
                throw new IllegalArgumentException("Unexpected URI: " + uri);
        }
        // As in delete, observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    //Only the file, the format and their consistency are checked for books stored on the device
    private int updateBooks(Uri uri, ContentValues values, String where, String[] whereArgs, SQLiteDatabase db, int uriType) throws IllegalArgumentException {
        // Checks the new file and format for every book the update will touch, using the incoming
        // value where one is given and the stored one otherwise, then runs a single update.
        // Validation runs for all matched rows first, so one failing row throws and no row is
        // updated.
        int count = 0;

        String id;
        String table;
        String where_string;
        // The id clause replaces where, so the validation query and the final update select
        // exactly the same rows.
        if (uriType == BOOK_ID) {
            id = uri.getPathSegments().get(1);
            where_string = "_id=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            where = where_string;
        }

        //If these values have changed in the book, then I must reflect the validity of the changes
        Integer cloudStatus = values.getAsInteger("cloud_status");
        // getAsString and getAsInteger return null for keys the update does not set, which below
        // means that the stored value stays.
        String filename = values.getAsString("file_name");
        String format = values.getAsString("dc_format");

        // Reads only the three fields the checks need, for every row the update's where selects.
        String[] projection = {"cloud_status", "file_name", "dc_format"};
        Cursor cursor = db.query("books", projection, where, whereArgs, null, null, null);
        // When no cursor comes back, neither checks nor update run and count stays 0.
        if (cursor != null) {       
            try {
                // Each matching row is judged separately because a collection update can hit books
                // with different stored statuses, names and formats.
                while (cursor.moveToNext()) {
                    int currentCloudStatus = cursor.getInt(cursor.getColumnIndex("cloud_status"));
                    String currentFilename= cursor.getString(cursor.getColumnIndex("file_name"));
                    String currentFormat= cursor.getString(cursor.getColumnIndex("dc_format"));

                    //In a set of changes either one value is null (doesn't change) or has been changed, so I need to use one or the other in these comparison tests, pre- and post-values
                    boolean formatVal = false;

                    // The new cloud status decides when it is being set, else the stored one; for
                    // example a book stored on device that is moved to a non-device status in this
                    // update skips the file and format checks.
                    if (cloudStatus != null) {
                        if(DLReaderDataCommon.CloudStatus.isOnDevice(cloudStatus)) {
                            formatVal = true;
                        }
                    } else {
                        if (DLReaderDataCommon.CloudStatus.isOnDevice(currentCloudStatus)) {
                            formatVal = true;
                        }
                    } 

                    // The file is only checked when a new name is given; an update that leaves
                    // file_name alone does not require the stored file to still exist.
                    if (formatVal) {
                        if (filename != null) {
                            StorageUtil util = new StorageUtil(getContext());
                            String filepath = util.getBookPathFromFilename(filename);
                            validateFile(new File(filepath));
                        }

                        // Pairs the new value with the stored one when only one side changes.
                        // Example: stored file loan.acsm, update sets only dc_format to
                        // application/pdf, so validateFileFormat(application/pdf, loan.acsm) runs
                        // and passes; setting a format of text/plain instead would throw.
                        if (format != null && filename != null) { //If both values not null then check their consistency
                            validateFileFormat(format, filename);
                        } else if (format != null) { //If format != null but filename still has old value check against current
                            validateFileFormat(format, currentFilename);   
                        } else if (filename != null) {  //If filename != null but format still has old value, check against current
                            validateFileFormat(currentFormat, filename);
                        } 

                    } 
                }
            } finally {
                cursor.close();
            }

            //Update the book
            switch (uriType) {
                // Both URI types update with the where already built above, which for an id URI
                // carries the _id clause.
                case BOOKS:
                    table = "books";
                    count = db.update(table, values, where, whereArgs);
                    break;
                case BOOK_ID:
                    table = "books";
                    count = db.update(table, values, where, whereArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);

            }
        }

        // 0 when nothing matched, the cursor was null, or no row changed.
        return count;
    }

    //Bookmarks can be both bookmarks and highlights so there is no need to ensure consistency between the type, start location, end location, and content.
    private int updateBookmarks(Uri uri, ContentValues values, String where, String[] whereArgs, SQLiteDatabase db, int uriType) throws IllegalArgumentException {
        // Applies the values as given with no field checks; the update trigger still aborts the
        // statement when a row's book_id names no books row, which surfaces as an exception from
        // db.update.
        int count = 0;
        String table;
        switch (uriType) {
            case BOOKMARKS:
                table = "bookmarks";
                count = db.update(table, values, where, whereArgs);
                break;
            case BOOKMARK_ID:
                String id = uri.getPathSegments().get(1);
                String where_string = "_id=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                table = "bookmarks";
                count = db.update(table, values, where_string, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
        return count;
    }


    /**
     * Forbids setting method or display_name to null, matching their NOT NULL columns; keys that
     * are absent are simply left unchanged. Id URIs add the _id clause before the caller's where.
     */
    private int updateVendorIDs(Uri uri, ContentValues values, String where, String[] whereArgs, SQLiteDatabase db, int uriType) throws IllegalArgumentException {
        //Validate VendorID values
        if (values.containsKey("display_name") &&
                values.getAsString("display_name") == null) {
            throw new IllegalArgumentException("Display name cannot be removed!");
        }
        if (values.containsKey("method") &&
                values.getAsString("method") == null) {
            throw new IllegalArgumentException("Method cannot be removed!");
        }

        int count = 0;
        String table;
        switch (uriType) {
            case VENDORIDS:
                table = "vendorIDs";
                count = db.update(table, values, where, whereArgs);
                break;
            case VENDORIDS_ID:
                String id = uri.getPathSegments().get(1);
                String where_string = "_id=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                table = "vendorIDs";
                count = db.update(table, values, where_string, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
        return count;
    }

    /**
     * Rejects updates that would null out any required reading-location field, then updates with
     * the id clause folded into where; absent keys keep their stored values.
     */
    private int updateReadingLocations(Uri uri, ContentValues values, String where, String[] whereArgs, SQLiteDatabase db, int uriType) throws IllegalArgumentException {
        //Combine the read location id with the where clause
        if (uriType == READINGLOCATION_ID) {
            // The digits come from the matched # segment; the caller's where, if any, is kept in
            // parentheses after AND.
            String readingLocationId = uri.getPathSegments().get(1);
            String where_string = "_id=" + readingLocationId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            where = where_string;
        }

        //Validate ReadingLocation values
        //Reading locations cannot have null values (but they can possibly have empty strings)
        if (values.containsKey("book_id") && 
                values.getAsInteger("book_id") == null) {
            // getAsInteger also returns null when the value cannot be converted, so a book_id such
            // as abc is rejected here together with an explicit null.
            throw new IllegalArgumentException("Book ID cannot be removed!");
        }

        if (values.containsKey("device_id") && 
                values.getAsString("device_id") == null) {
            throw new IllegalArgumentException("Device ID cannot be removed!");
        }

        if (values.containsKey("app_id") && 
                values.getAsString("app_id") == null) {
            throw new IllegalArgumentException("App ID cannot be removed!");
        }

        if (values.containsKey("device_name") && 
                values.getAsString("device_name") == null) {
            throw new IllegalArgumentException("Device name cannot be removed!");
        }

        if (values.containsKey("app_name") && 
                values.getAsString("app_name") == null) {
            throw new IllegalArgumentException("App name cannot be removed!");
        }

        if (values.containsKey("last_read_time") && 
                values.getAsLong("last_read_time") == null) {
            throw new IllegalArgumentException("Last read time cannot be removed!");
        }

        if (values.containsKey("page_number") && 
                values.getAsDouble("page_number") == null) {
            throw new IllegalArgumentException("Page number cannot be removed!");
        }

        if (values.containsKey("bookmark") && 
                values.getAsString("bookmark") == null) {
            throw new IllegalArgumentException("Bookmark cannot be removed!");
        }

        //Update the reading location
        switch (uriType) {
            // Both URI forms share one update because where already carries the id clause for the
            // single-row case.
            case READINGLOCATIONS:
            case READINGLOCATION_ID:
                return db.update("readingLocations", values, where, whereArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    //Validates that File exists
    private static void validateFile(File theFile) throws IllegalArgumentException {
        // Both checks must pass: a path that does not exist fails the first, and an existing
        // directory fails the second.
        if (!theFile.exists()) {
            throw new IllegalArgumentException("Book file does not exist: " + theFile.toString());
        } 
        if (!theFile.isFile()) {
            throw new IllegalArgumentException("Book file is not a normal file: " + theFile.toString());
        }
    }
    //Checks that format and filename are consistent
    private static void validateFileFormat(String format, String filename) throws IllegalArgumentException {
        // Only the lower-cased extension decides: any name not ending in .epub, .pdf or .acsm
        // throws, and only .acsm names restrict the format, to application/epub+zip or
        // application/pdf. Example: loan.ACSM with application/pdf passes; loan.acsm with
        // application/zip throws; book.epub passes with any format value.
        Boolean extIsEPUB = filename.toLowerCase().endsWith(".epub");
        Boolean extIsPDF = filename.toLowerCase().endsWith(".pdf");
        Boolean extIsACSM = filename.toLowerCase().endsWith(".acsm");

        if (!extIsEPUB && !extIsPDF && !extIsACSM) {
            throw new IllegalArgumentException("File type not supported for file: " + filename);
        } else if (extIsACSM) {
            if (format.equals("application/epub+zip") || format.equals("application/pdf")) {
                //This part is fine, the format can be pdf or epub if it's an acsm file

            } else //Anything other than an epub or pdf is invalid for an acsm file
            {
                throw new IllegalArgumentException("File format " + format + " is not supported. The original file is " + filename);
            }

        }
    }

    /**
     * Each field is read with getAsString, so numeric values count as present once converted:
     * page_number 3.5 becomes 3.5 and passes, while a missing key or an explicit null yields null
     * and fails TextUtils.isEmpty.
     */
    private static void validateBookmark(ContentValues bookmark) {
        if (TextUtils.isEmpty(bookmark.getAsString("book_id"))) {
            throw new IllegalArgumentException("Bookmark does not have a book_id!");
        }
        if (TextUtils.isEmpty(bookmark.getAsString("start_location"))) {
            throw new IllegalArgumentException("Bookmark does not have a start location!");
        }
        if (TextUtils.isEmpty(bookmark.getAsString("date_last_modified"))) {
            throw new IllegalArgumentException("Bookmark does not have a date last modified!");
        }
        if (TextUtils.isEmpty(bookmark.getAsString("page_number"))) {
            throw new IllegalArgumentException("Bookmark does not have a page number!");
        }
    }

    /**
     * A highlight needs everything a bookmark does plus a non-empty end_location, since it covers
     * a span rather than one point.
     */
    private static void validateHighlight(ContentValues highlight) {
        validateBookmark(highlight);
        if (TextUtils.isEmpty(highlight.getAsString("end_location"))) {
            throw new IllegalArgumentException("Highlight does not have a end location!");
        }
    }

    /**
     * Compares the type case-sensitively, so only the exact strings bookmark and highlight pass;
     * Bookmark or an empty string falls to the exception.
     */
    private static void validateBookmarkType(ContentValues bookmark) {
        String bookmarkType = bookmark.getAsString("bookmark_type");
        if (bookmarkType.equals("bookmark")) {
            validateBookmark(bookmark);
        } else if (bookmarkType.equals("highlight")) {
            validateHighlight(bookmark);
        } else {
            throw new IllegalArgumentException("Bookmark type '" + bookmarkType + "' is not supported!");
        }
    }

    /**
     * Starts from a copy of the reading-location map, so its unprefixed names, including _id, keep
     * their meaning, then adds every books column under a books. prefix mapped to itself. A caller
     * can thus ask for books.dc_title or books._id alongside reading-location columns; unprefixed
     * book columns are not in the map and are rejected by the builder.
     */
    private static HashMap<String, String> joinedReadingLocationsAndBooksMap()
    {
        HashMap<String, String> joinedMap = new HashMap<String, String>(sReadingLocationsProjectionMap);
        for (Map.Entry<String, String> entry : sBooksProjectionMap.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            // The key and value are both built from the books map's key, so the books FULL_ID
            // value is not used for books._id, which selects the plain books._id column.
            joinedMap.put("books." + key, "books." + key);
        }

        return joinedMap;
    }
}
