/*
 * Stands for the app's whole server side: the HTTPS API behind every host name the app writes
 * (stubs/hosts points them all at 127.0.0.1), on :443 and :8446, and the socket.io servers on
 * :3000 and :3100. State lives in memory, seeded from stubs/seed.json (or -Dstubs.seed); the TLS
 * key pair comes from the PKCS12 keystore -Dstubs.keystore (password "changeit") that the build
 * makes. Tests call start() once and reset() between tests; the other statics let a test do what
 * only the world outside the app could (read the SMS code, set the token lifetime, make a Google
 * ID token, see the feedback that arrived, take a service down).
 */
package in.talnonix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Backend {

    static final Object LOCK = new Object();
    private static final int[] HTTPS_PORTS = {443, 8446};
    private static final String KEYSTORE_PASSWORD = "changeit";
    /** The loopback address the hosts file points the app's host names at. */
    static final String ADDRESS = System.getProperty("stubs.address", "127.0.0.1");

    private static boolean started;
    private static State state;
    private static Router router;

    private Backend() {
    }

    /** Starts the servers and loads the seed; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        String keystore = System.getProperty("stubs.keystore");
        if (keystore == null) {
            throw new IllegalStateException("Set -Dstubs.keystore to the backend's PKCS12 keystore");
        }
        synchronized (LOCK) {
            state = State.load(seedPath());
        }
        router = new Router();
        AuthRoutes.register(router);
        AccountRoutes.register(router);
        DashboardRoutes.register(router);
        CallLogRoutes.register(router);
        LiveCallRoutes.register(router);
        ContactRoutes.register(router);
        RoutingRoutes.register(router);
        BillingRoutes.register(router);
        SignupServiceRoutes.register(router);
        try {
            SSLContext ssl = sslContext(keystore);
            for (int port : HTTPS_PORTS) {
                HttpsServer server = HttpsServer.create(new InetSocketAddress(ADDRESS, port), 64);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", Backend::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-" + port);
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            LiveSockets.start(keystore, KEYSTORE_PASSWORD);
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in backend could not start", e);
        }
        started = true;
    }

    /** Forgets every change, session and code, and loads the seed again. */
    public static void reset() {
        synchronized (LOCK) {
            state = State.load(seedPath());
        }
    }

    /** Lifetime of the access tokens issued from now on (default 3600 s; reset() restores it). */
    public static void setTokenLifetime(long seconds) {
        synchronized (LOCK) {
            state.tokenLifetimeSeconds = seconds;
        }
    }

    /** The service is down for these paths (each answered 503) until the next call or reset(). */
    public static void unavailable(String... paths) {
        synchronized (LOCK) {
            state.unavailable = List.of(paths);
        }
    }

    /** Adds a contact (number and name only) to a group of this account, as if made elsewhere. */
    public static void addContact(String loginId, int groupId, String number, String name) {
        synchronized (LOCK) {
            try {
                JSONObject account = state.account(loginId);
                JSONArray contacts = State.list(account, "contacts");
                String now = ContactRoutes.now();
                contacts.put(new JSONObject().put("id", state.newId(account, "contacts", 1)).put("contact_group_id", groupId)
                        .put("field_0", number).put("field_1", name)
                        .put("created_at", now).put("updated_at", now).put("deleted_at", JSONObject.NULL));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The last one-time code the service sent by SMS (4 digits, or 6 for the sign-up service). */
    public static String lastCodeSent() {
        synchronized (LOCK) {
            return state.lastCodeSent;
        }
    }

    /** The last feedback received: login_id, feedback_type, module_name, device_model, message. */
    public static Map<String, String> lastFeedback() {
        synchronized (LOCK) {
            return state.feedback.isEmpty() ? null : new HashMap<>(state.feedback.get(state.feedback.size() - 1));
        }
    }

    /**
     * A Google ID token for this email, as Google Sign-In hands it to the app: JWT-shaped, its
     * payload carrying the email claim the backend reads.
     */
    public static String googleIdToken(String email) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        try {
            String header = new JSONObject().put("alg", "RS256").put("typ", "JWT").toString();
            String payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("email", email)
                    .put("email_verified", true)
                    .put("exp", State.nowSeconds() + 3600)
                    .toString();
            return b64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString("google-signature".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static State state() {
        return state;
    }

    private static java.nio.file.Path seedPath() {
        return Paths.get(System.getProperty("stubs.seed", "stubs/seed.json"));
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            // Some hosts carry a path prefix (portal.example/api, customer.provider.example/api,
            // updates.example/api).
            if (path.equals("/api") || path.startsWith("/api/")) {
                path = path.substring(4);
            }
            byte[] bytes = readAll(exchange.getRequestBody());
            String text = new String(bytes, StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> body = new HashMap<>();
            Object json = null;
            if (!text.trim().isEmpty()) {
                if (contentType != null && contentType.toLowerCase().contains("json")) {
                    json = new JSONTokener(text).nextValue();
                    if (json instanceof JSONObject) {
                        JSONObject object = (JSONObject) json;
                        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            if (!object.isNull(key)) {
                                body.put(key, String.valueOf(object.get(key)));
                            }
                        }
                    }
                } else {
                    body = formFields(text);
                }
            }
            Map<String, String> query = formFields(exchange.getRequestURI().getRawQuery());
            synchronized (LOCK) {
                Call call = new Call(exchange.getRequestMethod().toUpperCase(), path, query, body, json,
                        exchange.getRequestHeaders(), state);
                reply = state.unavailable.contains(path) ? Reply.error(503, "Service unavailable") : router.dispatch(call);
            }
        } catch (Exception e) {
            System.err.println("[backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " failed");
            e.printStackTrace();
            reply = Reply.error(500, "Server error: " + e);
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toByteArray();
    }

    /** Fields of an application/x-www-form-urlencoded text (a body or a raw query). */
    private static Map<String, String> formFields(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated key (agents[]=a&agents[]=b) keeps every value, comma-separated.
            fields.merge(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8),
                    (a, b) -> a + "," + b);
        }
        return fields;
    }
}
