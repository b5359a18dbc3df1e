/*
 * Why a core raid ended. The names are stored with the raid and build the lang key
 * spore_ai.core_raid.reason.<NAME>; PLAYER_CANCELLED and RETREAT_ORDER count as cancellations.
 */
package com.sx.sporeaimod;

public enum WarCoreRaidEndReason {
    /** The ordering player or the source mind's player called it off. */
    PLAYER_CANCELLED,
    /** The source mind's war strategy pulled back. */
    RETREAT_ORDER,
    /** The target core died. */
    TARGET_DESTROYED,
    /** The target core's level or record is gone. */
    TARGET_LOST,
    /** The target stopped being a valid autonomous target (no longer weak, or protected). */
    TARGET_INVALIDATED,
    /** The source mind can no longer act (archived or permanently dead). */
    SOURCE_LOST,
    /** No unit could be placed: none free, or no nutrients for the first one. */
    NO_UNITS,
    /** Every placed member is gone. */
    MEMBERS_LOST,
    /** The raid ran out of time. */
    TIMED_OUT
}
