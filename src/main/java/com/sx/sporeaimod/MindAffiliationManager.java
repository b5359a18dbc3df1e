/*
 * Which mind an entity fights for.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MindAffiliationManager {
    private MindAffiliationManager() {
    }

    /**
     * A mind body belongs to its own mind (its stored id, never a newly minted one); any other
     * entity to the mind stored by MindAffiliationState, or to none.
     */
    public static UUID getAffiliatedMindId(Entity entity) {
        if (entity == null) return null;
        if (MindIdentityManager.isMindEntity(entity)) return MindIdentityManager.peekMindId(entity);
        return MindAffiliationState.affiliatedMindId(entity.getPersistentData());
    }

    /**
     * The unit fights for the mind from now on: a war unit, calamity or hunter the mind put into
     * the world. A unit of another mind is never taken over.
     */
    public static void markDeployed(Mob unit, UUID mindId) {
        if (!claimable(unit, mindId)) return;
        unit.getPersistentData().putString(MindAffiliationState.AFFILIATED_MIND_ID_KEY, mindId.toString());
    }

    /**
     * Like markDeployed, and what the unit (a womb) brings forth is born into the mind as well
     * (MindLineageManager.inheritChild).
     */
    public static void markLineage(Mob womb, UUID mindId) {
        if (claimable(womb, mindId)) MindLineageManager.mark(womb, mindId);
    }

    private static boolean claimable(Mob unit, UUID mindId) {
        if (unit == null || mindId == null) return false;
        UUID current = getAffiliatedMindId(unit);
        return current == null || current.equals(mindId);
    }
}
