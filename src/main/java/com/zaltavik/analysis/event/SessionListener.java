/*
 * The upload side of the SDK; it needs its DbSession before it can query stored events or resume a
 * held query.
 */
package com.zaltavik.analysis.event;

public interface SessionListener {
    void setDbSession(DbSession dbSession);

    /** Asks for a look at the stored events and an upload of what is due. */
    void scheduleQuery();

    /** Resumes a query that waited for the user id. */
    void resumeQuery();
}
