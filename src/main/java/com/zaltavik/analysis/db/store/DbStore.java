/*
 * Contract for an event store: open it, register insert listeners per table, and hand it messages
 * to execute.
 */
package com.zaltavik.analysis.db.store;

import android.content.Context;

import com.zaltavik.analysis.db.listener.DbInsertListener;
import com.zaltavik.analysis.db.message.DbMessage;

public interface DbStore {
    void open(Context context, String name, int version);

    void registerInsertListener(String tableName, DbInsertListener listener);

    void execute(DbMessage msg);
}
