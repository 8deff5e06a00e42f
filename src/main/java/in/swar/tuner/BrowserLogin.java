package in.swar.tuner;

import org.json.JSONObject;

/**
 * A sign-in finished in the browser: the server gives the page to open, and poll() returns the
 * session once the page has finished it.
 */
final class BrowserLogin {
    volatile boolean cancelled;
    private String id;

    String start() throws Exception {
        JSONObject begun = AccountClient.request("/auth/browser", new JSONObject(), null);
        id = begun.getString("id");
        return begun.getString("url");
    }

    JSONObject poll() throws Exception {
        JSONObject answer = AccountClient.request("/auth/browser/poll", new JSONObject().put("id", id), null);
        return answer.has("token") ? answer : null;
    }
}
