/*
 * Pure lifecycle gates for a mind: whether it may still talk and whether it may act in the world.
 * Callers gather the stored flags; these rules only weigh them.
 */
package com.sx.sporeaimod;

public final class MindLifecycleRules {
    private MindLifecycleRules() {}

    /**
     * Archived and permanently dead minds are silent, and so is a recovery that blocks dialogue.
     * A pending respawn does not silence the mind: while its core is rebuilt it still talks (see
     * HiveWorldData.deathPrompt's PENDING_RESPAWN text).
     */
    public static boolean canUseOrdinaryChat(boolean archived, boolean permanentlyDead,
            boolean recoveryBlocksDialogue, boolean respawnPending) {
        return !archived && !permanentlyDead && !recoveryBlocksDialogue;
    }

    /**
     * Only the player's active mind acts, and never when archived or permanently dead. In human
     * form the body acts unless it is dormant, and hibernation does not apply; otherwise the mind
     * needs a tracked proto and must not be hibernating.
     */
    public static boolean canExecuteWorldActions(boolean isActiveMind, boolean archived,
            boolean permanentlyDead, boolean hibernating, boolean humanForm,
            boolean mindGirlDormant, boolean hasTrackedProto) {
        if (!isActiveMind || archived || permanentlyDead) return false;
        if (humanForm) return !mindGirlDormant;
        return !hibernating && hasTrackedProto;
    }
}
