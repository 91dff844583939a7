/*
 * Serves every platform endpoint from one loopback HttpServer. exchange reads the request and
 * handle records it, then applies any failNext knob for the path and calls route. handle turns a
 * thrown Fail into a JSON error reply with the Fail's status, and any other runtime exception into
 * a 500. The state kept in this instance's maps is read and changed under its lock. The flows need
 * their calls in order: session_token issues the session key whose kid must sign the session
 * request. That request's login_hint must be an id_token that a consent authorize issued for that
 * same kid, and it can be used only once. begin_purchase must create an order before a receipt for
 * it is accepted.
 */
package standin.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game platform's servers the SDK talks to: the connect server (session token,
 * session, OAuth authorize and its browser and WebView pages, client updates, fire install,
 * purchase limit, debug session expiry), the API server (JSON-RPC remote notifications) and the
 * currency server (begin purchase, receipt, product chooser). One HTTP server on 127.0.0.1 plays
 * every origin for one registered client (id and secret as the host passes them to the SDK).
 * JWTs are HS256 as the SDK makes them: its assertions are checked with the client secret or with
 * the session key this server issued, and replies are signed the same way. Tokens, ids, codes and
 * session states are issued here and checked when they come back; bad input gets
 * {"error","error_description"} with a 4xx. Pages the SDK opens in a browser or a WebView answer
 * as if the user accepted at once (302 to the ralnevan-client callback); browse and callbackFor
 * follow them for a test. Written from the SDK's requesters.
 */
public final class PlatformServer implements AutoCloseable {

    /** One request as received, with the JWT it carried once verified, and the reply status. */
    public static final class Request {
        public final String method, path, body;
        public final Map<String, String> params = new LinkedHashMap<>();
        /** Header names in lower case. */
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> cookies = new LinkedHashMap<>();
        public JSONObject jwtHeader, claims;
        public int status;

        Request(String method, URI uri, Map<String, List<String>> hdrs, String body) {
            this.method = method;
            this.path = uri.getRawPath();
            this.body = body;
            for (Map.Entry<String, String> e : parseQuery(uri.getRawQuery()).entrySet()) params.put(e.getKey(), e.getValue());
            for (Map.Entry<String, List<String>> e : hdrs.entrySet()) {
                String k = e.getKey().toLowerCase();
                headers.put(k, String.join(k.equals("cookie") ? "; " : ",", e.getValue()));
            }
            parseCookies(headers.get("cookie"), cookies);
        }
    }

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8", body, location;
        final List<String> setCookies = new ArrayList<>();
    }

    private static final class Fail extends RuntimeException {
        final int status;
        final String error;

        Fail(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    private static final class User {
        final String id, nickname;
        String sessionState, level = "none";
        boolean consented, temporary, notify;
        JSONObject pushToken;

        User(String id, String nickname) {
            this.id = id;
            this.nickname = nickname;
        }
    }

    private static final String SID = "rlv_connect_sid";

    private final HttpServer http;
    private final String origin, clientId, trackingKey = "rlv_tracking_S", trackingValue;
    private final byte[] secret;
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 10000001;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>(); // sid -> user id
    private final Map<String, String> sessionKeys = new HashMap<>(); // jwk kid -> k
    private final Map<String, String[]> idTokens = new HashMap<>(); // -> user id, kid
    private final Map<String, String> accessTokens = new HashMap<>(); // -> user id
    private final Map<String, String> tickets = new HashMap<>(); // -> next location
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, String[]> orders = new HashMap<>(); // -> user id, sku
    private final Set<String> credited = new HashSet<>(), trackingValues = new HashSet<>();
    private final Map<String, String> browserCookies = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Object[]> failNext = new HashMap<>();
    private Integer nextReceiptStatus;
    private JSONObject rpcError, updatesClient, updatesUser;
    private boolean denyConsent, temporaryUsers;

    /** Starts on 127.0.0.1:port (0 = any free port) for the client the host registers. */
    public PlatformServer(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.secret = clientSecret.getBytes(StandardCharsets.UTF_8);
        this.trackingValue = newTrackingValue();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::exchange);
        http.start();
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String origin() {
        return origin;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** The game page's URL; loading it sets the tracking cookie. */
    public String gamePageUrl() {
        return origin + "/game";
    }

    /** Name and value of the tracking cookie the connect origin sets when the game page loads. */
    public String trackingCookieName() {
        return trackingKey;
    }

    public String trackingCookieValue() {
        return trackingValue;
    }

    /** The params of ralnevan.provideConfigs as the game page passes them. */
    public JSONObject provideConfigsParams() {
        JSONObject connect = urls("origin", "", "session_token_api", "/connect/session_token",
                "session_api", "/connect/session", "authorize", "/connect/authorize",
                "uninstall", "/connect/uninstall", "logout", "/connect/logout",
                "user_upgrade", "/connect/user_upgrade", "fire_install_api", "/connect/fire_install",
                "user_purchase_limit_api", "/connect/users/{user_id}/purchase_limit",
                "client_updates_api", "/connect/client_updates", "session_check", "/connect/session_check",
                "easy_registration", "/connect/easy_registration");
        JSONObject endpoints = obj("connect", connect,
                "widget", urls("origin", "", "choose_product", "/widget/choose_product", "invite", "/widget/invite"),
                "api", obj("v2", urls("origin", "", "jsonrpc", "/api/v2/jsonrpc")),
                "currency", urls("origin", "", "product", "/currency/product",
                        "begin_purchase", "/currency/begin_purchase", "purchase", "/currency/purchase"),
                "ralnevan", urls("origin", "", "term", "/ralnevan/term", "tokushouhou", "/ralnevan/tokushouhou",
                        "notes", "/ralnevan/notes", "faq", "/ralnevan/faq"));
        return obj("client_id", clientId, "endpoint_urls", endpoints, "cookie_configs", obj("tracking_cookie_key", trackingKey),
                "extra", obj("gcm_sender_id", "31415926535"));
    }

    /**
     * Opens url as the external browser does (its own cookie jar, kept between calls) and follows
     * the redirects; returns the first URL that leaves this server (the ralnevan-client callback).
     * A reply other than 302 throws IllegalStateException with its status and body.
     */
    public synchronized String browse(String url) {
        return follow(url, browserCookies);
    }

    /**
     * The URL a page loaded in the SDK's WebView (in-app consent, logout, uninstall, user_upgrade)
     * navigates to; webViewCookies as CookieManager.getCookie(origin()) gives them (may be null).
     */
    public String callbackFor(String pageUrl, String webViewCookies) {
        return follow(pageUrl, parseCookies(webViewCookies, new HashMap<>()));
    }

    /** Adds an item the currency server sells: item id (begin purchase key) and its Play SKU. */
    public synchronized PlatformServer addProduct(String itemId, String sku, String title, long priceMicros) {
        products.put(itemId, obj("product_id", sku, "item_id", itemId, "title", title,
                "price_micros", String.valueOf(priceMicros), "vc_unit_name", "coin"));
        return this;
    }

    /**
     * What the chooser page sends with ralnevan.ui.invokeChooseProductProcess when the user picks
     * itemId; checks the page URL's client_id and currency_token first (IllegalArgumentException).
     */
    public synchronized JSONObject chooseProduct(String chooserPageUrl, String itemId) {
        Map<String, String> q = parseQuery(URI.create(chooserPageUrl).getRawQuery());
        try {
            if (!clientId.equals(q.get("client_id"))) throw new Fail(400, "invalid_client", "unknown client_id");
            JSONObject request = verify(null, q.get("currency_token"), this::clientKey).optJSONObject("request");
            if (request == null || user(request.opt("user_id")) == null) throw new Fail(400, "invalid_request", "bad currency_token");
        } catch (Fail f) {
            throw new IllegalArgumentException(f.error + ": " + f.getMessage());
        }
        if (!products.containsKey(itemId)) throw new IllegalArgumentException("unknown item " + itemId);
        return products.get(itemId);
    }

    /** Test knob: the status of the next receipt reply (0, 100, 103, 104, 200, 500, ...). */
    public synchronized void nextReceiptStatus(int status) {
        nextReceiptStatus = status;
    }

    /** Test knob: the purchase limit API reports every user (existing and new) as temporary. */
    public synchronized void setTemporaryUsers(boolean temporary) {
        temporaryUsers = temporary;
        for (User u : users.values()) u.temporary = temporary;
    }

    /** Test knob: the client updates reply; user goes only to a request with a valid Bearer. */
    public synchronized void setClientUpdates(JSONObject client, JSONObject user) {
        updatesClient = client;
        updatesUser = user;
    }

    /** Test knob: every user's session_state changes, as after a login elsewhere. */
    public synchronized void changeSessionState() {
        for (User u : users.values()) u.sessionState = token();
    }

    /** Test knob: the next JSON-RPC call is answered with this error object. */
    public synchronized void failNextJsonRpc(int code, String message) {
        rpcError = obj("code", code, "message", message);
    }

    /** Test knob: the user refuses the next consent page (error=access_denied). */
    public synchronized void denyNextConsent() {
        denyConsent = true;
    }

    /** Test knob: the next request to path gets {"error":error,...} with httpStatus. */
    public synchronized void failNext(String path, int httpStatus, String error) {
        failNext.put(path, new Object[] {httpStatus, error});
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The last request to path, or null. */
    public synchronized Request last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).path.equals(path)) return requests.get(i);
        return null;
    }

    /** What the servers keep for a user, or null if unknown. */
    public synchronized JSONObject user(String userId) {
        User u = users.get(userId);
        if (u == null) return null;
        JSONArray bought = new JSONArray();
        for (String o : credited) if (orders.get(o)[0].equals(userId)) bought.put(o);
        return obj("nickname", u.nickname, "consented", u.consented, "temporary", u.temporary, "level", u.level,
                "session_state", u.sessionState, "push_token", u.pushToken, "notification_state", u.notify, "orders", bought);
    }

    // ---- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply = handle(new Request(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), body));
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
            for (String c : reply.setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * A browser follows other redirect codes and honours cookie paths and expiry. This follows
     * only 302, sends every jar cookie, and drops a cookie only on a literal Max-Age=0. After 20
     * hops it returns the current URL even if that URL is still on this server.
     */
    private String follow(String url, Map<String, String> jar) {
        for (int hops = 0; hops < 20 && url.startsWith(origin + "/"); hops++) {
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> c : jar.entrySet()) cookie.append(c.getKey()).append('=').append(c.getValue()).append("; ");
            Map<String, List<String>> hdrs = new HashMap<>();
            if (cookie.length() > 0) hdrs.put("Cookie", List.of(cookie.toString()));
            Reply reply = handle(new Request("GET", URI.create(url), hdrs, ""));
            for (String c : reply.setCookies) {
                String[] nv = c.split(";")[0].split("=", 2);
                if (c.contains("Max-Age=0")) jar.remove(nv[0]); else jar.put(nv[0], nv[1]);
            }
            if (reply.status != 302) throw new IllegalStateException("HTTP " + reply.status + " at " + url + ": " + reply.body);
            url = reply.location;
        }
        return url;
    }

    private synchronized Reply handle(Request r) {
        requests.add(r);
        Reply reply;
        try {
            Object[] fail = failNext.remove(r.path);
            if (fail != null) throw new Fail((Integer) fail[0], (String) fail[1], "failed by test");
            reply = route(r);
        } catch (Fail f) {
            reply = json(f.status, obj("error", f.error, "error_description", f.getMessage()));
        } catch (RuntimeException e) {
            reply = json(500, obj("error", "server_error", "error_description", String.valueOf(e)));
        }
        r.status = reply.status;
        return reply;
    }

    private Reply route(Request r) {
        String p = r.path;
        if (p.startsWith("/connect/users/") && p.endsWith("/purchase_limit")) {
            return purchaseLimit(r, p.substring(15, p.length() - 15));
        }
        switch (p) {
            case "/connect/session_token": return sessionToken(r);
            case "/connect/session": return session(r);
            case "/connect/authorize": return authorize(r);
            case "/connect/authorize/resume": {
                String next = tickets.remove(need(r, "ticket"));
                if (next == null) throw new Fail(400, "invalid_request", "unknown ticket");
                return redirect(new Reply(), next);
            }
            case "/connect/session_check": {
                checkClient(r, true);
                String when = need(r, "redirect_uri_when_exists_session"), other = need(r, "redirect_uri");
                return redirect(new Reply(), ours(userOf(r) != null ? when : other));
            }
            case "/connect/easy_registration": return easyRegistration(r);
            case "/connect/logout": case "/connect/uninstall": case "/connect/user_upgrade": return page(r);
            case "/connect/client_updates": return clientUpdates(r);
            case "/connect/fire_install": return fireInstall(r);
            case "/api/v2/jsonrpc": return jsonRpc(r);
            case "/currency/begin_purchase": return beginPurchase(r);
            case "/currency/purchase": return receipt(r);
            case "/debug/session/expire": {
                String sid = r.cookies.get(SID);
                if (sid == null || sessions.remove(sid) == null) throw new Fail(400, "invalid_request", "no session");
                Reply reply = json(200, obj("expired", true));
                reply.setCookies.add(SID + "=; Max-Age=0; Path=/");
                return reply;
            }
            case "/game": case "/connect/track": {
                Reply reply = html();
                String value = p.equals("/game") ? trackingValue : newTrackingValue();
                reply.setCookies.add(trackingKey + "=" + value + "; Max-Age=3153600000; Path=/");
                return reply;
            }
            default:
                // Widget, ralnevan document, product and redirect pages all return the same
                // placeholder HTML, with none of a real page's content or script. chooseProduct
                // supplies what the chooser page would send.
                if (p.equals("/android/redirect") || p.startsWith("/widget/") || p.startsWith("/ralnevan/") || p.equals("/currency/product")) return html();
                throw new Fail(404, "not_found", "no endpoint " + p);
        }
    }

    // ---- connect: tokens and sessions

    private Reply sessionToken(Request r) {
        method(r, "POST");
        verify(r, r.body, this::clientKey);
        String kid = token(), k = token();
        sessionKeys.put(kid, k);
        return jwt(obj("iss", origin, "aud", clientId, "iat", now(), "jwk", obj("kty", "oct", "kid", kid, "k", k)), clientId, secret);
    }

    private Reply session(Request r) {
        method(r, "POST");
        JSONObject claims = verify(r, r.body, this::sessionKey);
        String hint = claims.optString("login_hint", null);
        if (hint == null) throw new Fail(400, "invalid_request", "login_hint is missing");
        String kid = r.jwtHeader.optString("kid");
        String[] grant = idTokens.get(hint);
        if (grant == null || !kid.equals(grant[1])) throw new Fail(400, "invalid_grant", "unknown login_hint");
        idTokens.remove(hint);
        User u = users.get(grant[0]);
        JSONObject cookie = obj("name", SID, "value", newSession(u), "path", "/", "maxAge", 86400);
        JSONObject session = obj("url", origin + "/", "cookies", new JSONArray().put(cookie), "session_state", u.sessionState);
        return jwt(obj("iss", origin, "aud", clientId, "iat", now(), "sub", u.id, "session", session), kid, sessionKey(kid));
    }

    private Reply authorize(Request r) {
        method(r, "GET");
        checkClient(r, true);
        need(r, "sdk_name");
        need(r, "package");
        String prompt = need(r, "prompt");
        User u = userOf(r);
        if (prompt.equals("none")) {
            String next = origin + "/android/redirect?" + (u == null ? error("login_required", "no login session")
                    : !u.consented ? error("consent_required", "the user has not consented") : grant(u, null, true));
            next += state(r);
            String ticket = token();
            tickets.put(ticket, next);
            return redirect(new Reply(), origin + "/connect/authorize/resume?ticket=" + ticket);
        }
        if (!prompt.equals("consent")) throw new Fail(400, "invalid_request", "prompt " + prompt);
        String kid = r.params.get("session_token_kid");
        if (kid != null && !sessionKeys.containsKey(kid)) {
            return redirect(new Reply(), callback("authorization_response_callback", error("invalid_request", "unknown session_token_kid") + state(r)));
        }
        Reply reply = new Reply();
        if (u == null) { // stands in for the login form
            u = newUser(null);
            reply.setCookies.add(SID + "=" + newSession(u) + "; Path=/");
        }
        String query;
        // Unless denyNextConsent was called, consent is recorded and granted with no page shown,
        // where a real consent page waits for the user's answer. The denial knob clears after one
        // use.
        if (denyConsent) {
            denyConsent = false;
            query = error("access_denied", "the user refused");
        } else {
            u.consented = true;
            query = grant(u, kid, false);
        }
        return redirect(reply, callback("authorization_response_callback", query + state(r)));
    }

    private Reply easyRegistration(Request r) {
        method(r, "GET");
        String next = ours(need(r, "post_register_redirect_uri"));
        JSONObject claims = verify(r, need(r, "register_token"), this::sessionKey);
        User u = newUser(claims.optString("nickname", null));
        Reply reply = new Reply();
        reply.setCookies.add(SID + "=" + newSession(u) + "; Path=/");
        return redirect(reply, next);
    }

    /** Logout, uninstall and user_upgrade pages, answered as accepted by the user. */
    private Reply page(Request r) {
        method(r, "GET");
        checkClient(r, false);
        need(r, "sdk_name");
        need(r, "package");
        String name = r.path.substring(9);
        String sid = r.cookies.get(SID);
        User u = userOf(r);
        Reply reply = new Reply();
        String query;
        if (name.equals("logout")) {
            if (sid != null && sessions.remove(sid) != null) u.sessionState = token();
            reply.setCookies.add(SID + "=; Max-Age=0; Path=/");
            query = "result=logged_out";
        } else if (u == null) {
            query = error("login_required", "no login session");
        } else if (name.equals("uninstall")) {
            u.consented = false;
            query = "result=uninstalled";
        } else {
            u.temporary = false;
            query = "result=upgraded";
        }
        return redirect(reply, callback(name + "_response_callback", query + state(r)));
    }

    private Reply clientUpdates(Request r) {
        method(r, "GET");
        for (String k : new String[] {"event", "sdk_name", "package", "build_version", "os_version"}) need(r, k);
        User u = r.headers.containsKey("authorization") ? bearer(r) : null;
        JSONObject body = new JSONObject();
        if (updatesClient != null) put(body, "client", updatesClient);
        if (u != null && updatesUser != null) put(body, "user", updatesUser);
        return json(200, body);
    }

    private Reply fireInstall(Request r) {
        method(r, "GET");
        checkClient(r, true);
        need(r, "sdk_name");
        need(r, "package");
        if (trackingValues.contains(r.params.get("tracking_cookie_in_app_webview"))) return json(200, obj("isLaunchBrowser", false));
        return json(200, obj("isLaunchBrowser", true, "trackingUrl", origin + "/connect/track?client_id=" + enc(clientId)));
    }

    private Reply purchaseLimit(Request r, String userId) {
        User u = bearer(r);
        if (!u.id.equals(userId)) throw new Fail(403, "access_denied", "not this user's limit");
        if (r.method.equals("GET")) return json(200, obj("is_temporary", u.temporary, "level", u.level));
        method(r, "POST");
        String level;
        try {
            level = new JSONObject(r.body).optString("level");
        } catch (JSONException e) {
            throw new Fail(400, "invalid_request", "body is not JSON");
        }
        if (!level.matches("high|low|none")) throw new Fail(400, "invalid_request", "level " + level);
        u.level = level;
        return json(200, obj("level", level));
    }

    // ---- API: JSON-RPC

    private Reply jsonRpc(Request r) {
        method(r, "POST");
        JSONObject call, params;
        try {
            call = new JSONObject(r.body);
        } catch (JSONException e) {
            return rpc(null, null, -32700, "parse error");
        }
        Object id = call.opt("id");
        String m = call.optString("method");
        if (rpcError != null) {
            JSONObject e = rpcError;
            rpcError = null;
            return rpc(id, null, e.optInt("code"), e.optString("message"));
        }
        if (!"2.0".equals(call.optString("jsonrpc")) || (params = call.optJSONObject("params")) == null) return rpc(id, null, -32600, "invalid request");
        User u;
        try {
            u = bearer(r);
        } catch (Fail f) {
            return rpc(id, null, 401, f.getMessage());
        }
        boolean ok = "@app".equals(params.optString("appId")) && "@me".equals(params.optString("userId"));
        switch (m) {
            case "remotenotification.updateToken":
                JSONObject t = params.optJSONObject("token");
                if (!ok || t == null || !t.has("token") || !t.has("packageSha1") || !t.has("appVersion") || !"GCM".equals(t.optString("type"))) break;
                u.pushToken = t;
                return rpc(id, obj("token", t.optString("token")), 0, null);
            case "remotenotification.getConfig":
                if (!ok || params.optJSONArray("fields") == null) break;
                return rpc(id, obj("state", u.notify), 0, null);
            case "remotenotification.updateConfig":
                JSONObject c = params.optJSONObject("config");
                if (!ok || c == null || !(c.opt("state") instanceof Boolean)) break;
                u.notify = c.optBoolean("state");
                return rpc(id, obj("state", u.notify), 0, null);
            default:
                return rpc(id, null, -32601, "method not found: " + m);
        }
        return rpc(id, null, -32602, "invalid params");
    }

    private Reply rpc(Object id, JSONObject result, int code, String message) {
        JSONObject o = obj("jsonrpc", "2.0", "id", id == null ? JSONObject.NULL : id);
        return json(200, result != null ? put(o, "result", result) : put(o, "error", obj("code", code, "message", message)));
    }

    // ---- currency

    private Reply beginPurchase(Request r) {
        method(r, "POST");
        if (!String.valueOf(r.headers.get("content-type")).startsWith("application/jwt")) throw new Fail(400, "invalid_request", "not application/jwt");
        JSONObject req = verify(r, r.body, this::clientKey).optJSONObject("request");
        if (req == null || !"4".equals(req.optString("type")) || !req.has("key")) throw new Fail(400, "invalid_request", "bad request claim");
        User u = user(req.opt("user_id"));
        JSONObject product = products.get(req.optString("key"));
        if (u == null) return json(200, obj("status", 2, "message", "unknown user"));
        if (product == null) return json(200, obj("status", 1, "message", "unknown item"));
        String orderId = "ord-" + token();
        orders.put(orderId, new String[] {u.id, product.optString("product_id")});
        return json(200, obj("status", 0, "message", "ok", "product_id", product.optString("product_id"),
                "order_id", orderId, "unit_price", product.optString("price_micros")));
    }

    /** 0 accepted, 200 already credited, 100 bad request, 103 purchase data not of a begun order, 104 bad JWT. */
    private Reply receipt(Request r) {
        method(r, "POST");
        int status, computed;
        String order = null;
        try {
            JSONObject req = verify(r, r.body, this::clientKey).optJSONObject("request");
            status = 100;
            if (req != null && "google_checkout_v3".equals(req.optString("method")) && clientId.equals(req.optString("app_id"))
                    && "4".equals(req.optString("type")) && req.has("sdk_version") && req.has("sdk_type")
                    && user(req.optString("user_id")) != null && req.has("signed_data") && req.has("signature")) {
                status = 103;
                try {
                    JSONObject data = new JSONObject(req.getString("signed_data"));
                    order = new JSONObject(data.getString("developerPayload")).getString("key");
                    String[] o = orders.get(order);
                    if (o != null && o[0].equals(req.optString("user_id")) && o[1].equals(data.getString("productId"))
                            && req.optString("signature").length() > 0) {
                        status = credited.contains(order) ? 200 : 0;
                    }
                } catch (JSONException e) {
                    status = 103;
                }
            }
        } catch (Fail f) {
            status = 104;
        }
        computed = status;
        if (nextReceiptStatus != null) status = nextReceiptStatus;
        nextReceiptStatus = null;
        // A forced status from nextReceiptStatus is returned as given. The order is credited only
        // when both the forced and the computed status are 0, so forcing 0 on an invalid receipt
        // credits nothing.
        if (status == 0 && computed == 0) credited.add(order);
        return json(200, obj("status", status, "message", status == 0 ? "ok" : "status " + status));
    }

    // ---- helpers

    private JSONObject verify(Request r, String jwt, Function<String, byte[]> keys) {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.", -1);
        if (parts.length != 3) throw new Fail(400, "invalid_request", "malformed JWT");
        JSONObject header, claims;
        try {
            header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new Fail(400, "invalid_request", "malformed JWT");
        }
        if (!"HS256".equals(header.optString("alg"))) throw new Fail(400, "invalid_request", "alg must be HS256");
        byte[] key = keys.apply(header.optString("kid"));
        if (key == null) throw new Fail(401, "invalid_client", "unknown kid");
        byte[] sig;
        try {
            sig = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            sig = new byte[0];
        }
        if (!MessageDigest.isEqual(sig, hmac(key, parts[0] + "." + parts[1]))) throw new Fail(401, "invalid_client", "bad signature");
        for (String c : new String[] {"jti", "iss", "aud", "sub", "iat"}) {
            if (!claims.has(c)) throw new Fail(400, "invalid_request", "claim " + c + " is missing");
        }
        if (!origin.equals(claims.optString("aud"))) throw new Fail(400, "invalid_request", "aud is not " + origin);
        if (!clientId.equals(claims.optString("sub"))) throw new Fail(400, "invalid_client", "unknown sub");
        if (r != null) {
            r.jwtHeader = header;
            r.claims = claims;
        }
        return claims;
    }

    private byte[] clientKey(String kid) {
        return clientId.equals(kid) ? secret : null;
    }

    private byte[] sessionKey(String kid) {
        String k = sessionKeys.get(kid);
        return k == null ? null : k.getBytes(StandardCharsets.UTF_8);
    }

    private Reply jwt(JSONObject claims, String kid, byte[] key) {
        String signing = b64(obj("alg", "HS256", "typ", "JWT", "kid", kid).toString().getBytes(StandardCharsets.UTF_8))
                + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Reply reply = new Reply();
        reply.type = "application/jwt";
        reply.body = signing + "." + b64(hmac(key, signing));
        return reply;
    }

    /** Issues code, id_token, access_token and session_state; with split, the tokens go in the fragment. */
    private String grant(User u, String kid, boolean split) {
        String idToken = jwt(obj("iss", origin, "aud", clientId, "sub", u.id, "iat", now(), "exp", now() + 600), clientId, secret).body;
        idTokens.put(idToken, new String[] {u.id, kid});
        String access = token();
        accessTokens.put(access, u.id);
        String tokens = "id_token=" + idToken + "&access_token=" + access;
        return "code=" + token() + "&session_state=" + u.sessionState + (split ? "#" : "&") + tokens;
    }

    private User bearer(Request r) {
        String auth = String.valueOf(r.headers.get("authorization"));
        String userId = auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (userId == null) throw new Fail(401, "invalid_token", "unknown access token");
        return users.get(userId);
    }

    private User userOf(Request r) {
        String userId = sessions.get(r.cookies.get(SID));
        return userId == null ? null : users.get(userId);
    }

    private User user(Object id) {
        return id == null ? null : users.get(String.valueOf(id));
    }

    private User newUser(String nickname) {
        User u = new User(String.valueOf(nextUserId++), nickname);
        u.sessionState = token();
        u.temporary = temporaryUsers;
        users.put(u.id, u);
        return u;
    }

    private String newSession(User u) {
        String sid = token();
        sessions.put(sid, u.id);
        return sid;
    }

    private synchronized String newTrackingValue() {
        String v = token();
        trackingValues.add(v);
        return v;
    }

    private void checkClient(Request r, boolean required) {
        String id = r.params.get("client_id");
        if (id == null && required) throw new Fail(400, "invalid_request", "client_id is missing");
        if (id != null && !id.equals(clientId)) throw new Fail(400, "invalid_client", "unknown client_id");
    }

    private static String need(Request r, String name) {
        String v = r.params.get(name);
        if (v == null || v.isEmpty()) throw new Fail(400, "invalid_request", name + " is missing");
        return v;
    }

    private static void method(Request r, String method) {
        if (!r.method.equals(method)) throw new Fail(405, "invalid_request", "use " + method);
    }

    private String ours(String url) {
        if (!url.startsWith(origin + "/")) throw new Fail(400, "invalid_request", "redirect outside " + origin);
        return url;
    }

    private String callback(String path, String query) {
        return "ralnevan-client://" + clientId + "/" + path + "?" + query;
    }

    private static String error(String error, String description) {
        return "error=" + error + "&error_description=" + enc(description);
    }

    private static String state(Request r) {
        String s = r.params.get("state");
        return s == null ? "" : "&state=" + enc(s);
    }

    private static Reply redirect(Reply reply, String location) {
        reply.status = 302;
        reply.location = location;
        reply.type = "text/plain";
        reply.body = "Found"; // an error status needs a body for the SDK's HTTP client
        return reply;
    }

    private static Reply json(int status, JSONObject body) {
        Reply reply = new Reply();
        reply.status = status;
        reply.body = body.toString();
        return reply;
    }

    private static Reply html() {
        Reply reply = new Reply();
        reply.type = "text/html; charset=utf-8";
        reply.body = "<html><body>stand-in page</body></html>";
        return reply;
    }

    private JSONObject urls(String... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(o, pairs[i], origin + pairs[i + 1]);
        return o;
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(o, (String) pairs[i], pairs[i + 1]);
        return o;
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<String, String> parseCookies(String header, Map<String, String> into) {
        if (header != null) for (String part : header.split(";")) {
            int i = part.indexOf('=');
            if (i > 0) into.put(part.substring(0, i).trim(), part.substring(i + 1).trim());
        }
        return into;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (part.isEmpty()) continue;
            q.put(dec(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : dec(part.substring(i + 1)));
        }
        return q;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b64(b);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
