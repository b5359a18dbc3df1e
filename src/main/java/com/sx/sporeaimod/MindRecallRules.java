/*
 * Which mob a player's recall order may dismiss. Mind bodies never; the player's own helpers
 * always; the active mind's other ordinary units only for the mind's favored player. Units of
 * other minds, unaffiliated mobs and anything without an active mind stay.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindRecallRules {
    private MindRecallRules() {
    }

    public static boolean canRecall(UUID activeMind, UUID affiliatedMind, boolean ownedHelper, boolean favored,
                                    boolean ordinaryUnit, boolean mindEntity) {
        if (mindEntity || activeMind == null) return false;
        if (ownedHelper) return true;
        return favored && ordinaryUnit && activeMind.equals(affiliatedMind);
    }
}
