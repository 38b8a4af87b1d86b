/*
 * Keeps a locked list of batches that were added but not finished, and one background
 * HandlerThread whose looper runs send for each batch in the order add posted them, so at most one
 * upload is in flight. add records the item under the items lock and then posts it. send marks the
 * item as sending, turns its events into a JSON array, posts that through HttpUploader, removes
 * the item and reports the result to the listener on the upload thread. size, isBusy and
 * getPendingCount read the same locked state from any thread.
 */
package com.zaltavik.analysis.event.queue.request;

import android.os.Handler;
import android.os.HandlerThread;

import com.zaltavik.analysis.event.EventLevel;
import com.zaltavik.analysis.upload.HttpUploader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends the batches one after another on its own thread, as a JSON array of the events, and tells
 * the listener how each one ended.
 */
public class RequestQueue {
    private final List<RequestItem> items = new ArrayList<RequestItem>();
    /**
     * Set and cleared only on the upload thread inside send, and guarded by the items lock like
     * the list.
     */
    private RequestItem sending;
    private EventQueueListener listener;
    private final Handler handler;

    public RequestQueue() {
        HandlerThread thread = new HandlerThread("avidlyanalysis_upload");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void setListener(EventQueueListener listener) {
        this.listener = listener;
    }

    public RequestItem add(List<Map<String, Object>> events) {
        final RequestItem item = new RequestItem(events, EventLevel.ALYEventLevel_High_Prority);
        // The item is added before it is posted, so size counts the batch even while it still
        // waits on the looper.
        synchronized (items) {
            items.add(item);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                send(item);
            }
        });
        return item;
    }

    private void send(RequestItem item) {
        synchronized (items) {
            sending = item;
        }
        JSONArray batch = new JSONArray();
        for (Map<String, Object> event : item.events) {
            batch.put(new JSONObject(event));
        }
        // This is a blocking network call, which is why send runs only on the handler's thread.
        boolean success = HttpUploader.sendData(batch.toString());
        synchronized (items) {
            items.remove(item);
            sending = null;
        }
        // The listener is called outside the lock and after the item is gone, so a callback that
        // adds a new batch sees only that new one counted.
        if (listener != null) {
            listener.onRequestComplete(item, success);
        }
    }

    /** Batches added and not yet finished, the one being sent included. */
    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    public boolean isBusy() {
        synchronized (items) {
            return sending != null;
        }
    }

    /** Batches waiting behind the one being sent. */
    public int getPendingCount() {
        synchronized (items) {
            // Three items with one sending gives 2. Between add and the looper picking an item up,
            // nothing is sending, so all 3 count as pending.
            return items.size() - (sending != null ? 1 : 0);
        }
    }
}
