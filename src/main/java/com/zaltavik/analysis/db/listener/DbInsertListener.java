/*
 * Receives the name of a table that has just gained a row.
 */
package com.zaltavik.analysis.db.listener;

/**
 * Told by the DbStore after a row was inserted into the table it is registered for.
 */
public interface DbInsertListener {
    void onDbInserted(String tableName);
}
