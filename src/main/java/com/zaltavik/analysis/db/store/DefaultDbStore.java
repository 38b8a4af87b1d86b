/*
 * Runs database messages on one HandlerThread, so SQLite access is serialised and callers of
 * execute never wait on disk. open creates the helper and the worker, then replays the messages
 * queued before it. open and execute share the object's lock, so no message can slip between the
 * replay and the switch to posting. After a plain SQL message succeeds, an insert-type message
 * that names a table tells that table's listener.
 */
package com.zaltavik.analysis.db.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;

import com.zaltavik.analysis.db.listener.DbInsertListener;
import com.zaltavik.analysis.db.message.DbMessage;
import com.zaltavik.analysis.db.message.DbOrderType;
import com.zaltavik.analysis.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SQLite store of the events. Every message runs on one worker thread, in the order given;
 * messages given before open wait and run once the database is open.
 */
public class DefaultDbStore implements DbStore {
    /**
     * Concurrent, because listeners can be registered from any thread while the worker reads them;
     * a later registration for the same table replaces the earlier one.
     */
    private final Map<String, DbInsertListener> insertListeners = new ConcurrentHashMap<>();
    /**
     * Guarded by the object's lock; touched only in open and execute.
     */
    private final List<DbMessage> waiting = new ArrayList<>();
    private SQLiteOpenHelper helper;
    private Handler handler;

    @Override
    public synchronized void open(Context context, String name, int version) {
        // A second open is ignored, so the name and version of the first call win.
        if (handler != null) {
            return;
        }
        helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // failtime and extra_int default to 0, so inserts that leave them out need no
                // value.
                db.execSQL("CREATE TABLE IF NOT EXISTS EventTable2 (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " key TEXT, value TEXT, msgKey TEXT, sendState INTEGER, level INTEGER,"
                        + " date INTEGER, failtime INTEGER DEFAULT 0, extra_int INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Runs the create again; IF NOT EXISTS leaves an existing EventTable2 and its rows
                // as they are.
                onCreate(db);
            }
        };
        HandlerThread thread = new HandlerThread("avidlyanalysis_db");
        thread.start();
        // The handler is set only after the helper exists, and execute tests handler, so no
        // message can run before the helper is ready.
        handler = new Handler(thread.getLooper());
        // The replay keeps submission order, and since this method holds the lock, a concurrent
        // execute waits and posts after the replayed messages.
        for (DbMessage msg : waiting) {
            post(msg);
        }
        waiting.clear();
    }

    @Override
    public void registerInsertListener(String tableName, DbInsertListener listener) {
        insertListeners.put(tableName, listener);
    }

    @Override
    public synchronized void execute(DbMessage msg) {
        if (handler == null) {
            waiting.add(msg);
        } else {
            post(msg);
        }
    }

    private void post(final DbMessage msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                runMessage(msg);
            }
        });
    }

    private void runMessage(DbMessage msg) {
        SQLiteDatabase db;
        try {
            // The database opens lazily with the worker's first message, so open does no disk
            // work; a failed open drops this message, and the next message tries again.
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            LogUtil.log("db open failed: " + e);
            return;
        }
        if (msg.callback != null) {
            boolean ok = true;
            try {
                msg.callback.onExecute(msg, db);
            } catch (Exception e) {
                ok = false;
                LogUtil.log("db callback failed: " + e);
            }
            // The return keeps a callback message from also running its unset sql.
            msg.callback.onResult(msg, ok);
            return;
        }
        try {
            db.execSQL(msg.sql);
        } catch (Exception e) {
            LogUtil.log("db sql failed: " + msg.sql + ": " + e);
            // A failed statement is logged and dropped, with no retry and no listener call.
            return;
        }
        DbInsertListener listener = msg.tableName == null ? null : insertListeners.get(msg.tableName);
        // Runs on the worker thread; a message of type InsertData with tableName "EventTable2" and
        // a registered listener calls onDbInserted("EventTable2").
        if (msg.orderType == DbOrderType.ALYDBOrderTypeInsertData && listener != null) {
            listener.onDbInserted(msg.tableName);
        }
    }
}
