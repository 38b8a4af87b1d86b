/*
 * Public, unchecked fields; DefaultDbStore runs callback when it is set and sql otherwise.
 */
package com.zaltavik.analysis.db.message;

/**
 * One unit of database work: either a plain SQL statement or a callback, with the caller's
 * argument in obj.
 */
public class DbMessage {
    public DbOrderType orderType;
    public String sql;
    public String tableName;
    public DbCallback callback;
    public Object obj;
}
