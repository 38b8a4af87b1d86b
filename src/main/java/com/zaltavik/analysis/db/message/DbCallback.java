/*
 * The same DbMessage is passed to each call, so state for the work can travel in its obj field.
 */
package com.zaltavik.analysis.db.message;

import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.db.cursor.CursorReader;

/**
 * Work run on the store's thread with the open database. onResult follows onExecute and tells
 * whether it ended without an exception.
 */
public interface DbCallback {
    void onExecute(DbMessage msg, SQLiteDatabase db);

    void onResult(DbMessage msg, boolean result);

    void onQueryResult(DbMessage msg, CursorReader cursorReader);
}
