/*
 * The running server's census of mind armies: the owning mind of each live unit, by entity id.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

public final class MindArmyCensusRuntime {
    private static final Map<UUID, UUID> OWNERS = new ConcurrentHashMap<>();

    private MindArmyCensusRuntime() {
    }

    /** Re-reads the unit's affiliation; a dead or unaffiliated unit leaves the census. */
    public static void ownershipChanged(Entity entity) {
        if (entity == null || entity.level().isClientSide()) return;
        UUID owner = entity.isAlive() ? MindAffiliationManager.getAffiliatedMindId(entity) : null;
        if (owner == null) OWNERS.remove(entity.getUUID());
        else OWNERS.put(entity.getUUID(), owner);
    }
}
