/*
 * The running server's record of the latest attention each player paid each mind.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MindAttentionTracker {
    /** ACTIVE_BIND: the player bound the mind; WISH: asked it for an action; CHAT: talked to it. */
    public enum AttentionKind { ACTIVE_BIND, WISH, CHAT }

    private record Attention(AttentionKind kind, long gameTime) {
    }

    private static final MindAttentionTracker GLOBAL = new MindAttentionTracker();
    /** Mind id to player id to that player's latest attention. */
    private final Map<UUID, Map<UUID, Attention>> attention = new HashMap<>();

    public static MindAttentionTracker global() {
        return GLOBAL;
    }

    /** Replaces the player's earlier attention to that mind. */
    public synchronized void record(UUID playerId, UUID mindId, AttentionKind kind, long gameTime) {
        if (playerId == null || mindId == null || kind == null) return;
        attention.computeIfAbsent(mindId, ignored -> new HashMap<>()).put(playerId, new Attention(kind, gameTime));
    }

    public synchronized void clearMind(UUID mindId) {
        if (mindId != null) attention.remove(mindId);
    }
}
