/*
 * A mind's lineage: the entities whose offspring are born into that mind. An entity of the
 * lineage carries the mind's id under LINEAGE_KEY beside its affiliation; a child born to it takes
 * both, unless it already belongs to another mind. When the mind falls back from native recovery
 * its lineage is deactivated: its loaded entities keep fighting for it but pass nothing on. When
 * the mind is purged its loaded units are orphaned: affiliation, lineage and helper ownership are
 * all removed. Both act on loaded entities only; unloaded ones keep their tags.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class MindLineageManager {
    static final String LINEAGE_KEY = "spore_ai_lineage_mind_id";

    private MindLineageManager() {}

    /** Makes the entity a member of the mind's lineage, affiliating it with the mind. */
    static void mark(Entity entity, UUID mindId) {
        CompoundTag data = entity.getPersistentData();
        data.putString(MindAffiliationState.AFFILIATED_MIND_ID_KEY, mindId.toString());
        data.putString(LINEAGE_KEY, mindId.toString());
        if (entity.level() instanceof ServerLevel level) {
            MultiMindWorldData.get(level.getServer().overworld()).recordLineageMember(entity.getUUID(), mindId);
        }
    }

    /** The mind whose lineage the entity belongs to, only while it is still affiliated with it. */
    static UUID lineageMindId(Entity entity) {
        String stored = entity.getPersistentData().getString(LINEAGE_KEY);
        if (stored.isBlank()) return null;
        try {
            UUID mind = UUID.fromString(stored);
            return mind.equals(MindAffiliationManager.getAffiliatedMindId(entity)) ? mind : null;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    public static void inheritChild(Entity womb, Entity child) {
        if (womb == null || child == null) return;
        UUID mind = lineageMindId(womb);
        if (mind == null) return;
        UUID owner = MindAffiliationManager.getAffiliatedMindId(child);
        if (owner != null && !owner.equals(mind)) return;
        mark(child, mind);
    }

    public static void deactivateLineage(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return;
        for (ServerLevel each : level.getServer().getAllLevels()) {
            for (Entity entity : each.getAllEntities()) {
                if (mindId.equals(lineageMindId(entity))) entity.getPersistentData().remove(LINEAGE_KEY);
            }
        }
    }

    /** Mind bodies are left alone: they are the mind itself, not its units. */
    public static void orphanAffiliatedUnits(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return;
        for (ServerLevel each : level.getServer().getAllLevels()) {
            for (Entity entity : each.getAllEntities()) {
                if (MindIdentityManager.isMindEntity(entity)
                        || !mindId.equals(MindAffiliationManager.getAffiliatedMindId(entity))) continue;
                CompoundTag data = entity.getPersistentData();
                data.remove(MindAffiliationState.AFFILIATED_MIND_ID_KEY);
                data.remove(LINEAGE_KEY);
                MindIdentityManager.clearHelperOwnership(entity);
            }
        }
    }
}
