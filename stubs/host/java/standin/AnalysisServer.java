// Stand-in for the analytics, account and payment servers: one HTTP server on 127.0.0.1 that keeps and prints what it receives.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Listens on the port of the system property analysis.server (the one the SDK reads); when the
 * property is not set, start() takes a free port and sets it. A body is read as its
 * Content-Encoding (gzip or none) says. Paths: /sdk/v1/userid (answers
 * {"userId":"standin-user-N"}, a new id each time), /sdk/v1/events (a JSON array of events,
 * answers {"content":"ok"}, or HTTP 500 while setFailBatches(true)), /v1.0/account/log and
 * /pay/ggdirectpay (form posts, answer {"code":200,"message":"success"}).
 */
public class AnalysisServer {
    private static HttpServer server;
    private static final AtomicInteger nextUserId = new AtomicInteger();
    private static volatile boolean failBatches;

    private static final List<Map<String, String>> userIdRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<String> batches = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Map<String, String>> batchParams = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<Map<String, String>> accountLogs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<Map<String, String>> paymentLogs = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        String setting = System.getProperty("analysis.server");
        int port = setting == null || setting.isEmpty() ? 0 : URI.create(setting).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    handleExchange(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        if (port == 0) {
            System.setProperty("analysis.server", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        System.out.println("[AnalysisServer] listening on " + System.getProperty("analysis.server"));
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** While on, event batches are answered with HTTP 500 and their events are not kept. */
    public static void setFailBatches(boolean fail) {
        failBatches = fail;
    }

    public static List<Map<String, String>> userIdRequests() {
        return copy(userIdRequests);
    }

    /** Bodies of every batch received, failed ones included. */
    public static List<String> batches() {
        return copy(batches);
    }

    /** Query parameters (userId, pid, vc, cid, ver, net, type) of every batch received. */
    public static List<Map<String, String>> batchParams() {
        return copy(batchParams);
    }

    /** Events (ID, key, value) of the batches answered ok. */
    public static List<Map<String, String>> events() {
        return copy(events);
    }

    public static List<Map<String, String>> accountLogs() {
        return copy(accountLogs);
    }

    public static List<Map<String, String>> paymentLogs() {
        return copy(paymentLogs);
    }

    public static void clear() {
        userIdRequests.clear();
        batches.clear();
        batchParams.clear();
        events.clear();
        accountLogs.clear();
        paymentLogs.clear();
    }

    private static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return new ArrayList<T>(list);
        }
    }

    private static void handleExchange(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        InputStream in = exchange.getRequestBody();
        String body = read("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in);
        System.out.println("[AnalysisServer] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " body: " + body);
        if (path.equals("/sdk/v1/userid")) {
            userIdRequests.add(parseForm(body));
            answer(exchange, 200, new JSONObject().put("userId", "standin-user-" + nextUserId.incrementAndGet()).toString());
        } else if (path.equals("/sdk/v1/events")) {
            batches.add(body);
            batchParams.add(parseForm(exchange.getRequestURI().getRawQuery()));
            if (failBatches) {
                answer(exchange, 500, "{\"content\":\"error\"}");
                return;
            }
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                for (Iterator<String> keys = event.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, event.isNull(key) ? null : String.valueOf(event.get(key)));
                }
                events.add(map);
            }
            answer(exchange, 200, "{\"content\":\"ok\"}");
        } else if (path.equals("/v1.0/account/log")) {
            accountLogs.add(parseForm(body));
            answer(exchange, 200, "{\"code\":200,\"message\":\"success\"}");
        } else if (path.equals("/pay/ggdirectpay")) {
            paymentLogs.add(parseForm(body));
            answer(exchange, 200, "{\"code\":200,\"message\":\"success\"}");
        } else {
            answer(exchange, 404, "{\"code\":404,\"message\":\"unknown path " + path + "\"}");
        }
    }

    private static Map<String, String> parseForm(String text) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
