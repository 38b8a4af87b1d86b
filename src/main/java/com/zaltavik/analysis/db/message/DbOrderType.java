/*
 * Kinds of database work; in DefaultDbStore only InsertData triggers insert listeners.
 */
package com.zaltavik.analysis.db.message;

public enum DbOrderType {
    ALYDBOrderTypeInsertData,
    ALYDBOrderTypeResetSendState,
    ALYDBOrderTypeCallback
}
