/*
 * Keeps a bounded in-memory log of per-request token usage tied to a session generation, plus
 * helpers that total it. startSession clears the log and returns a new generation that callers
 * capture and later pass to record. stopSession or a newer startSession advances the generation,
 * so late records from an old session are dropped. Every instance method synchronizes on the
 * ledger, and snapshot returns an immutable copy for summarize and summarizePurposes.
 */
package com.sx.sporeaimod.ai;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TokenUsageLedger {
    /**
     * Upper bound on any ledger's capacity; the shared SERVER ledger uses it.
     */
    public static final int MAX_RECORDS = 256;
    public static final TokenUsageLedger SERVER = new TokenUsageLedger(MAX_RECORDS);

    private final int capacity;
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    /**
     * Advanced by both startSession and stopSession, so a captured number stops matching once its
     * session ends.
     */
    private long generation;
    private boolean active;

    public TokenUsageLedger(int capacity) {
        if (capacity < 1 || capacity > MAX_RECORDS) {
            throw new IllegalArgumentException("capacity");
        }
        this.capacity = capacity;
    }

    public synchronized long startSession() {
        entries.clear();
        active = true;
        return ++generation;
    }

    public synchronized void stopSession() {
        active = false;
        ++generation;
        entries.clear();
    }

    /**
     * Returns -1 when inactive, which no generation counted up from 0 ever equals, so records made
     * with it are dropped.
     */
    public synchronized long captureSession() {
        return active ? generation : -1L;
    }

    public synchronized void record(long session, long time, AIRequestRoute route,
                                    AIUsageLogger.UsageSnapshot usage) {
        record(session, time, route, usage, null);
    }

    public synchronized void record(long session, long time, AIRequestRoute route,
                                    AIUsageLogger.UsageSnapshot usage, UUID mindId) {
        record(session, time, route, usage, mindId, AIRequestOptions.Purpose.UNKNOWN);
    }

    public synchronized void record(long session, long time, AIRequestRoute route,
                                    AIUsageLogger.UsageSnapshot usage, UUID mindId,
                                    AIRequestOptions.Purpose purpose) {
        // Drops the record silently when no session is active, the session is stale, or usage or
        // route is null.
        if (!active || session != generation || usage == null || route == null) {
            return;
        }
        // Evicts the oldest entry first, so the ledger holds the most recent capacity requests.
        if (entries.size() == capacity) {
            entries.removeFirst();
        }
        // Negative counts collapse to -1, and a negative time becomes 0.
        entries.addLast(new Entry(Math.max(0L, time), route,
                normalize(usage.promptTokens()), normalize(usage.completionTokens()),
                normalize(usage.cacheHitTokens()), normalize(usage.cacheMissTokens()), mindId, purpose));
    }

    public synchronized List<Entry> snapshot() {
        return List.copyOf(entries);
    }

    private static long normalize(long value) {
        return value < 0 ? -1L : value;
    }

    public record Entry(long time, AIRequestRoute route, long input, long output,
                        long hit, long miss, UUID mindId,
                        AIRequestOptions.Purpose purpose) {
        public Entry(long time, AIRequestRoute route, long input, long output,
                     long hit, long miss, UUID mindId) {
            this(time, route, input, output, hit, miss, mindId, AIRequestOptions.Purpose.UNKNOWN);
        }

        /**
         * A null purpose becomes UNKNOWN, so grouping by purpose never meets null.
         */
        public Entry {
            if (purpose == null) purpose = AIRequestOptions.Purpose.UNKNOWN;
        }
    }

    /**
     * cacheInput totals input only over entries with a usable hit count, so cacheHit divided by
     * cacheInput gives a ratio not diluted by requests lacking cache data.
     */
    public record Summary(int requests, int completeRequests, long input, long output,
                          long cacheHit, long cacheInput) {
        public long total() { return add(input, output); }
    }

    public static Map<AIRequestOptions.Purpose, Summary> summarizePurposes(List<Entry> entries) {
        EnumMap<AIRequestOptions.Purpose, Summary> result = new EnumMap<>(AIRequestOptions.Purpose.class);
        for (AIRequestOptions.Purpose purpose : AIRequestOptions.Purpose.values()) {
            // Only purposes with at least one entry appear, and the map iterates in enum order.
            List<Entry> selected = entries.stream().filter(e -> e.purpose() == purpose).toList();
            if (!selected.isEmpty()) result.put(purpose, summarize(selected));
        }
        return Collections.unmodifiableMap(result);
    }

    public static Summary summarize(List<Entry> entries) {
        long input = 0, output = 0, hit = 0, cacheInput = 0;
        int complete = 0;
        for (Entry e : entries) {
            // An unknown count of -1 adds zero to the totals but leaves the entry incomplete.
            input = add(input, Math.max(0L, e.input()));
            output = add(output, Math.max(0L, e.output()));
            if (e.input() >= 0 && e.output() >= 0) complete++;
            // An entry enters the cache ratio only if input and hit are known and hit does not
            // exceed input: input 1000 with hit 800 adds 800 of 1000, while hit 1200 is skipped.
            if (e.input() >= 0 && e.hit() >= 0 && e.hit() <= e.input()) {
                hit = add(hit, e.hit());
                cacheInput = add(cacheInput, e.input());
            }
        }
        return new Summary(entries.size(), complete, input, output, hit, cacheInput);
    }

    // Saturating addition for non-negative counters.
    private static long add(long a, long b) {
        return b > Long.MAX_VALUE - a ? Long.MAX_VALUE : a + b;
    }
}
