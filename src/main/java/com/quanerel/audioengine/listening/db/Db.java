/*
 * Static helpers that look up a column's index by name and then read that column from the cursor's
 * current row. A name the cursor lacks makes getColumnIndexOrThrow throw IllegalArgumentException.
 */
package com.quanerel.audioengine.listening.db;

import android.database.Cursor;

/**
 * Reads a column of the cursor's current row by name, for ListenedEvent.MAPPER.
 */
public final class Db {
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
}
