/*
 * The running server's copy of each mind's saved AI routing selection, kept in step by
 * HiveWorldData so request threads can read it without touching saved data.
 */
package com.sx.sporeaimod.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class MindAIRoutingRuntime {
    private static final MindAIRoutingRuntime GLOBAL = new MindAIRoutingRuntime();
    private final Map<UUID, MindAIRoutingSelection> selections = new ConcurrentHashMap<>();
    /** Counts every write, so readers can tell that the selections changed. */
    private final AtomicLong revision = new AtomicLong();

    public static MindAIRoutingRuntime global() {
        return GLOBAL;
    }

    public void clearAll() {
        selections.clear();
        revision.incrementAndGet();
    }

    /** A null or empty selection removes the mind's entry. */
    public void sync(UUID mindId, MindAIRoutingSelection selection) {
        if (mindId == null) return;
        if (selection == null || selection.isEmpty()) selections.remove(mindId);
        else selections.put(mindId, selection);
        revision.incrementAndGet();
    }

    public void clear(UUID mindId) {
        if (mindId == null) return;
        selections.remove(mindId);
        revision.incrementAndGet();
    }

    /** Null when the mind has no saved selection. */
    public MindAIRoutingSelection selection(UUID mindId) {
        return mindId == null ? null : selections.get(mindId);
    }

    public long revision() {
        return revision.get();
    }
}
