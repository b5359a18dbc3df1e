package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running server's guards on autonomous core raids. A raid chosen against a target remembers
 * the target's epoch and is dropped once invalidateTarget has moved it on; a source mind may not
 * start one before its hold tick.
 */
public final class WarCoreRaidAutonomy {
    private static final Map<UUID, Long> TARGET_EPOCHS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> SOURCE_HOLDS = new ConcurrentHashMap<>();

    private WarCoreRaidAutonomy() {
    }

    /** The mind is no longer a valid target for raids chosen so far; null is ignored. */
    public static void invalidateTarget(UUID targetMindId) {
        if (targetMindId != null) TARGET_EPOCHS.merge(targetMindId, 1L, Long::sum);
    }

    /** Holds the mind back from starting raids until untilTick; a later hold already set stays. */
    public static void invalidateSource(UUID sourceMindId, long untilTick) {
        if (sourceMindId != null) SOURCE_HOLDS.merge(sourceMindId, untilTick, Math::max);
    }
}
