/*
 * The running server's guards on autonomous core raids. A raid chosen against a target remembers
 * the target's epoch and is dropped once invalidateTarget has moved it on; a source mind may not
 * start one before its hold tick.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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

    /** The target's current epoch; a raid chosen at another epoch is no longer valid. */
    public static long targetEpoch(UUID targetMindId) {
        return targetMindId == null ? 0L : TARGET_EPOCHS.getOrDefault(targetMindId, 0L);
    }

    /** Whether the source mind may start an autonomous raid at now. */
    public static boolean mayStart(UUID sourceMindId, long now) {
        return sourceMindId != null && now >= SOURCE_HOLDS.getOrDefault(sourceMindId, Long.MIN_VALUE);
    }

    /** Forgets every epoch and hold; the server session that set them is over. */
    public static void clear() {
        TARGET_EPOCHS.clear();
        SOURCE_HOLDS.clear();
    }
}
