/*
 * Answers true only for a Mob carrying the challenge-unit marker that is neither a mind entity nor
 * a hive tumor; any other source gives false.
 */
package com.sx.sporeaimod;

import net.minecraft.world.entity.Mob;

public final class ChallengeEvolutionRuntime {
    private ChallengeEvolutionRuntime() {
    }

    public static boolean preventReplacement(Object source) {
        return source instanceof Mob mob
                && ChallengeUnitIdentity.hasMarker(mob.getPersistentData())
                && !MindIdentityManager.isMindEntity(mob)
                && !MindIdentityManager.isHiveTumor(mob);
    }
}
