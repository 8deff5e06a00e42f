/*
 * Stand-in for the account server (sign-in and billing), which can't be had here: small, in
 * memory, on 127.0.0.1. It answers unpaid; only a test's own call to pay() marks a payment made.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountServer {
    private static final class Account {
        String password;
        long paidUntil;
        final List<JSONObject> subscriptions = new ArrayList<>();
    }

    private static final class Refusal extends Exception {
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Browser sign-ins by id: the email once the page has finished it, else "". */
    private final Map<String, String> browser = new HashMap<>();
    private final HttpServer http;
    private int orders;

    public AccountServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** A payment made: the account's new subscriptions become active and access runs for paidMs from now (less than 0: ran out). */
    public synchronized void pay(String email, long paidMs) {
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        account.paidUntil = System.currentTimeMillis() + paidMs;
        for (JSONObject item : account.subscriptions)
            if (item.optString("status").equals("created")) put(item, "status", "active");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) { answer = route(exchange, body.isEmpty() ? new JSONObject() : new JSONObject(body)); }
        } catch (Refusal refusal) {
            code = refusal.code;
            answer = put(new JSONObject(), "error", refusal.getMessage());
        } catch (Exception error) {
            code = 400;
            answer = put(new JSONObject(), "error", "Bad request.");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/html" : "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** The answer for one request: JSON, or the browser sign-in page's HTML. */
    private Object route(HttpExchange exchange, JSONObject in) throws Exception {
        String email = in.optString("email").trim().toLowerCase(Locale.ROOT);
        switch (exchange.getRequestURI().getPath()) {
            case "/auth/signup":
                if (email.isEmpty()) throw new Refusal(400, "Enter your email address.");
                if (in.optString("password").length() < 6) throw new Refusal(400, "Password must be at least 6 characters.");
                if (accounts.containsKey(email)) throw new Refusal(409, "An account with this email already exists.");
                Account created = new Account();
                created.password = in.optString("password");
                accounts.put(email, created);
                return session(email);
            case "/auth/login":
                if (email.isEmpty()) throw new Refusal(400, "Enter your email address.");
                if (!accounts.containsKey(email)) throw new Refusal(404, "No account found for this email.");
                if (!in.optString("password").equals(accounts.get(email).password)) throw new Refusal(401, "Incorrect password.");
                return session(email);
            case "/auth/reset":
                if (email.isEmpty()) throw new Refusal(400, "Enter your email address.");
                return new JSONObject();
            case "/auth/browser":
                String id = UUID.randomUUID().toString();
                browser.put(id, "");
                return new JSONObject().put("id", id).put("url", url() + "/auth/browser/page?id=" + id);
            case "/auth/browser/page":
                // The page asks for the Google account; its form sends it back here, which finishes the sign-in.
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String google = query.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
                if (!browser.containsKey(query.get("id"))) throw new Refusal(404, "Google sign-in expired. Please try again.");
                if (google.isEmpty()) return "<form><input type=hidden name=id value=" + query.get("id")
                    + "><input name=email placeholder='Google email'><button>Continue</button></form>";
                accounts.putIfAbsent(google, new Account());
                browser.put(query.get("id"), google);
                return "<p>Signed in. Return to the app.</p>";
            case "/auth/browser/poll":
                String finished = browser.get(in.optString("id"));
                if (finished == null) throw new Refusal(404, "Google sign-in expired. Please try again.");
                if (finished.isEmpty()) return new JSONObject().put("pending", true);
                browser.remove(in.optString("id"));
                return session(finished);
            default:
                return member(exchange.getRequestURI().getPath(), in, signedIn(exchange));
        }
    }

    private JSONObject member(String path, JSONObject in, Account account) throws Exception {
        switch (path) {
            case "/auth/verify":
                return new JSONObject().put("sent", true);
            case "/membership":
            case "/membership/refresh":
                return membership(account);
            case "/checkout":
                if (!in.optString("plan").equals("yearly")) throw new Refusal(400, "Unknown plan.");
                String id = "sub_" + ++orders;
                account.subscriptions.add(new JSONObject().put("id", id).put("status", "created").put("cancelRequested", false));
                return new JSONObject().put("subscriptionId", id).put("paymentUrl", "https://rzp.io/i/" + id);
            case "/renew":
                JSONObject state = membership(account);
                if (!state.getBoolean("renewalRequired")) return state.put("alreadyPaid", true);
                return new JSONObject().put("paymentUrl", "https://rzp.io/i/renew-" + account.subscriptions.size());
            case "/cancel":
                for (JSONObject item : account.subscriptions)
                    if (item.getString("id").equals(in.optString("id"))) {
                        item.put("cancelRequested", true);
                        return membership(account);
                    }
                throw new Refusal(404, "No such subscription.");
            default:
                throw new Refusal(404, "Not found.");
        }
    }

    private JSONObject session(String email) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return new JSONObject().put("token", token).put("email", email);
    }

    private Account signedIn(HttpExchange exchange) throws Refusal {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String email = header == null ? null : tokens.get(header.replace("Bearer ", ""));
        if (email == null) throw new Refusal(401, "Please sign in again.");
        return accounts.get(email);
    }

    /** Premium while paid; a renewal is unpaid once an active, uncancelled subscription's paid time has run out. */
    private static JSONObject membership(Account account) throws Exception {
        long left = account.paidUntil - System.currentTimeMillis();
        boolean renewing = false;
        for (JSONObject item : account.subscriptions)
            renewing |= item.getString("status").equals("active") && !item.getBoolean("cancelRequested");
        return new JSONObject().put("premium", left > 0).put("premiumMs", Math.max(0, left))
            .put("renewalRequired", renewing && left <= 0).put("subscriptions", new JSONArray(account.subscriptions));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static JSONObject put(JSONObject object, String name, Object value) {
        try { return object.put(name, value); } catch (Exception error) { throw new IllegalStateException(error); }
    }
}
