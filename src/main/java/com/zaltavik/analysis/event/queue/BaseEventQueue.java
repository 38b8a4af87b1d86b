/*
 * Gives each subclass instance its own worker thread and one lock around the pending list and the
 * isScheduled and isRunning flags; subclasses post work to mHandler and bracket changes of state
 * with the lock methods.
 */
package com.zaltavik.analysis.event.queue;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A queue of items worked off on the queue's own thread. The queue and its two flags are guarded
 * by one lock, taken through lockQueue or lockRequests.
 */
public class BaseEventQueue<T> {
    protected List<T> eventQueue = new ArrayList<T>();
    protected boolean isScheduled;
    protected boolean isRunning;
    protected Handler mHandler;
    /**
     * Reentrant, so taking lockRequests while holding lockQueue does not deadlock; each lock call
     * needs a matching unlock on the same thread.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public BaseEventQueue() {
        // Every new instance starts one more thread.
        HandlerThread thread = new HandlerThread("avidlyanalysis_queue");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    protected void lockQueue() {
        lock.lock();
    }

    protected void unlockQueue() {
        lock.unlock();
    }

    protected void lockRequests() {
        lock.lock();
    }

    protected void unlockRequests() {
        lock.unlock();
    }
}
