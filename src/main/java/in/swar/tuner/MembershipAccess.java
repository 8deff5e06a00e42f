package in.swar.tuner;

import org.json.JSONObject;

/**
 * Premium access granted by the latest membership answer. The server gives the time left as
 * "premiumMs", which runs on the elapsedRealtime clock from the moment the answer is accepted.
 */
public final class MembershipAccess {
    private String identity = "";
    private long premiumUntil;

    public synchronized void accept(JSONObject membership, String expectedIdentity, long now) {
        identity = expectedIdentity;
        premiumUntil = membership != null && membership.optBoolean("premium")
            ? now + membership.optLong("premiumMs") : 0;
    }

    public synchronized void clear() {
        identity = "";
        premiumUntil = 0;
    }

    synchronized boolean grants(String expectedIdentity, long now) {
        return identity.equals(expectedIdentity) && now < premiumUntil;
    }
}
