/*
 * Talks to the account server with JSON over HTTP and keeps the session token and email in the
 * private "account" preferences file. Each instance method builds a body, or none for a GET, and
 * goes through call, which attaches the stored token and hands off to the static request. request
 * can also be called directly with a null token when there is no session yet. login and
 * acceptBrowser store a session answer, signedIn checks only for a stored token, and signout
 * empties the file.
 */
package in.swar.tuner;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account server's client: JSON over HTTP. The session (token and email) is kept in the app's
 * preferences, so it outlives a restart until signout().
 */
final class AccountClient {
    /**
     * The account server's address: the setting swar.server, which a run or a test points at this
     * machine.
     */
    static String server() { return System.getProperty("swar.server", "https://tuner.swar.in"); }

    /**
     * One preferences file named "account" holds just the "token" and "email" keys, so clearing it
     * ends the session.
     */
    private final SharedPreferences preferences;

    AccountClient(Context context) {
        preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /**
     * Only the token decides; a stored email without a token still counts as signed out.
     */
    boolean signedIn() { return preferences.getString("token", null) != null; }
    /**
     * Gives "" rather than null when no one is signed in.
     */
    String email() { return preferences.getString("email", ""); }

    /**
     * signup only picks the endpoint; both answers must carry "token" and "email" or acceptBrowser
     * throws.
     */
    void login(String email, String password, boolean signup) throws Exception {
        acceptBrowser(call(signup ? "/auth/signup" : "/auth/login",
            new JSONObject().put("email", email).put("password", password)));
    }
    JSONObject reset(String email) throws Exception { return call("/auth/reset", new JSONObject().put("email", email)); }
    /**
     * Keeps the session from a finished sign-in answer.
     */
    void acceptBrowser(JSONObject session) throws JSONException {
        // getString throws before apply() when either key is missing, so a partial answer never
        // leaves half a session stored.
        preferences.edit().putString("token", session.getString("token"))
            .putString("email", session.getString("email")).apply();
    }
    void signout() { preferences.edit().clear().apply(); }
    JSONObject verifyEmail() throws Exception { return call("/auth/verify", new JSONObject()); }
    /**
     * Passing null makes request send a GET; the other calls send an empty JSON object so they go
     * as POST.
     */
    JSONObject access() throws Exception { return call("/membership", null); }
    JSONObject refreshMembership() throws Exception { return call("/membership/refresh", new JSONObject()); }
    JSONObject checkout(String plan) throws Exception { return call("/checkout", new JSONObject().put("plan", plan)); }
    JSONObject renewPayment() throws Exception { return call("/renew", new JSONObject()); }
    JSONObject cancelSubscription(String id) throws Exception { return call("/cancel", new JSONObject().put("id", id)); }

    private JSONObject call(String path, JSONObject body) throws Exception {
        // The token is read on every call, so after signout the next request goes without an
        // Authorization header.
        return request(path, body, preferences.getString("token", null));
    }

    /**
     * GET when body is null, else POST. A refusal throws with the server's "error" message.
     */
    static JSONObject request(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
        try {
            // Both connecting and reading give up after 15 seconds, surfacing as an exception from
            // request.
            connection.setConnectTimeout(15_000); connection.setReadTimeout(15_000);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up are read from the error stream, which can be null, so the null
            // check below is needed.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                // Stops on a read of 0 or -1; the whole body is buffered before parsing.
                for (int n; (n = stream.read(buffer)) > 0; ) text.write(buffer, 0, n);
            }
            // An empty body becomes an empty object, so a bodyless success returns {} and a
            // bodyless refusal throws with a null message.
            JSONObject answer = text.size() == 0 ? new JSONObject() : new JSONObject(text.toString("UTF-8"));
            // The thrown message is the server's "error" text, or null when the answer has none.
            if (code >= 400) throw new IOException(answer.optString("error", null));
            return answer;
        } finally { connection.disconnect(); }
    }
}
