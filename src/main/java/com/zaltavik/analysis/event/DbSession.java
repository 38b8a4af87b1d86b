/*
 * Handed to the upload side through SessionListener.setDbSession, so the uploader depends only on
 * these three calls.
 */
package com.zaltavik.analysis.event;

import com.zaltavik.analysis.db.message.DbCallback;

/**
 * What the uploader needs from the SDK core: database access on the store's thread, the network
 * state and whether a user id is known.
 */
public interface DbSession {
    void executeDbCallback(DbCallback dbCallback, Object args);

    boolean isNetworkAvailable();

    boolean hasUserId();
}
