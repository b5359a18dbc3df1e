/*
 * Counts the memory resets of one mind and player pair, so an AI reply or a compaction started
 * before a reset can tell it is stale. The session is new for every instance, so a pair rebuilt
 * after a restart never matches stamps taken from the old one even though both count from 0.
 */
package com.sx.sporeaimod;

import java.util.Deque;
import java.util.UUID;

public final class MindMemoryRevision {
    private final UUID session = UUID.randomUUID();
    private long value;

    public long value() {
        return value;
    }

    public UUID session() {
        return session;
    }

    public void advance() {
        value++;
    }

    /** A reply taken at revision is still current: same revision and the mind not invalidated. */
    public boolean accepts(long revision, boolean invalidated) {
        return !invalidated && revision == value;
    }

    /** Removes the queued player chat from both queues; other events stay. */
    public static void discardPendingChats(Deque<HiveEvent> pending, Deque<HiveEvent> urgent) {
        if (pending != null) pending.removeIf(event -> event.type() == HiveEvent.Type.PLAYER_CHAT);
        if (urgent != null) urgent.removeIf(event -> event.type() == HiveEvent.Type.PLAYER_CHAT);
    }
}
