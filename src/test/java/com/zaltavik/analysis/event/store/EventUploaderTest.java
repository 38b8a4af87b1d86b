/*
 * Tests the SDK's upload path against AnalysisServer. Rows in the SQLite EventTable2 are batched,
 * posted, deleted on success, kept with a fail time on failure, and dropped after too many
 * failures. Its static helpers are shared with other tests. start brings up the server and SDK
 * once; await and flushUntil poll through Wait.until; sent lists what the server accepted; rows
 * reads or writes the table on the SDK's own db thread. tearDown turns batch failures off again so
 * a failing test cannot leave them on.
 */
package com.zaltavik.analysis.event.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norbelor.sdk.HolaAnalysis;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zaltavik.analysis.core.SdkCore;
import com.zaltavik.analysis.db.cursor.CursorReader;
import com.zaltavik.analysis.db.message.DbCallback;
import com.zaltavik.analysis.db.message.DbMessage;
import com.zaltavik.analysis.upload.HttpUploader;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.AnalysisServer;
import standin.Wait;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventUploaderTest {
    @Before
    public void setUp() throws Exception {
        start();
    }

    @After
    public void tearDown() throws Exception {
        AnalysisServer.setFailBatches(false);
        settle();
    }

    /** Lets the SDK's threads run what is due soon: Robolectric drops their queued messages after each test. */
    public static void settle() throws Exception {
        Wait.settle();
    }

    /** Server stand-in and SDK (product P1) started once per JVM; returns when the user id is in. */
    public static void start() throws Exception {
        // A null SDK context means init has not yet run in this JVM.
        if (SdkCore.getInstance().getContext() == null) {
            AnalysisServer.start();
            HolaAnalysis.init(RuntimeEnvironment.getApplication(), "P1", "C1");
        }
        await(() -> !TextUtils.isEmpty(HolaAnalysis.getUserId()));
    }

    public static void await(Callable<Boolean> c) throws Exception {
        assertTrue(Wait.until(c));
    }

    public static void flushUntil(final Callable<Boolean> c) throws Exception {
        // Flushes on every poll rather than waiting for the SDK's own send schedule.
        await(() -> { SdkCore.getInstance().flushEvents(); return c.call(); });
    }

    /** "key=value" of every event the server took. */
    public static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> e : AnalysisServer.events()) out.add(e.get("key") + "=" + e.get("value"));
        return out;
    }

    /** Rows of EventTable2 as "key|value|sendState|extra_int|failed", read on the SDK's db thread. */
    public static List<String> rows(final String sql) throws Exception {
        final List<String> out = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        SdkCore.getInstance().executeDbCallback(new DbCallback() {
            public void onExecute(DbMessage m, SQLiteDatabase db) {
                // Text not starting with WHERE runs as a statement and leaves the list empty, so
                // one helper serves INSERT and UPDATE as well as queries.
                if (!sql.startsWith("WHERE")) { db.execSQL(sql); return; }
                // failtime is reported as a boolean, so a failed row reads, for example,
                // F1|null|1|1|true.
                Cursor c = db.rawQuery("SELECT key,value,sendState,extra_int,failtime FROM EventTable2 " + sql, null);
                while (c.moveToNext()) out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getInt(3) + "|" + (c.getLong(4) > 0));
                c.close();
            }
            public void onResult(DbMessage m, boolean ok) { done.countDown(); }
            public void onQueryResult(DbMessage m, CursorReader r) {}
        }, null);
        // onResult counts down, so the caller blocks up to 5 s until the db thread has run; a
        // timeout fails the test.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return out;
    }

    @Test
    public void a_batchesOfAtMost200DeletedOnSuccess() throws Exception {
        StringBuilder values = new StringBuilder();
        // Builds one INSERT of 250 rows keyed B with values 0 to 249.
        for (int i = 0; i < 250; i++) values.append(i == 0 ? "" : ",").append("('B','").append(i).append("',1,2,").append(i).append(")");
        rows("INSERT INTO EventTable2 (key,value,sendState,level,date) VALUES " + values);
        flushUntil(() -> rows("WHERE key='B'").isEmpty());
        int max = 0, got = 0;
        for (String b : AnalysisServer.batches()) max = Math.max(max, new JSONArray(b).length());
        for (String e : sent()) if (e.startsWith("B=")) got++;
        // A largest batch of 200 together with all 250 sent means at least two batches, such as
        // 200 then 50.
        assertEquals(200, max);
        assertEquals(250, got);
    }

    @Test
    public void b_failedRowKeptForRetryAfter20s() throws Exception {
        AnalysisServer.setFailBatches(true);
        HolaAnalysis.log("F1");
        // After the failed upload, F1 holds sendState 1, a failure count of 1 in extra_int, and a
        // fail time.
        await(() -> rows("WHERE key='F1'").equals(java.util.Arrays.asList("F1|null|1|1|true")));
        AnalysisServer.setFailBatches(false);
        HolaAnalysis.log("OK1");
        await(() -> sent().contains("OK1=null"));
        // F1 is not resent within 20 s of failing, even though the later OK1 upload succeeds.
        assertFalse(sent().contains("F1=null"));
        assertEquals("[F1|null|1|1|true]", rows("WHERE key='F1'").toString());
        // Moving failtime back 25 s puts it past the 20 s wait, so the next flush retries F1.
        rows("UPDATE EventTable2 SET failtime=failtime-25000 WHERE key='F1'");
        flushUntil(() -> sent().contains("F1=null"));
        await(() -> rows("WHERE key='F1'").isEmpty());
    }

    @Test
    public void c_rowFailedMoreThan16TimesDropped() throws Exception {
        // Two rows with failure counts 17 and 16: only D17, above 16, is removed, while D16 stays
        // in the table.
        rows("INSERT INTO EventTable2 (key,sendState,level,date,extra_int) VALUES ('D17',2,2,1,17),('D16',2,2,1,16)");
        flushUntil(() -> rows("WHERE key='D17'").isEmpty());
        assertEquals(1, rows("WHERE key='D16'").size());
    }

    @Test
    public void d_uploadSucceedsOnlyOnContentOk() throws Exception {
        // The running server answers content ok, so an empty batch counts as success.
        assertTrue(HttpUploader.sendData("[]"));
        // A second server on a free port answers 200 with content no; the upload must still fail,
        // so status 200 alone is not success.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                byte[] b = "{\"content\":\"no\"}".getBytes();
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            }
        });
        other.start();
        String server = System.getProperty("analysis.server");
        // Relies on HttpUploader reading analysis.server at call time; the old value is put back
        // afterwards so later uploads reach AnalysisServer again.
        System.setProperty("analysis.server", "http://127.0.0.1:" + other.getAddress().getPort());
        try {
            assertFalse(HttpUploader.sendData("[]"));
        } finally {
            System.setProperty("analysis.server", server);
            other.stop(0);
        }
    }
}
