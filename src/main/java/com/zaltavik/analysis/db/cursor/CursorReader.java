/*
 * Wraps one Cursor so callers can loop with hasNext and moveToNext and close it through the
 * wrapper.
 */
package com.zaltavik.analysis.db.cursor;

import android.database.Cursor;

/**
 * Walks a Cursor row by row. hasNext is true while the cursor has a row at or after its current
 * position, so a new cursor must be moved to its first row before reading.
 */
public class CursorReader {
    private Cursor cursor;

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean hasNext() {
        // An empty cursor gives false even before moveToFirst; with 2 rows: moveToFirst, read,
        // moveToNext, read, then moveToNext returns false and hasNext turns false.
        return cursor != null && cursor.getCount() > 0 && !cursor.isAfterLast();
    }

    public boolean moveToNext() {
        return cursor != null && cursor.moveToNext();
    }

    public boolean moveToFirst() {
        return cursor != null && cursor.moveToFirst();
    }

    public String getString(int index) {
        return cursor.getString(index);
    }

    public String getString(String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column, so a
        // misspelt name fails at once.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public int getInt(int index, int defaultValue) {
        // With no cursor, or with SQL NULL in the column, the caller's default is returned instead
        // of what getInt gives for NULL.
        if (cursor == null || cursor.isNull(index)) {
            return defaultValue;
        }
        return cursor.getInt(index);
    }

    public long getLong(String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            // Nulling the field makes a second close do nothing and makes the checking methods
            // report no rows.
            cursor = null;
        }
    }
}
