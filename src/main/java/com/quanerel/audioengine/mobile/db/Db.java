/*
 * Static readers that map a column name to its index with getColumnIndexOrThrow and then read the
 * typed value from the current row. getBoolean builds on getInt, and getDate builds on getString,
 * adding the parse of DATE_FORMAT text.
 */
package com.quanerel.audioengine.mobile.db;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a column of the cursor's current row by name, as the model mappers need it. A NULL column
 * reads as 0 or false (Cursor's own rule), and as null for strings and dates.
 */
public final class Db {
    /**
     * The form MobileContent.Builder writes dates in (local time with a literal Z).
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private Db() {
    }

    public static String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    public static int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    public static long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * Booleans are stored from ContentValues.put(String, Boolean), i.e. as 1 or 0.
     */
    public static boolean getBoolean(Cursor cursor, String columnName) {
        // Only exactly 1 reads as true. A 0, a NULL column (read as 0) or any other number such as
        // 2 gives false.
        return getInt(cursor, columnName) == 1;
    }

    /**
     * A column that is NULL or not in DATE_FORMAT gives null.
     */
    public static Date getDate(Cursor cursor, String columnName) {
        String date = getString(cursor, columnName);
        if (date == null) {
            return null;
        }
        try {
            // A new formatter is made for each call, because SimpleDateFormat keeps parse state
            // and must not be shared between threads. It parses in the device's default time zone.
            return new SimpleDateFormat(DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
