package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

/** Which mind an entity fights for. */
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
}
