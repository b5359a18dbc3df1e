/*
 * Pure rules for a mind's lives. Remaining lives count the life in use, so the sum of remaining
 * lives and deaths stays equal to the maximum: a mind with 3 lives respawns after its first two
 * deaths and its third death is permanent.
 */
package com.sx.sporeaimod;

public final class MindLifeRules {
    /** Upper bound of the MAX_REVIVE_COUNT setting. */
    private static final int LIMIT = 100;

    private MindLifeRules() {}

    /** Clamps a configured, stored or derived maximum into 0..100; callers floor it at 1. */
    public static int maxLives(int lives) {
        return Math.max(0, Math.min(lives, LIMIT));
    }

    /** A core is rebuilt only when a life is left beyond the one just lost. */
    public static boolean canSpendReconstructionCharge(int charges) {
        return charges > 1;
    }

    /** Example: 3 gives 2; never below 0. */
    public static int remainingAfterDeath(int charges) {
        return Math.max(0, charges - 1);
    }
}
