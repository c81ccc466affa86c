// Stand-in for the service's backend API (everything ApiClient calls): accounts, tokens, subscription,
// countries and VPN sessions, kept in memory; HTTP on 127.0.0.1 plus a UDP responder as the AmneziaWG node.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    /* ---- config (tests may change these at any time) ---- */
    public volatile long accessTtlMillis = 15 * 60_000L;
    public volatile int maxFailedLogins = 5;           // per email, within failWindowMillis; then 429
    public volatile long failWindowMillis = 10 * 60_000L;
    public volatile int latestCode = 15;
    public volatile String downloadUrl = "https://service-site.example/download/quarono.apk";
    public volatile boolean mandatory = false;
    public volatile String countries = "[{\"countryCode\":\"DE\",\"recommended\":true,\"availableNodes\":3},"
            + "{\"countryCode\":\"NL\",\"recommended\":false,\"availableNodes\":2},"
            + "{\"countryCode\":\"US\",\"recommended\":false,\"availableNodes\":0}]";
    public volatile boolean offerAmneziaWg = true, offerReality = true, offerVlessXhttp = true;
    public volatile boolean awgReplies = true;         // false: the UDP node stays silent (handshake fails)
    public volatile int realityPort = 8443, xhttpPort = 8444;
    public volatile int subscriptionDays = 30;

    /* ---- observable state ---- */
    public final Map<String, String> lastCode = new ConcurrentHashMap<>();    // "outbox": email -> last code
    public final Map<String, String> vpnSessions = new ConcurrentHashMap<>(); // open sessionId -> email
    public final AtomicInteger udpPackets = new AtomicInteger();

    private static final class Account {
        String id, email, password, role; Instant expiresAt;
    }
    private static final class Session {
        final Account acc; boolean revoked; String vpnId;
        Session(Account a) { acc = a; }
    }
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> access = new HashMap<>(), refresh = new HashMap<>();
    private final Map<String, Long> accessExp = new HashMap<>();
    private final Map<String, long[]> failures = new HashMap<>();               // email -> {count, first}
    private final Map<String, String> handoffs = new HashMap<>();               // token -> email
    private final SecureRandom rnd = new SecureRandom();
    private final String serverPublicKey = x25519Public(), realityPublicKey;
    private final AtomicInteger nextClient = new AtomicInteger(2);
    private HttpServer http;
    private DatagramSocket udp;

    public ApiServer() {
        realityPublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(Base64.getDecoder().decode(x25519Public()));
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(s::udpLoop, "api-stub-awg");
        t.setDaemon(true);
        t.start();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public int udpPort() { return udp.getLocalPort(); }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    public synchronized void addAccount(String email, String password, String role) {
        Account a = account(email);
        a.password = password;
        a.role = role;
    }

    /** What the site's checkout does with a handoff token: activates a subscription. False if unknown/used. */
    public synchronized boolean pay(String handoffToken) {
        String email = handoffToken == null ? null : handoffs.remove(handoffToken);
        if (email == null) return false;
        accounts.get(email).expiresAt = Instant.now().plus(subscriptionDays, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        return true;
    }

    /** Revokes every session of the email server-side (its tokens then get 401). */
    public synchronized void revokeSessions(String email) {
        for (Session s : refresh.values()) if (s.acc.email.equals(email)) end(s);
        for (Session s : access.values()) if (s.acc.email.equals(email)) end(s);
        refresh.values().removeIf(s -> s.revoked);
    }

    /* ---------------- HTTP ---------------- */

    private static final class HttpError extends Exception {
        final int code;
        HttpError(int code, String error) { super(error); this.code = code; }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring(1);
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            out = route(route, body, ex.getRequestHeaders().getFirst("Authorization"));
        } catch (HttpError e) {
            code = e.code;
            out = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException e) {
            code = 400;
            out = "{\"error\":\"bad_json\"}";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private String route(String route, JSONObject b, String authz) throws HttpError, JSONException {
        switch (route) {
            case "POST auth/login": {
                String email = need(b, "email");
                long now = System.currentTimeMillis();
                long[] f = failures.get(email);
                if (f != null && now - f[1] > failWindowMillis) failures.remove(email);
                else if (f != null && f[0] >= maxFailedLogins) throw new HttpError(429, "too_many_attempts");
                Account a = accounts.get(email);
                if (a == null || a.password == null || !a.password.equals(need(b, "password"))) {
                    failures.computeIfAbsent(email, k -> new long[]{0, now})[0]++;
                    throw new HttpError(401, "invalid_credentials");
                }
                failures.remove(email);
                return tokens(new Session(a));
            }
            case "POST auth/request-code": {
                String email = need(b, "email");
                if (!email.contains("@")) throw new HttpError(400, "bad_email");
                String c = String.format("%06d", rnd.nextInt(1_000_000));
                lastCode.put(email, c);
                System.out.println("[mail] code for " + email + ": " + c);
                return "{\"ok\":true}";
            }
            case "POST auth/verify-code": {
                String email = need(b, "email");
                String c = lastCode.get(email);
                if (c == null || !c.equals(need(b, "code"))) throw new HttpError(401, "invalid_code");
                lastCode.remove(email);
                return tokens(new Session(account(email)));
            }
            case "POST auth/refresh": {
                Session s = refresh.remove(need(b, "refreshToken"));
                if (s == null || s.revoked) throw new HttpError(401, "invalid_refresh_token");
                return tokens(s);
            }
            case "GET app/version":
                return new JSONObject().put("latestCode", latestCode).put("downloadUrl", downloadUrl)
                        .put("mandatory", mandatory).toString();
            case "GET vpn/countries":
                return countries;
        }
        Session s = authz != null && authz.startsWith("Bearer ") ? access.get(authz.substring(7)) : null;
        if (s == null || s.revoked || accessExp.get(authz.substring(7)) < System.currentTimeMillis())
            throw new HttpError(401, "unauthorized");
        Account a = s.acc;
        switch (route) {
            case "POST auth/set-password": {
                String p = need(b, "password");
                if (p.length() < 8) throw new HttpError(400, "password_too_short");
                a.password = p;
                return "{\"ok\":true}";
            }
            case "POST auth/handoff": {
                String t = token();
                handoffs.put(t, a.email);
                return new JSONObject().put("token", t).toString();
            }
            case "POST auth/logout":
                end(s);
                refresh.values().removeIf(x -> x == s);
                return "{\"ok\":true}";
            case "GET me":
                return new JSONObject().put("id", a.id).put("email", a.email).put("role", a.role)
                        .put("hasPassword", a.password != null).toString();
            case "GET subscription/current": {
                if (a.expiresAt == null || a.expiresAt.isBefore(Instant.now())) return "{\"subscription\":null}";
                JSONObject sub = new JSONObject().put("status", "active").put("expiresAt", a.expiresAt.toString());
                return new JSONObject().put("subscription", sub).put("isTrial", false).toString();
            }
            case "POST vpn/connect":
                return connect(s, b);
            case "POST vpn/disconnect":
                if (s.vpnId != null) vpnSessions.remove(s.vpnId);
                s.vpnId = null;
                return "{\"ok\":true}";
        }
        throw new HttpError(404, "not_found");
    }

    private String connect(Session s, JSONObject b) throws HttpError, JSONException {
        if (s.acc.expiresAt == null || s.acc.expiresAt.isBefore(Instant.now())) throw new HttpError(402, "subscription_required");
        String cc = need(b, "countryCode");
        try {
            if (Base64.getDecoder().decode(need(b, "devicePublicKey")).length != 32) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "bad_device_public_key");
        }
        JSONObject country = null;
        JSONArray all = new JSONArray(countries);
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("countryCode").equals(cc)) country = all.getJSONObject(i);
        if (country == null) throw new HttpError(400, "unknown_country");
        if (country.optInt("availableNodes", 1) <= 0) throw new HttpError(409, "no_nodes_available");

        if (s.vpnId != null) vpnSessions.remove(s.vpnId);
        s.vpnId = UUID.randomUUID().toString();
        vpnSessions.put(s.vpnId, s.acc.email);
        String uuid = UUID.nameUUIDFromBytes(s.acc.id.getBytes(StandardCharsets.UTF_8)).toString();
        JSONArray ts = new JSONArray();
        if (offerAmneziaWg) ts.put(new JSONObject().put("protocol", "amneziawg")
                .put("serverPublicKey", serverPublicKey).put("endpoint", "127.0.0.1:" + udpPort())
                .put("address", "10.8.0." + (nextClient.getAndIncrement() % 250 + 2) + "/32")
                .put("dns", new JSONArray().put("10.8.0.1")).put("allowedIps", new JSONArray().put("0.0.0.0/0"))
                .put("obfuscation", new JSONObject().put("Jc", 4).put("Jmin", 40).put("Jmax", 70).put("S1", 52)
                        .put("S2", 93).put("H1", 1234567891L).put("H2", 2345678912L).put("H3", 3456789123L)
                        .put("H4", 4012345678L)));
        if (offerReality) ts.put(new JSONObject().put("protocol", "reality").put("server", "127.0.0.1")
                .put("port", realityPort).put("uuid", uuid).put("publicKey", realityPublicKey).put("shortId", "6ba85179e30d4fc2")
                .put("serverName", "reality.service.example").put("fingerprint", "chrome").put("flow", "xtls-rprx-vision"));
        if (offerVlessXhttp) ts.put(new JSONObject().put("protocol", "vless_xhttp").put("server", "localhost")
                .put("port", xhttpPort).put("uuid", uuid).put("path", "/xh").put("host", "cdn.service.example")
                .put("sni", "cdn.service.example").put("mode", "packet-up"));
        return new JSONObject().put("sessionId", s.vpnId).put("nodeId", cc.toLowerCase() + "-1")
                .put("countryCode", cc).put("transports", ts).toString();
    }

    /* ---------------- helpers ---------------- */

    private Account account(String email) {
        return accounts.computeIfAbsent(email, e -> {
            Account a = new Account();
            a.id = UUID.randomUUID().toString();
            a.email = e;
            a.role = "user";
            return a;
        });
    }

    /** Issues a new access/refresh pair for the session (a used refresh token was removed by the caller). */
    private String tokens(Session s) throws JSONException {
        String at = token(), rt = token();
        access.put(at, s);
        accessExp.put(at, System.currentTimeMillis() + accessTtlMillis);
        refresh.put(rt, s);
        return new JSONObject().put("accessToken", at).put("refreshToken", rt).toString();
    }

    private void end(Session s) {
        s.revoked = true;
        if (s.vpnId != null) vpnSessions.remove(s.vpnId);
        s.vpnId = null;
    }

    private String token() {
        byte[] b = new byte[24];
        rnd.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String need(JSONObject b, String key) throws HttpError {
        String v = b.optString(key, "");
        if (v.isEmpty()) throw new HttpError(400, "missing_" + key);
        return v;
    }

    private static String x25519Public() {
        try {
            byte[] enc = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
            return Base64.getEncoder().encodeToString(Arrays.copyOfRange(enc, enc.length - 32, enc.length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                udpPackets.incrementAndGet();
                if (!awgReplies) continue;
                byte[] reply = new byte[92];
                reply[0] = 2;
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }
}
