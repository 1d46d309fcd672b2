/*
 * Stand-in for the Lakeview API server (api.lakeview.example), which can't be had here: a small
 * HTTPS server with the six calls that ApiClient makes, its state in memory. It checks the unsigned
 * ID tokens that the stand-in Google sign-in makes, approves the accounts it is told to, and keeps
 * one weekly planner per user under a revision.
 *
 * Settings (system properties): lakeview.port (443), lakeview.keystore (target/stubs/server.p12,
 * password changeit, made by the build), lakeview.clientId (the server client id),
 * lakeview.approved (comma-separated emails, for main). It listens on the loopback address.
 */
package example.lakeview.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LakeviewServer {
    private static final String API = "/api/android/v1";
    private static final long CHALLENGE_MILLIS = 5 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String clientId = System.getProperty("lakeview.clientId", "lakeview-android.example");
    private final Set<String> approved;
    private final Map<String, JSONObject> challenges = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> planners = new HashMap<>();
    private final HttpsServer server;

    private LakeviewServer(String approvedEmails) throws IOException, GeneralSecurityException {
        approved = new HashSet<>(Arrays.asList(approvedEmails.split("\\s*,\\s*")));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("lakeview.keystore", "target/stubs/server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        int port = Integer.getInteger("lakeview.port", 443);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server that approves the given accounts (comma-separated emails).
     */
    public static LakeviewServer start(String approvedEmails) throws IOException, GeneralSecurityException {
        LakeviewServer lakeview = new LakeviewServer(approvedEmails);
        lakeview.server.start();
        return lakeview;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(System.getProperty("lakeview.approved", ""));
        System.out.println("Lakeview API stand-in on https://api.lakeview.example (loopback, port "
            + Integer.getInteger("lakeview.port", 443) + ")");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            switch (route) {
                case "POST " + API + "/auth/challenge":
                    challenge(exchange);
                    return;
                case "POST " + API + "/auth/google":
                    google(exchange);
                    return;
                case "GET " + API + "/time":
                case "GET " + API + "/planner":
                case "PUT " + API + "/planner":
                case "POST " + API + "/auth/logout":
                    break;
                default:
                    send(exchange, 404, new JSONObject().put("error", "Not found."));
                    return;
            }
            JSONObject user = sessionUser(exchange);
            if (user == null) {
                send(exchange, 401, new JSONObject().put("error", "Your session has ended. Sign in again."));
            } else if (route.endsWith("/time")) {
                time(exchange, user);
            } else if (route.startsWith("GET")) {
                sendPlanner(exchange, plannerOf(user));
            } else if (route.startsWith("PUT")) {
                savePlanner(exchange, user);
            } else {
                sessions.remove(sessionId(exchange));
                send(exchange, 204, null);
            }
        } catch (JSONException | IllegalArgumentException exception) {
            send(exchange, 400, message("The request was not understood: " + exception.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void challenge(HttpExchange exchange) throws IOException, JSONException {
        String id = randomToken();
        JSONObject challenge = new JSONObject()
            .put("challengeId", id)
            .put("nonce", randomToken())
            .put("expiresAt", Instant.ofEpochMilli(System.currentTimeMillis() + CHALLENGE_MILLIS).toString())
            .put("serverClientId", clientId);
        challenges.put(id, challenge);
        send(exchange, 201, challenge);
    }

    /**
     * The challenge is used up by the first exchange that names it, whatever the token.
     */
    private void google(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(body(exchange));
        JSONObject challenge = challenges.remove(request.optString("challengeId"));
        if (challenge == null || Instant.parse(challenge.getString("expiresAt")).isBefore(Instant.now())) {
            send(exchange, 400, message("The sign-in challenge is unknown, used or expired. Try again."));
            return;
        }
        String[] parts = request.optString("idToken").split("\\.");
        JSONObject claims = parts.length < 2 ? new JSONObject()
            : new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        String email = claims.optString("email");
        if (!clientId.equals(claims.optString("aud")) || !challenge.getString("nonce").equals(claims.optString("nonce"))
            || email.isEmpty() || claims.optLong("exp") * 1000 < System.currentTimeMillis()) {
            send(exchange, 400, message("The Google ID token is not valid for this sign-in."));
            return;
        }
        if (!approved.contains(email)) {
            send(exchange, 202, new JSONObject().put("status", "pending")
                .put("message", email + " is waiting for approval. Try again after it has been approved."));
            return;
        }
        JSONObject user = new JSONObject().put("email", email).put("displayName", claims.optString("name")).put("photo", "");
        String sessionId = randomToken();
        sessions.put(sessionId, user);
        exchange.getResponseHeaders().add("Set-Cookie", "o.sid=" + sessionId + "; Path=/; Secure; HttpOnly");
        send(exchange, 200, new JSONObject().put("status", "approved").put("user", user));
    }

    private void time(HttpExchange exchange, JSONObject user) throws IOException, JSONException {
        ZonedDateTime now = ZonedDateTime.now();
        send(exchange, 200, new JSONObject()
            .put("time", now.format(DateTimeFormatter.ofPattern("EEE d MMM yyyy, HH:mm", Locale.US)))
            .put("timezone", now.getZone().getId())
            .put("isoTime", now.toOffsetDateTime().toString())
            .put("unixMs", now.toInstant().toEpochMilli())
            .put("user", user));
    }

    /**
     * Stores the planner under the next revision when If-Match names the current one.
     */
    private void savePlanner(HttpExchange exchange, JSONObject user) throws IOException, JSONException {
        JSONObject planner = new JSONObject(body(exchange)).getJSONObject("planner");
        JSONObject entry = plannerOf(user);
        String revision = entry.getString("revision");
        if (!("\"" + revision + "\"").equals(exchange.getRequestHeaders().getFirst("If-Match"))) {
            send(exchange, 409, new JSONObject(entry.toString())
                .put("message", "The planner changed somewhere else. Its current version was loaded."));
            return;
        }
        sendPlanner(exchange, entry.put("planner", planner).put("revision", String.valueOf(Integer.parseInt(revision) + 1)));
    }

    private static void sendPlanner(HttpExchange exchange, JSONObject entry) throws IOException, JSONException {
        exchange.getResponseHeaders().set("ETag", "\"" + entry.getString("revision") + "\"");
        send(exchange, 200, entry);
    }

    /**
     * A user's first planner is made for the current week, Monday to Friday, with no tasks.
     */
    private JSONObject plannerOf(JSONObject user) throws JSONException {
        String email = user.getString("email");
        if (!planners.containsKey(email)) {
            LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            JSONObject week = new JSONObject()
                .put("id", "week-" + monday)
                .put("startsOn", monday.toString())
                .put("endsOn", monday.plusDays(4).toString())
                .put("label", "Week of " + monday.format(DateTimeFormatter.ofPattern("MMM d", Locale.US)));
            JSONArray areas = new JSONArray()
                .put(new JSONObject().put("id", "personal").put("name", "Personal").put("color", "#1e6fb5").put("order", 0))
                .put(new JSONObject().put("id", "work").put("name", "Work").put("color", "#b5651e").put("order", 1));
            JSONObject planner = new JSONObject().put("activeWeek", week).put("areas", areas)
                .put("tasks", new JSONArray()).put("updatedAt", Instant.now().toString());
            planners.put(email, new JSONObject().put("planner", planner).put("revision", "1"));
        }
        return planners.get(email);
    }

    private JSONObject sessionUser(HttpExchange exchange) {
        String sessionId = sessionId(exchange);
        return sessionId == null ? null : sessions.get(sessionId);
    }

    private static String sessionId(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Arrays.asList())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("o.sid")) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject message(String text) {
        return new JSONObject(Collections.singletonMap("message", text));
    }

    private static String randomToken() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
