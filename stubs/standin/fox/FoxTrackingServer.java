package standin.fox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the F.O.X tracking server, the outside ad service that co.dalrizo reports installs,
 * deeplinks, sessions and device info to. It serves one registered app (id, key, salt) on
 * 127.0.0.1: POST /install, /session, /deeplink or /device_info with a JSON body carrying app_id,
 * app_key, package and the event named by the path, signed in X-Fox-Signature (hex HMAC-SHA256 of
 * the body with the salt). Good requests are recorded and answered 200 with JSON made from them;
 * others get 400 (malformed), 401 (wrong app, key or signature), 404 (unknown path) or 405.
 * Point the tracker at url() by a FoxConfig subclass that sets serverUrl.
 */
public final class FoxTrackingServer {

    private static final List<String> EVENTS = Arrays.asList("install", "session", "deeplink", "device_info");

    /** One accepted request: its event and the JSON body the tracker sent. */
    public static final class Request {
        public final String event;
        public final JSONObject body;

        Request(String event, JSONObject body) {
            this.event = event;
            this.body = body;
        }
    }

    private final int appId;
    private final String appKey;
    private final String appSalt;
    private final HttpServer server;
    private final List<Request> requests = new ArrayList<Request>();

    private FoxTrackingServer(int port, int appId, String appKey, String appSalt) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        this.appSalt = appSalt;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (Exception e) {
                    reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "{\"error\":\"bad request\"}");
                }
            }
        });
        server.start();
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one) for the app with this id, key and salt. */
    public static FoxTrackingServer start(int port, int appId, String appKey, String appSalt) throws IOException {
        return new FoxTrackingServer(port, appId, appKey, appSalt);
    }

    /** The base URL the tracker's serverUrl takes, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The accepted requests of one event, oldest first. */
    public synchronized List<Request> requests(String event) {
        List<Request> found = new ArrayList<Request>();
        for (Request request : requests) {
            if (request.event.equals(event)) {
                found.add(request);
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws Exception {
        String event = exchange.getRequestURI().getPath().substring(1);
        if (!EVENTS.contains(event)) {
            reply(exchange, HttpURLConnection.HTTP_NOT_FOUND, "{\"error\":\"unknown path\"}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, HttpURLConnection.HTTP_BAD_METHOD, "{\"error\":\"POST only\"}");
            return;
        }
        byte[] raw = read(exchange.getRequestBody());
        JSONObject body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        if (!event.equals(body.optString("event")) || body.optString("package").isEmpty()) {
            reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "{\"error\":\"event or package missing\"}");
            return;
        }
        String signature = exchange.getRequestHeaders().getFirst("X-Fox-Signature");
        if (body.optInt("app_id") != appId || !appKey.equals(body.optString("app_key"))
                || signature == null || !MessageDigest.isEqual(sign(raw), signature.getBytes(StandardCharsets.UTF_8))) {
            reply(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "{\"error\":\"unknown app or bad signature\"}");
            return;
        }

        int number;
        synchronized (this) {
            requests.add(new Request(event, body));
            number = requests.size();
        }
        JSONObject answer = new JSONObject();
        answer.put("status", "ok");
        answer.put("event", event);
        answer.put("app_id", appId);
        answer.put("package", body.getString("package"));
        answer.put("request_no", number);
        reply(exchange, HttpURLConnection.HTTP_OK, answer.toString());
    }

    private byte[] sign(byte[] body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSalt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int count;
        while ((count = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        return buffer.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
