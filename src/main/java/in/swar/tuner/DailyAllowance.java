package in.swar.tuner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Two minutes of feature use a day for each identity, kept in the app's preferences. The day
 * turns at midnight India time (UTC+5:30, which has no daylight saving).
 */
final class DailyAllowance {
    private static final long FREE_MS = 120_000;
    private static final long INDIA_OFFSET_MS = 19_800_000, DAY_MS = 86_400_000;

    private final SharedPreferences preferences;
    private final SessionMembership session;

    DailyAllowance(Activity activity, SessionMembership session) {
        preferences = activity.getPreferences(Activity.MODE_PRIVATE);
        this.session = session;
    }

    boolean paid(String identity) {
        return session.access.grants(identity, SystemClock.elapsedRealtime());
    }

    boolean allowed(String identity) { return remaining(identity) > 0; }

    /**
     * Long.MAX_VALUE for a paid identity.
     */
    long remaining(String identity) {
        return paid(identity) ? Long.MAX_VALUE : Math.max(0, FREE_MS - used(identity));
    }

    void consume(String identity, long ms) {
        if (paid(identity)) return;
        preferences.edit().putLong("quotaDay:" + identity, today())
            .putLong("quotaUsed:" + identity, used(identity) + ms).apply();
    }

    private long used(String identity) {
        return preferences.getLong("quotaDay:" + identity, -1) == today()
            ? preferences.getLong("quotaUsed:" + identity, 0) : 0;
    }

    private static long today() {
        return (System.currentTimeMillis() + INDIA_OFFSET_MS) / DAY_MS;
    }
}
