/*
 * Which special war moves the facts allow a mind right now. Only a pair in CONFLICT has any; a mind
 * in native recovery is held to defence.
 */
package com.sx.sporeaimod;

public final class WarStrategyTriggerRules {
    /** Share of the maximum exhaustion from which a mind may make its last stand. */
    public static final double LAST_STAND_EXHAUSTION_SHARE = 0.8;

    private WarStrategyTriggerRules() {
    }

    public record GatedFacts(boolean recoveryDefended, boolean calamityAvailable, boolean truceLegal,
                             boolean surrenderLegal, boolean lastStandLegal) {
    }

    /**
     * A truce may be sought while no truce runs (truceUntil passed); a surrender offer may be
     * accepted while one stands; a calamity may be committed when available and the mind is not
     * recovering; the last stand needs exhaustion at 80% of the maximum or more.
     */
    public static GatedFacts gated(boolean nativeRecoveryActive, boolean calamityAvailable, boolean surrenderOffered,
                                   MindRelationState relation, long truceUntil, long now, double exhaustion,
                                   double exhaustionMax) {
        boolean atWar = relation == MindRelationState.CONFLICT;
        boolean exhausted = exhaustionMax > 0.0 && exhaustion >= exhaustionMax * LAST_STAND_EXHAUSTION_SHARE;
        return new GatedFacts(
                nativeRecoveryActive,
                atWar && calamityAvailable && !nativeRecoveryActive,
                atWar && now >= truceUntil,
                atWar && surrenderOffered,
                atWar && exhausted && !nativeRecoveryActive);
    }
}
