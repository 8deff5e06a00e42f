/*
 * Caches one membership JSON object for the signed-in identity and coordinates background fetches
 * of it. check answers from the cache when the identity matches. Otherwise it starts one worker
 * thread for that identity, and later callers for the same identity wait as listeners. A
 * generation counter, bumped by clear and by each new fetch, lets a finishing worker see that its
 * result is stale and drop it. Each newly recorded result is also passed to access.accept with the
 * current elapsed-realtime clock.
 */
package in.swar.tuner;

import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class SessionMembership {
    public interface Fetcher {
        JSONObject fetch() throws Exception;
    }

    public interface Listener {
        void done(JSONObject membership, Exception error);
    }

    public final MembershipAccess access = new MembershipAccess();

    private final List<Listener> waiting = new ArrayList<>();
    private String identity = "";
    private String pending = "";
    private JSONObject state;
    /**
     * Compared against the token a worker captured; a mismatch means clear or a newer check ran
     * meanwhile, so that worker's result is thrown away.
     */
    private long generation;

    public synchronized void clear() {
        generation++;
        identity = "";
        pending = "";
        state = null;
        access.clear();
        waiting.clear();
    }

    /**
     * An empty identity never matches, so a guest always gets null even though identity itself
     * starts out empty.
     */
    public synchronized JSONObject cached(String expectedIdentity) {
        return !expectedIdentity.isEmpty()
            && expectedIdentity.equals(identity) ? state : null;
    }

    public synchronized void record(JSONObject membership, String expectedIdentity) {
        // Recording the same object for the same identity again does not call access.accept a
        // second time; the object is compared by reference.
        if (state == membership && identity.equals(expectedIdentity)) return;
        identity = expectedIdentity;
        state = membership;
        access.accept(membership, expectedIdentity,
            SystemClock.elapsedRealtime());
    }

    /**
     * The listener runs on the caller's thread for an empty identity or a cache hit, otherwise on
     * the worker thread; a fetch that returns null without throwing reaches listeners as (null,
     * null).
     */
    public void check(String expectedIdentity, Fetcher fetcher, Listener listener) {
        if (expectedIdentity.isEmpty()) {
            listener.done(null, new IOException("Please sign in again."));
            return;
        }
        long token;
        synchronized (this) {
            JSONObject cached = cached(expectedIdentity);
            if (cached != null) {
                listener.done(cached, null);
                return;
            }
            // A different identity takes over, and listeners still queued for the previous
            // identity are dropped without ever being called.
            if (!expectedIdentity.equals(pending)) {
                token = ++generation;
                pending = expectedIdentity;
                waiting.clear();
                waiting.add(listener);
            } else {
                // A check for this identity is already running; wait for its result.
                waiting.add(listener);
                return;
            }
        }
        new Thread(() -> {
            JSONObject next = null;
            Exception failure = null;
            try {
                next = fetcher.fetch();
            } catch (Exception error) {
                failure = error;
            }
            List<Listener> listeners;
            synchronized (SessionMembership.this) {
                // Superseded by clear() or a check for another identity.
                if (token != generation) return;
                if (next != null) record(next, expectedIdentity);
                pending = "";
                // Listeners are copied and called outside the lock, so a callback can call back
                // into this object without holding its monitor.
                listeners = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (Listener callback : listeners) callback.done(next, failure);
        }, "Opening membership check").start();
    }
}
