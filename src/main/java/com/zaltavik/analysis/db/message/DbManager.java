/*
 * Factory for DbMessage: a SQL message of a given order type, or a callback message whose type is
 * always the callback type.
 */
package com.zaltavik.analysis.db.message;

public class DbManager {

    /**
     * tableName is left null, so DefaultDbStore tells no insert listener about this statement
     * unless the caller sets it.
     */
    public static DbMessage buildMessage(String sql, DbOrderType orderType) {
        DbMessage msg = new DbMessage();
        msg.sql = sql;
        msg.orderType = orderType;
        return msg;
    }

    public static DbMessage buildCallbackMessage(DbCallback callback, Object args) {
        DbMessage msg = new DbMessage();
        msg.orderType = DbOrderType.ALYDBOrderTypeCallback;
        msg.callback = callback;
        msg.obj = args;
        return msg;
    }
}
