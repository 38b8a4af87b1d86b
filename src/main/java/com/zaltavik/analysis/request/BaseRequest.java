/*
 * Subclasses supply the URL, the parameters or body, and the retry and cache choices. Each execute
 * starts a new thread that runs send. send builds the payload, opens an HttpURLConnection, writes
 * the payload for POST, reads the whole response (from the error stream for status 400 and above),
 * and passes body and status to the callback on that same thread. The running flag lets only one
 * send be in flight per instance.
 */
package com.zaltavik.analysis.request;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request to the SDK's servers, sent on a thread of its own: getBody() when it gives
 * one, else getParams() form-encoded (in the body of a POST, in the query of a GET). Every
 * execute counts as a try in getRetryCount.
 */
public abstract class BaseRequest {
    private RequestCallback requestCallback;
    /**
     * Volatile because execute sets it under the object lock while send, on another thread, clears
     * it.
     */
    private volatile boolean running;
    /**
     * Counts execute calls that actually started a thread, not responses received.
     */
    private int retryCount;

    public abstract Map getParams();

    public abstract String getUrl();

    public boolean shouldCache() {
        return false;
    }

    public String getBody() {
        return null;
    }

    public boolean isPostRequest() {
        return true;
    }

    public abstract boolean shouldRetry();

    public void setRequestCallback(RequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void execute() {
        // A call made while a send is in flight is dropped and does not count as a try.
        if (running) {
            return;
        }
        running = true;
        retryCount++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, "avidlyanalysis_request").start();
    }

    private void send() {
        String body = null;
        int status = 0;
        HttpURLConnection conn = null;
        try {
            String json = getBody();
            // getBody wins when it is non-null. Otherwise the params are form-encoded, and a null
            // params map yields an empty payload.
            String payload = json != null ? json : encodeParams(getParams());
            String url = getUrl();
            // For GET, an empty payload adds nothing. Otherwise the payload joins with & when the
            // URL already has a query: a?x=1 with p=2 becomes a?x=1&p=2.
            if (!isPostRequest() && payload.length() > 0) {
                url = url + (url.contains("?") ? "&" : "?") + payload;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 25 s to connect and 12 s per read. A timeout lands in the catch and leaves status 0
            // and body null.
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(12000);
            conn.setUseCaches(shouldCache());
            if (isPostRequest()) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The content type follows where the payload came from: JSON for getBody, form
                // encoding for params.
                conn.setRequestProperty("Content-Type", json != null
                        ? "application/json;charset=UTF-8" : "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(payload.getBytes("UTF-8"));
                os.close();
            }
            // An exception before this returns leaves status 0. A failure while reading the body
            // keeps the status but leaves body null.
            status = conn.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, because
            // getInputStream throws for them.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                in.close();
                body = bos.toString("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Cleared before the callback, so a callback that calls execute again starts a new send
        // instead of being dropped.
        running = false;
        if (requestCallback != null) {
            requestCallback.onResponse(body, status);
        }
    }

    private static String encodeParams(Map params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // Each entry's key and value go through String.valueOf and URL encoding, in the map's
            // iteration order. A null value becomes an empty string, so {a=null, b=x y} gives
            // a=&b=x+y.
            for (Object o : params.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // The & goes only between pairs, never before the first one.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
