/*
 * Pure rules for the recovery achievements.
 */
package com.sx.sporeaimod;

public final class MindRecoveryAchievementRules {
    private MindRecoveryAchievementRules() {
    }

    /**
     * A fallback counts when it ended a recovery that was running and cost the mind: a life, or
     * its last one. A fallback already used up leaves the recovery running and counts for nothing.
     */
    public static boolean fallbackEligible(boolean wasRecovery, boolean stillRecovering,
            int livesBefore, int livesAfter, boolean permanentlyDeadAfter) {
        return wasRecovery && !stillRecovering && (permanentlyDeadAfter || livesAfter < livesBefore);
    }
}
