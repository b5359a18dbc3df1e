/*
 * Per-actor token bucket that admits diagnostic requests. Each actor UUID holds up to 20 credit,
 * gains one credit per tick since its last call, and spends 5 credit on each granted request. A
 * bucket is created on the actor's first request, and buckets are pruned only when the map is at
 * capacity.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Thread-safe, capacity-bounded per-actor credit refilled by tick; each request costs COST credit. */
public final class MindActionDiagnosticRequestBudget {
    private static final int FULL = 20, COST = 5;
    private static final class Bucket { long tick; int credit = FULL; Bucket(long tick){this.tick=tick;} }
    private final Map<UUID, Bucket> actors = new HashMap<>();
    private final int capacity;

    public MindActionDiagnosticRequestBudget(int capacity) {
        if (capacity < 1 || capacity > 1024) throw new IllegalArgumentException("request budget capacity");
        this.capacity = capacity;
    }

    public synchronized boolean tryAcquire(UUID actor, long now) {
        if (actor == null || now < 0) return false;
        Bucket bucket = actors.get(actor);
        if (bucket == null) {
            // When full, drop buckets that have refilled completely or whose tick is ahead of now.
            if (actors.size() >= capacity) actors.values().removeIf(b -> now < b.tick || (now - b.tick) >= FULL);
            if (actors.size() >= capacity) return false;
            bucket = new Bucket(now);
            actors.put(actor, bucket);
        }
        // Refill adds the ticks elapsed, capped at FULL, and a clock that went backwards resets
        // the bucket to full. Example: credit 2 and 3 ticks later gives 5, which grants one
        // request and leaves 0.
        bucket.credit = now < bucket.tick ? FULL : (int) Math.min((long) FULL,
                bucket.credit + Math.min((long) FULL, now - bucket.tick));
        bucket.tick = now;
        if (bucket.credit < COST) return false;
        bucket.credit -= COST;
        return true;
    }

    public synchronized void remove(UUID actor) { actors.remove(actor); }

    public synchronized void clear() { actors.clear(); }

    public synchronized int size() { return actors.size(); }
}
