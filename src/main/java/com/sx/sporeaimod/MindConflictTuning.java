/*
 * How relations between minds behave, read at call time: whether the conflict system runs at all
 * (ENABLE_MIND_CONFLICT_SYSTEM) and how many ticks a truce agreed by both sides lasts.
 */
package com.sx.sporeaimod;

public record MindConflictTuning(boolean enabled, long truceTicks) {
    /** Ten minutes at 20 ticks a second; HiveConfig has no key for the truce length. */
    static final long DEFAULT_TRUCE_TICKS = 20L * 60L * 10L;

    /** A negative length counts as none. */
    public MindConflictTuning {
        truceTicks = Math.max(0L, truceTicks);
    }

    public static MindConflictTuning fromConfig() {
        return new MindConflictTuning(HiveConfig.ENABLE_MIND_CONFLICT_SYSTEM.get(), DEFAULT_TRUCE_TICKS);
    }
}
