// Stand-in for Facebook's Graph server (a sign-in service) on this Robolectric host: an https URL
// handler, set once for the JVM, answers requests to the Graph host in this process and hands
// every other host to the JDK's own https handler (so those still go to the closed port). It keeps
// its users (access token -> id and profile fields), added by a test's or the start's own call,
// answers /me with the fields the request asks for, and a token it does not know with Graph's
// OAuthException (code 190).
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Graph, which serves many nodes and edges, only a GET of /me, with or without a version
 * prefix, gets an answer here; any other method or path gets a GraphMethodException of code 100.
 */
public class GraphServer {
    private static final String HOST = "graph.facebook.com";
    private static final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
    private static boolean installed;

    /** Adds a user whose access token is token; profile holds its fields besides the id. */
    public static void addUser(String token, String id, Map<String, String> profile) throws Exception {
        install();
        JSONObject user = new JSONObject(profile);
        user.put("id", id);
        users.put(token, user);
    }

    private static synchronized void install() throws IOException {
        if (installed) return;
        // Made before the factory is set, so it keeps the JDK's https handler for the other hosts.
        final URL jdkHttps = new URL("https://localhost/");
        final URLStreamHandler handler = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return HOST.equalsIgnoreCase(u.getHost()) ? new Request(u) : new URL(jdkHttps, u.toExternalForm()).openConnection();
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? handler : null);
        installed = true;
        System.out.println("[graph] answering https://" + HOST);
    }

    /** One request to the Graph host, answered when its response is first read. */
    static class Request extends HttpURLConnection {
        private byte[] answer;

        Request(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() {
            connected = true;
            // The request body is thrown away, so parameters sent in a POST body never reach
            // answer(), where the JDK's connection would send them.
            return OutputStream.nullOutputStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            answer();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            answer();
            if (responseCode >= 400) throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
            return new ByteArrayInputStream(answer);
        }

        @Override
        public InputStream getErrorStream() {
            return answer != null && responseCode >= 400 ? new ByteArrayInputStream(answer) : null;
        }

        private synchronized void answer() throws IOException {
            if (answer != null) return;
            connected = true;
            Map<String, String> params = query(url.getQuery());
            String path = url.getPath().replaceFirst("^/v[0-9.]+", "");
            JSONObject json;
            try {
                if (!"GET".equals(method) || !path.matches("/me/?")) {
                    json = error("Unsupported " + method.toLowerCase() + " request.", "GraphMethodException", 100);
                } else {
                    JSONObject user = users.get(String.valueOf(params.get("access_token")));
                    json = user == null ? error("Invalid OAuth access token.", "OAuthException", 190) : fields(user, params.get("fields"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            responseCode = json.has("error") ? 400 : 200;
            answer = json.toString().getBytes(StandardCharsets.UTF_8);
            System.out.println("[graph] " + method + " " + path + " " + params.keySet() + " -> " + responseCode + " " + json);
        }

        /** The user's fields that the request names (Graph's id and name when it names none). */
        private static JSONObject fields(JSONObject user, String fields) throws JSONException {
            JSONObject result = new JSONObject();
            for (String field : (fields == null ? "id,name" : fields).split(",")) {
                // A field the user lacks is left out with no error, whatever its name; Graph
                // instead answers a field name that does not exist on the node with an error of
                // code 100.
                if (user.has(field.trim())) result.put(field.trim(), user.get(field.trim()));
            }
            return result;
        }

        private static JSONObject error(String message, String type, int code) throws JSONException {
            JSONObject error = new JSONObject();
            error.put("message", message);
            error.put("type", type);
            error.put("code", code);
            return new JSONObject().put("error", error);
        }

        private static Map<String, String> query(String query) {
            Map<String, String> params = new HashMap<String, String>();
            if (query == null) return params;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return params;
        }
    }
}
