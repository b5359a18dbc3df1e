package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running server's bridge from chat war commands to their async answers. A pending command
 * remembers the epoch of the mind it commands and is dropped when that epoch has moved on.
 */
public final class WarCommandServerChatBridge {
    private static final Map<UUID, Long> MIND_EPOCHS = new ConcurrentHashMap<>();

    private WarCommandServerChatBridge() {
    }

    /** Every command still pending for the mind is dropped. */
    public static void invalidatePendingForMind(UUID mindId) {
        if (mindId != null) MIND_EPOCHS.merge(mindId, 1L, Long::sum);
    }
}
