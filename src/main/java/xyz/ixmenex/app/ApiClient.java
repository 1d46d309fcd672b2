/*
 * Wraps the app's HTTPS JSON API in one shared instance: each operation hands a lambda to a single
 * background thread, which sends a request with cookies from an in-memory cookie store, reads a
 * size-capped body and parses it into a small result type, then posts the outcome to the main
 * looper through a Callback. Session state lives only in the CookieManager, so sign-in, later
 * calls and logout all depend on the same stored cookies. Sign-in takes two calls in order:
 * createChallenge returns a challenge id and server client id, and exchangeGoogleToken later sends
 * that id with an ID token. Planner saves send the caller's revision as an If-Match precondition,
 * and a 409 surfaces as PlannerConflictException carrying the server's planner when it can be
 * parsed.
 */
package xyz.ixmenex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    private static final String CHALLENGE_PATH = "/api/android/v1/auth/challenge";
    private static final String GOOGLE_PATH = "/api/android/v1/auth/google";
    private static final String TIME_PATH = "/api/android/v1/time";
    private static final String PLANNER_PATH = "/api/android/v1/planner";
    private static final String LOGOUT_PATH = "/api/android/v1/auth/logout";
    private static final String SESSION_COOKIE_NAME = "o.sid";
    /**
     * Cap of 8 × 1024 × 1024 = 8,388,608 bytes, checked by readBody against the running total so a
     * larger body fails instead of growing the buffer without limit.
     */
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;

    /**
     * Created eagerly; every caller shares one cookie store and one network thread.
     */
    private static final ApiClient INSTANCE = new ApiClient();

    private final CookieManager cookieManager;
    private final ExecutorService networkExecutor;
    private final Handler mainHandler;

    private ApiClient() {
        // A null store makes CookieManager use its default in-memory store, so cookies are lost
        // when the process ends; ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches
        // the responding host.
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        // One thread runs requests one at a time in submission order, so a logout queued after a
        // save starts only when the save has finished.
        networkExecutor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    static ApiClient getInstance() {
        return INSTANCE;
    }

    /**
     * True only while an unexpired cookie with the session name is held locally; it does not ask
     * the server whether the session is still valid.
     */
    boolean hasSessionCookie() {
        return sessionCookie() != null;
    }

    /**
     * Removes every stored cookie, not only the session one, and sends nothing to the server.
     */
    void clearLocalSession() {
        cookieManager.getCookieStore().removeAll();
    }

    private HttpCookie sessionCookie() {
        for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
            if (SESSION_COOKIE_NAME.equals(cookie.getName()) && !cookie.hasExpired()) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Accepts only 201; any other status, 200 included, becomes an error with the server's message
     * or the fallback, and all four fields must be non-blank or requiredString throws.
     */
    void createChallenge(Callback<Challenge> callback) {
        submit(
            () -> {
                Response response = request("POST", CHALLENGE_PATH, null);
                if (response.statusCode != 201) {
                    throw responseError(response, "Could not start Google sign-in.");
                }
                JSONObject json = parseObject(response);
                return new Challenge(
                    requiredString(json, "challengeId"),
                    requiredString(json, "nonce"),
                    requiredString(json, "expiresAt"),
                    requiredString(json, "serverClientId")
                );
            },
            callback
        );
    }

    void exchangeGoogleToken(String challengeId, String idToken, Callback<AuthResult> callback) {
        submit(
            () -> {
                JSONObject requestJson = new JSONObject();
                try {
                    requestJson.put("challengeId", challengeId);
                    requestJson.put("idToken", idToken);
                } catch (JSONException exception) {
                    throw new ApiException(0, "Could not prepare the sign-in request.", exception);
                }

                Response response = request("POST", GOOGLE_PATH, requestJson.toString());
                // The body is parsed before the status is checked, so a non-JSON error body fails
                // here with the invalid-response message rather than reaching responseError's
                // fallback.
                JSONObject json = parseObject(response);
                if (response.statusCode == 200) {
                    if (!"approved".equals(json.optString("status"))) {
                        throw new ApiException(response.statusCode, "The server returned an unexpected sign-in state.");
                    }
                    return AuthResult.approved(parseUser(json.optJSONObject("user")));
                }
                // A 202 yields a pending result with no user, using the server's message or the
                // default text.
                if (response.statusCode == 202) {
                    return AuthResult.pending(nonBlankOrDefault(
                        json.optString("message"),
                        "Your account is waiting for approval. Try again after it has been approved."
                    ));
                }
                throw responseError(response, "Google sign-in was not accepted.");
            },
            callback
        );
    }

    void fetchTime(Callback<TimeResult> callback) {
        submit(
            () -> {
                Response response = request("GET", TIME_PATH, null);
                if (response.statusCode != 200) {
                    throw responseError(response, "Could not fetch the current time.");
                }
                JSONObject json = parseObject(response);
                // time may be blank; isoTime falls back to it, so only both blank fails. Example:
                // time "10:30" with no isoTime gives isoTime "10:30".
                String time = nonBlankOrDefault(json.optString("time"), "");
                String isoTime = nonBlankOrDefault(json.optString("isoTime"), time);
                if (isoTime.isEmpty()) {
                    throw new ApiException(response.statusCode, "The time response was incomplete.");
                }
                // unixMs is -1 when absent or not numeric, and the user object is required.
                return new TimeResult(
                    time,
                    requiredString(json, "timezone"),
                    isoTime,
                    json.optLong("unixMs", -1L),
                    parseUser(json.optJSONObject("user"))
                );
            },
            callback
        );
    }

    void fetchPlanner(Callback<PlannerDocument> callback) {
        submit(
            () -> {
                Response response = request("GET", PLANNER_PATH, null);
                if (response.statusCode != 200) {
                    throw responseError(response, "Could not load the weekly planner.");
                }
                // parsePlanner hands the response ETag, or "" when absent, to
                // PlannerDocument.fromApi.
                return parsePlanner(response);
            },
            callback
        );
    }

    void savePlanner(PlannerDocument planner, String revision, Callback<PlannerDocument> callback) {
        submit(
            () -> {
                // The revision is trimmed and rejected when empty or containing CR, LF or a double
                // quote, because it is wrapped in quotes as the If-Match value and must stay a
                // single header line. Example: " abc " is sent as "abc" in quotes. The check runs
                // on the network thread, so the error still reaches the callback.
                String safeRevision = revision == null ? "" : revision.trim();
                if (safeRevision.isEmpty()
                    || safeRevision.indexOf('\r') >= 0
                    || safeRevision.indexOf('\n') >= 0
                    || safeRevision.indexOf('"') >= 0) {
                    throw new ApiException(0, "The planner revision is missing or invalid. Reload first.");
                }

                JSONObject requestJson = new JSONObject();
                try {
                    requestJson.put("planner", planner.toJson());
                    requestJson.put("revision", safeRevision);
                } catch (JSONException exception) {
                    throw new ApiException(0, "Could not prepare the planner update.", exception);
                }

                Response response = request(
                    "PUT",
                    PLANNER_PATH,
                    requestJson.toString(),
                    Collections.singletonMap("If-Match", "\"" + safeRevision + "\"")
                );
                if (response.statusCode == 200) {
                    return parsePlanner(response);
                }
                if (response.statusCode == 409) {
                    // On 409 the body is tried as a planner so the caller can see the server's
                    // copy; current stays null when that parse fails.
                    PlannerDocument current = null;
                    try {
                        current = parsePlanner(response);
                    } catch (ApiException ignored) {
                        // The conflict response may not carry a usable planner.
                    }
                    throw new PlannerConflictException(
                        responseMessage(response, "The planner changed somewhere else."),
                        current
                    );
                }
                throw responseError(response, "Could not save the planner.");
            },
            callback
        );
    }

    void logout(Callback<Void> callback) {
        submit(
            () -> {
                Response response = request("POST", LOGOUT_PATH, null);
                // Local cookies are cleared only after 200 or 204; on any other status or a
                // network failure they remain, so hasSessionCookie keeps returning true.
                if (response.statusCode == 204 || response.statusCode == 200) {
                    clearLocalSession();
                    return null;
                }
                throw responseError(response, "The server could not complete sign-out.");
            },
            callback
        );
    }

    /**
     * Exactly one of onSuccess or onError is posted to the main thread per task. Unchecked
     * exceptions, such as a failure inside PlannerDocument parsing, are wrapped as status-0
     * ApiExceptions so they reach the callback instead of leaving the task unreported.
     */
    private <T> void submit(Work<T> work, Callback<T> callback) {
        networkExecutor.execute(() -> {
            try {
                T result = work.run();
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (ApiException exception) {
                mainHandler.post(() -> callback.onError(exception));
            } catch (RuntimeException exception) {
                ApiException wrapped = new ApiException(
                    0,
                    "The app could not process the server response.",
                    exception
                );
                mainHandler.post(() -> callback.onError(wrapped));
            }
        });
    }

    private Response request(String method, String path, String jsonBody) throws ApiException {
        return request(method, path, jsonBody, Collections.emptyMap());
    }

    private Response request(
        String method,
        String path,
        String jsonBody,
        Map<String, String> requestHeaders
    ) throws ApiException {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(BuildConfig.API_BASE_URL + path);
            // The scheme check runs before openConnection, so the HttpsURLConnection cast below
            // cannot meet a plain HTTP connection.
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                throw new ApiException(0, "The API must use HTTPS.");
            }

            // The URI form is the key the cookie manager matches cookies against.
            URI uri = url.toURI();
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            // Redirects are returned as-is; a 3xx then fails each caller's status or JSON checks.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent", "Lakeview-Android/" + BuildConfig.VERSION_NAME);
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Cookies must be added before the body is written or the status read, since both open
            // the connection and request headers can no longer change.
            applyCookies(uri, connection);

            if (jsonBody != null) {
                byte[] bytes = jsonBody.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Content-Length is the UTF-8 byte count, not the character count: "é" is one
                // character but two bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }

            // getResponseCode sends the request; cookies are stored from every response, error
            // statuses included, so any reply can set or replace the session cookie.
            int statusCode = connection.getResponseCode();
            storeCookies(uri, connection);
            // For 400 and above the input stream throws, so the error stream is read; it may be
            // null when there is no body, giving "".
            InputStream stream = statusCode >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();
            String body = stream == null ? "" : readBody(stream);
            return new Response(statusCode, body, connection.getHeaderField("ETag"));
        } catch (ApiException exception) {
            // Rethrown unchanged so the scheme and size errors keep their own messages; only IO
            // and URI failures become the connectivity error below.
            throw exception;
        } catch (IOException | URISyntaxException exception) {
            throw new ApiException(
                0,
                "Could not reach api.lakeview.example. Check the internet connection and try again.",
                exception
            );
        } finally {
            if (connection != null) {
                // Runs on every path; the body has already been copied into a string by then.
                connection.disconnect();
            }
        }
    }

    private void applyCookies(URI uri, HttpsURLConnection connection) throws IOException {
        // The returned map holds Cookie header values whose domain, path and secure flag match the
        // URI; addRequestProperty appends rather than replacing.
        Map<String, List<String>> cookieHeaders = cookieManager.get(uri, Collections.emptyMap());
        for (Map.Entry<String, List<String>> header : cookieHeaders.entrySet()) {
            for (String value : header.getValue()) {
                connection.addRequestProperty(header.getKey(), value);
            }
        }
    }

    private void storeCookies(URI uri, HttpsURLConnection connection) throws IOException {
        // CookieManager picks the Set-Cookie headers out of the full header map.
        cookieManager.put(uri, connection.getHeaderFields());
    }

    /**
     * Reads 4 KiB chunks and checks the total before writing, so exactly 8,388,608 bytes passes
     * and one more byte throws. Decoding once at the end keeps multibyte characters split across
     * chunks intact, and both streams are closed, including the one passed in.
     */
    private static String readBody(InputStream stream) throws IOException, ApiException {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new ApiException(0, "The server response was unexpectedly large.");
                }
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static JSONObject parseObject(Response response) throws ApiException {
        try {
            // An empty body or a JSON array throws here, so an empty 204 body cannot be parsed as
            // an object; the response status is kept on the error.
            return new JSONObject(response.body);
        } catch (JSONException exception) {
            throw new ApiException(
                response.statusCode,
                "The server returned an invalid response.",
                exception
            );
        }
    }

    private static PlannerDocument parsePlanner(Response response) throws ApiException {
        try {
            return PlannerDocument.fromApi(parseObject(response), response.etag);
        } catch (JSONException exception) {
            throw new ApiException(
                response.statusCode,
                "The server returned an invalid planner document.",
                exception
            );
        }
    }

    private static User parseUser(JSONObject json) throws ApiException {
        // A missing user is reported with status 0 rather than the response status; email is
        // required while displayName and photo default to "".
        if (json == null) {
            throw new ApiException(0, "The server response did not identify the signed-in user.");
        }
        return new User(
            requiredString(json, "email"),
            nonBlankOrDefault(json.optString("displayName"), ""),
            nonBlankOrDefault(json.optString("photo"), "")
        );
    }

    private static String requiredString(JSONObject json, String key) throws ApiException {
        // A key that is missing, blank or the text "null" counts as missing, and the error uses
        // status 0.
        String value = nonBlankOrDefault(json.optString(key), "");
        if (value.isEmpty()) {
            throw new ApiException(0, "The server response was missing " + key + ".");
        }
        return value;
    }

    private static String nonBlankOrDefault(String value, String fallback) {
        // The "null" check catches a JSON null, which optString renders as that text. Non-blank
        // values are returned untrimmed: " Ann " stays " Ann ", while "  " gives the fallback.
        return value == null || value.trim().isEmpty() || "null".equals(value)
            ? fallback
            : value;
    }

    private static ApiException responseError(Response response, String fallback) {
        return new ApiException(response.statusCode, responseMessage(response, fallback));
    }

    private static String responseMessage(Response response, String fallback) {
        String message = fallback;
        try {
            JSONObject json = new JSONObject(response.body);
            // Prefers "message", then "error", then the fallback; {"error":"forbidden"} gives
            // "forbidden".
            message = nonBlankOrDefault(json.optString("message"), nonBlankOrDefault(json.optString("error"), fallback));
        } catch (JSONException ignored) {
            // Keep the fallback message when the body is not a JSON object.
        }
        return message;
    }

    /**
     * Unlike Callable, the only checked exception allowed is ApiException.
     */
    private interface Work<T> {
        T run() throws ApiException;
    }

    /**
     * submit calls both methods on the main thread.
     */
    interface Callback<T> {
        void onSuccess(T result);
        void onError(ApiException exception);
    }

    /**
     * Every field is non-blank; expiresAt is kept as the server's string without parsing.
     */
    static final class Challenge {
        final String challengeId;
        final String nonce;
        final String expiresAt;
        final String serverClientId;

        Challenge(String challengeId, String nonce, String expiresAt, String serverClientId) {
            this.challengeId = challengeId;
            this.nonce = nonce;
            this.expiresAt = expiresAt;
            this.serverClientId = serverClientId;
        }
    }

    /**
     * An approved result always has a user and an empty message; a pending one has no user.
     */
    static final class AuthResult {
        final boolean approved;
        final User user;
        final String message;

        private AuthResult(boolean approved, User user, String message) {
            this.approved = approved;
            this.user = user;
            this.message = message;
        }

        static AuthResult approved(User user) {
            return new AuthResult(true, user, "");
        }

        static AuthResult pending(String message) {
            return new AuthResult(false, null, message);
        }
    }

    static final class User {
        final String email;
        final String displayName;
        final String photo;

        User(String email, String displayName, String photo) {
            this.email = email;
            this.displayName = displayName;
            this.photo = photo;
        }
    }

    static final class TimeResult {
        final String time;
        final String timezone;
        final String isoTime;
        final long unixMs;
        final User user;

        TimeResult(String time, String timezone, String isoTime, long unixMs, User user) {
            this.time = time;
            this.timezone = timezone;
            this.isoTime = isoTime;
            this.unixMs = unixMs;
            this.user = user;
        }
    }

    /**
     * A statusCode of 0 is used where no HTTP status is attached, such as connectivity failures,
     * request preparation, oversized bodies and missing fields.
     */
    static class ApiException extends Exception {
        final int statusCode;

        ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        ApiException(int statusCode, String message, Throwable cause) {
            super(message, cause);
            this.statusCode = statusCode;
        }
    }

    /**
     * The status is always 409, and current may be null.
     */
    static final class PlannerConflictException extends ApiException {
        final PlannerDocument current;

        PlannerConflictException(String message, PlannerDocument current) {
            super(409, message);
            this.current = current;
        }
    }

    /**
     * body is never null because request substitutes "" for a missing stream, and etag becomes ""
     * when the header is absent.
     */
    private static final class Response {
        final int statusCode;
        final String body;
        final String etag;

        Response(int statusCode, String body, String etag) {
            this.statusCode = statusCode;
            this.body = body;
            this.etag = etag == null ? "" : etag;
        }
    }
}
