/*
 * Moves stored events from the SQLite table EventTable2 into a RequestQueue in batches, then
 * settles each batch's rows once its request finishes. scheduleQuery appends an EventRecord and
 * posts queryRunnable. That runnable drains the records and, for each one not too close in time to
 * the previous query, asks the DbSession to run queryEventsInDb on its database. That method trims
 * the table, marks up to 200 sendable rows with sendState '2' and hands them to the RequestQueue.
 * onRequestComplete then deletes sent rows or returns failed ones to sendState '1', and may
 * schedule another query; a missing user id pauses querying until resumeQuery is called.
 */
package com.zaltavik.analysis.event.store;

import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.db.message.DbCallback;
import com.zaltavik.analysis.db.message.DbMessage;
import com.zaltavik.analysis.db.cursor.CursorReader;
import com.zaltavik.analysis.event.DbSession;
import com.zaltavik.analysis.event.SessionListener;
import com.zaltavik.analysis.event.queue.BaseEventQueue;
import com.zaltavik.analysis.event.queue.request.EventQueueListener;
import com.zaltavik.analysis.event.queue.request.RequestItem;
import com.zaltavik.analysis.event.queue.request.RequestQueue;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventUploader extends BaseEventQueue<EventRecord> implements EventQueueListener, SessionListener {

    /**
     * Drains eventQueue on the handler. The flags are flipped under the queue lock so
     * scheduleQuery can tell that a run is pending or in progress, and isRunning is cleared at the
     * end so the next scheduleQuery posts a fresh run.
     */
    private Runnable queryRunnable   = new Runnable() {
        @Override
        public void run() {
            lockQueue();
            isScheduled = false;
            isRunning = true;
            unlockQueue();

            boolean hasEvent = true;
            // 未获取到userid时不查询数据
            if (dbSession != null && !userIdReady) {
                // Once waitingForUserId is set, later runs do not ask hasUserId again; only
                // resumeQuery clears the flag, so querying stays paused until it is called.
                if (!waitingForUserId) {
                    userIdReady = dbSession.hasUserId();
                }

                if (!userIdReady) {
                    waitingForUserId = true;
                    if (ALYSDKConstant.debugMode) {
                        LogUtil.log("tryExeQueryRequest, userid，未获取");
                    }
                    // With no user id the drain loop is skipped, leaving queued records in
                    // eventQueue for a later run.
                    hasEvent = false;
                }
            }

            while (hasEvent) {
                EventRecord eventRecord = null;

                lockQueue();
                // Each record is taken out of the queue before it is checked, so a record rejected
                // by the interval check below is dropped rather than retried.
                if (eventQueue.size() > 0) {
                    eventRecord = eventQueue.remove(0);
                } else {
                    hasEvent = false;
                }
                unlockQueue();

                if (eventRecord != null) {
                    // 两次请求的间隔时间不能太短
                    if (lastRequestTime > 0 && eventRecord.time > 0) {
                        long dxtime = eventRecord.time - lastRequestTime;
                        // Records whose time lies within 20 of the last query start are discarded;
                        // for example lastRequestTime 1000 and a record time of 1015 give dxtime
                        // 15, so no query runs for that record.
                        if (Math.abs(dxtime) < 20) {
                            if (ALYSDKConstant.sDebugLog) {
                                LogUtil.log("tryExeQueryRequest, 两次请求的间隔时间太短, dxtime: " + dxtime);
                            }
                            continue;
                        }
                    }

                    if (dbSession != null) {
                        // lastRequestTime is stamped when the query is submitted, not when it
                        // finishes, and later records are compared against this value.
                        lastRequestTime = System.currentTimeMillis();
                        // Each surviving record leads to one database callback; queryEventsInDb
                        // runs inside onExecute with the session's database, and any throwable is
                        // printed so it does not escape the callback.
                        dbSession.executeDbCallback(new DbCallback() {
                            @Override
                            public void onResult(DbMessage dbMessage, boolean isOK) {
                            }

                            @Override
                            public void onQueryResult(DbMessage dbMessage, CursorReader reader) {

                            }

                            @Override
                            public void onExecute(DbMessage dbMessage, SQLiteDatabase db) {
                                try {
                                    queryEventsInDb(db);
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        }, null);
                    } else{
                        // Without a DbSession the records are still removed from the queue, so
                        // they are consumed with only this log.
                        if(ALYSDKConstant.debugMode){
                            LogUtil.log("tryExeQueryRequest, 未设置_dbSessionCallback，无法查询发送数据");
                        }
                    }

                }
            }

            // 查询结束，重置运行状态
            lockQueue();
            isRunning = false;
            unlockQueue();
        }
    };
    /**
     * Supplies database callbacks, the user-id check and network state; it is set through
     * setDbSession, and while it is null no query is submitted.
     */
    private DbSession               dbSession;
    /**
     * Counts queryEventsInDb calls that received a database; its value modulo 5 and modulo 10
     * decides when the purges run.
     */
    private int                     queryCount;
    /**
     * 当前是否可以开始查询数据
     */
    private boolean                 userIdReady;
    /**
     * 上一次请求执行时间
     */
    private long                    lastRequestTime;
    /**
     * Receives each selected batch; its size, busy state and pending count gate further
     * scheduling.
     */
    private RequestQueue            requestQueue;
    /**
     * 是否有更多的数据需要发送
     */
    private boolean                 hasMoreToSend;

    /**
     * 是否在等待userId
     */
    private boolean                 waitingForUserId;


    /**
     * Registers itself on its own RequestQueue so that finished batches come back through
     * onRequestComplete.
     */
    public EventUploader() {
        requestQueue = new RequestQueue();
        requestQueue.setListener(this);
    }

    @Override
    public void scheduleQuery() {
        // Back-pressure: with more than 16 requests already queued, no record is added and no run
        // is scheduled.
        if (requestQueue != null && requestQueue.size() > 16) {
            return;
        }

        lockRequests();
        eventQueue.add(EventRecord.create());
        // Both flags are copied while the lock is held, giving one consistent snapshot for the
        // decision below.
        boolean queueRunning = isRunning;
        boolean queueScheduled = isScheduled;
        unlockRequests();

        // If a run is already pending or active, the record just added is picked up by that run's
        // drain loop, so only one queryRunnable is posted at a time.
        if (!queueRunning && !queueScheduled) {
            isScheduled = true;
            mHandler.postDelayed(queryRunnable, 10);
        }
    }

    void queryEventsInDb(SQLiteDatabase db) {
        if(db == null){
            return;
        }
        if(ALYSDKConstant.sDebugLog) {
            LogUtil.log("doQueryEventInDBThread callback");
        }

        // queryCount is read before its increment further down, so the first call (0) both purges
        // and applies the 6000-row cap; afterwards the purge runs on every 5th call and the cap on
        // every 10th.
        boolean countQuery = queryCount % 10 == 0;

        if (queryCount % 5 == 0) {
            // extra_int is raised by one on each failed send in resetSendState, so this removes
            // rows that have failed more than 16 times.
            String delSql = "Delete from EventTable2 WHERE extra_int > 16";
            db.execSQL(delSql);

            if (ALYSDKConstant.sDebugLog) {
                LogUtil.log("doQueryEventInDBGcd, 删除数据，delSql: " + delSql);
            }
        }

        // A row is sendable when sendState is '1' and it never failed or failed more than 20
        // seconds ago; the current time is written into the SQL as a literal, so a row that failed
        // at T becomes eligible once now minus T exceeds 20000.
        String dxCondition = " WHERE sendState='1' AND (failtime=0 OR "
                + System.currentTimeMillis() + "-failtime>20*1000)";
        int queryLeftCount = 0;

        CursorReader cursorReader = null;
        String sumSql = "SELECT count(*) FROM EventTable2" + dxCondition;

        cursorReader = new CursorReader();
        cursorReader.setCursor(db.rawQuery(sumSql, null));
        if (cursorReader.hasNext()) {
            cursorReader.moveToFirst();
            queryLeftCount = cursorReader.getInt(0, 0);
            if (ALYSDKConstant.debugMode) {
                LogUtil.log("doQueryEventInDBGcd, 当前表中总可发送的数据: " + queryLeftCount);
            }
        } else {
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.log("doQueryEventInDBGcd, 检查统计表当前可发送的数据总量失败: " + sumSql);
            }
        }

        cursorReader.close();

        queryCount++;

        // 超过6000，删除
        if (countQuery && queryLeftCount > 6000) {
            // Only the excess over 6000 sendable rows is removed, lowest level and oldest date
            // first; with 6250 sendable rows, 250 are deleted.
            int delCount = queryLeftCount - 6000;

            if (ALYSDKConstant.sDebugLog) {
                LogUtil.log("doQueryEventInDBGcd, 准备删除 " + delCount + " 条数据");
            }

            String condWithLimit = dxCondition + " ORDER " + " BY level ASC, date ASC"
                    + " LIMIT " + delCount + " OFFSET 0 ";
            String idsSql = "SELECT id FROM EventTable2" + condWithLimit;
            String delSql = "Delete from EventTable2 WHERE ID in (" + idsSql + ")";
            db.execSQL(delSql);

            if (ALYSDKConstant.sDebugLog) {
                LogUtil.log("doQueryEventInDBGcd, 删除数据，delSql: " + delSql);
            }

            cursorReader = new CursorReader();
            // This recount has no sendState or failtime filter, so queryLeftCount becomes the row
            // count of the whole table rather than the sendable count.
            cursorReader.setCursor(db.rawQuery("SELECT count(*) FROM EventTable2", null));

            if (cursorReader.hasNext()) {
                cursorReader.moveToFirst();
                queryLeftCount = cursorReader.getInt(0, 0);
                cursorReader.close();
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("doQueryEventInDBGcd, 删除后，剩余数: " + queryLeftCount);
                }
            } else {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("doQueryEventInDBGcd, 执行删除后查询语句失败: "
                            + "SELECT count(*) FROM EventTable2");
                }
            }
        }

        if (queryLeftCount > 0) {
            if (countQuery) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("doQueryEventInDBGcd, 当前表中有数据: " + queryLeftCount);
                }
            }
            StringBuilder eventIds = new StringBuilder();

            // A batch holds at most 200 sendable rows, highest level and newest date first, with
            // ties broken by earliest failtime.
            String newestCond = dxCondition + " ORDER  BY level DESC, date DESC, failtime ASC LIMIT "
                    + 200 + "  OFFSET 0 ";
            String limitSql = "SELECT ID,key,value FROM EventTable2" + newestCond;
            cursorReader = new CursorReader();
            cursorReader.setCursor(db.rawQuery(limitSql, null));
            if (cursorReader.hasNext()) {
                cursorReader.moveToFirst();
                List<Map<String, Object>> events = new ArrayList<>();
                Map<String, Object> eventMap;
                cursorReader.moveToFirst();
                // eventIds becomes an SQL list such as " ( 5,7 ) " for IDs 5 and 7: each ID is
                // followed by a comma, and the last comma is removed after the loop.
                eventIds.append(" ( ");

                while (cursorReader.hasNext()) {
                    eventMap = new HashMap<>();
                    eventMap.put("ID", cursorReader.getLong("ID"));
                    eventMap.put("key", cursorReader.getString("key"));
                    eventMap.put("value", cursorReader.getString("value"));
                    events.add(eventMap);

                    eventIds.append(cursorReader.getLong("ID"));
                    eventIds.append(",");
                    cursorReader.moveToNext();
                }
                cursorReader.close();

                if (events.size() > 0) {
                    eventIds.deleteCharAt(eventIds.length() - 1);
                    eventIds.append(" ) ");

                    if (ALYSDKConstant.sDebugLog) {
                        LogUtil.log("doQueryEventInDBGcd, 当前表中有数据: " + events.size());
                        LogUtil.log("doQueryEventInDBGcd, 更新条件：" + eventIds);
                    }

                    // 更新存储表数据状态，防止重复读取
                    String updSend2Sql = "UPDATE EventTable2" + " set sendState='2'" + " WHERE ID IN " + eventIds;
                    // Moving the batch to sendState '2' takes it out of the sendable condition, so
                    // later counts and selects skip these rows while the request is in flight.
                    db.execSQL(updSend2Sql);
                    if (ALYSDKConstant.sDebugLog) {
                        LogUtil.log("doQueryEventInDBGcd, 更新 sendState = 2 成功");
                    }

                    // queryLeftCount now estimates what is left after this batch; with 450
                    // sendable rows and 200 taken, 250 remain and hasMoreToSend is set.
                    queryLeftCount -= events.size();
                    requestQueue.add(events);
                } else {
                    if (ALYSDKConstant.sDebugLog) {
                        LogUtil.log("doQueryEventInDBGcd, 当前表中没有符合条件的数据: ");
                    }
                }

                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("doQueryEventInDBGcd, 第 " + queryCount + " 次执行查询完毕.");
                }

                if (queryLeftCount > 0) {
                    hasMoreToSend = true;
                    // Another query is chained only while the RequestQueue is not busy and the
                    // network is available; otherwise polling resumes from onRequestComplete or a
                    // later scheduleQuery.
                    if (!requestQueue.isBusy()) {
                        boolean isConnected = dbSession.isNetworkAvailable();

                        if (isConnected) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scheduleQuery();
                                }
                            }, 10);
                        } else {
                            if (ALYSDKConstant.debugMode) {
                                LogUtil.log("网络未连接，放弃本次数据库轮循");
                            }
                        }
                    }
                } else {
                    hasMoreToSend = false;
                }
            }
        }
    }

    // 恢复发送请求到队列
    @Override
    public void resumeQuery() {
        // Acts only when a run gave up for lack of a user id; clearing the flag makes the next run
        // ask hasUserId again before draining.
        if (!waitingForUserId) {
            return;
        }
        waitingForUserId = false;
        scheduleQuery();
    }

    @Override
    public void setDbSession(DbSession dbSession) {
        this.dbSession = dbSession;
    }

    // 请求事件回调
    @Override
    public void onRequestComplete(final RequestItem request, final boolean success) {
        if(ALYSDKConstant.sDebugLog) {
            LogUtil.log("requestComplete, [Request-" + request.id + "-P" + request.getPriority() + "] 等待异步执行, success: "
                    + success);
        }
        if (dbSession != null) {
            // The settling work runs as a database callback under the request's session key, and
            // the batch's IDs are read from the message's obj as a String.
            dbSession.executeDbCallback(new DbCallback() {
                @Override
                public void onResult(DbMessage dbMessage, boolean isOK) {

                }

                @Override
                public void onQueryResult(DbMessage dbMessage, CursorReader reader) {

                }

                @Override
                public void onExecute(DbMessage dbMessage, SQLiteDatabase db) {
                    String batchEventIds = (String) dbMessage.obj;
                    if (request != null && batchEventIds != null) {
                        String updateCondition;
                        // A failed request settles only the IDs reported by getFailedIds, while a
                        // successful one settles the whole batch ID string.
                        if (!success) {
                            updateCondition = request.getFailedIds();
                        } else {
                            updateCondition = batchEventIds;
                        }

                        // 去掉最后的逗号
                        if (updateCondition.endsWith(",")) {
                            updateCondition = updateCondition.substring(0,
                                    updateCondition.length() - 1);
                        }

                        String condition = " WHERE ID IN (" + updateCondition + ")";
                        if (!success) {
                            resetSendState(db, condition);
                        } else {
                            deleteSentEvents(db, condition);
                        }
                    }

                    if (ALYSDKConstant.sDebugLog) {
                        LogUtil.log("requestComplete, 是否需要轮询数据："
                                + (hasMoreToSend ? "YES" : "NO"));
                    }

                    // Another query is scheduled when more rows remain and the queue has room, or
                    // whenever no requests are pending, so an emptied queue leads to another look
                    // at the table.
                    if ((hasMoreToSend && !requestQueue.isBusy()) || requestQueue.getPendingCount() == 0) {
                        if (ALYSDKConstant.sDebugLog) {
                            LogUtil.log("requestComplete, httpSession不是很繁忙，仍然偿试轮询");
                        }
                        scheduleQuery();
                    }
                }
            }, request.getSessionKey());
        }
    }

    /**
     * 重置发送状态信息
     */
    private void resetSendState(SQLiteDatabase db, String condition) {
        // Returns the given rows to the sendable pool: the raised extra_int counts toward the
        // purge in queryEventsInDb, and the new failtime starts the 20-second wait in its sendable
        // condition.
        if (ALYSDKConstant.sDebugLog) {
            LogUtil.log("doResetEventInDBGcd， 更新条件: " + condition);
        }

        // An empty condition would make the UPDATE apply to every row, so null or very short
        // conditions are ignored.
        if (condition == null || condition.length() < 3) {
            return;
        }

        // extra_int加1，将sendState置为1，记录失败时间
        String updateSql = "UPDATE  EventTable2" + " set extra_int = " + "extra_int + 1"
                + ", sendState='1'" + ",failtime= " + System.currentTimeMillis() + condition;

        // 更新主表数据状态
        db.execSQL(updateSql);
        if (ALYSDKConstant.sDebugLog) {
            LogUtil.log("doResetEventInDBGcd, 更新 sendState = 1 完成");
        }
    }

    /**
     * 删除成功发送的事件信息
     */
    private void deleteSentEvents(SQLiteDatabase db, String condition) {
        if (ALYSDKConstant.sDebugLog) {
            LogUtil.log("doDeleteEventInDBGcd， 删除条件：" + condition);
        }

        // The condition comes from onRequestComplete as " WHERE ID IN (...)", so only the rows of
        // the finished batch are deleted.
        String delSql = "DELETE FROM  EventTable2" + condition;

        db.execSQL(delSql);
        if (ALYSDKConstant.sDebugLog) {
            LogUtil.log("doDeleteEventInDBGcd, 删除 完成");
        }
    }

    @Override
    public boolean isConnected() {
        // Network state comes straight from the DbSession set through setDbSession.
        return dbSession.isNetworkAvailable();
    }

}
