package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Each mind's personality settings, stored once through the overworld, with a revision per mind
 * that rises whenever the settings change, so work started on an older personality can tell.
 */
public final class MindPersonalitySavedData extends SavedData {
    public static final String DATA_NAME = "spore_ai_mind_personality";

    private final Map<UUID, CompoundTag> personalities = new HashMap<>();
    /** Revision 0 is the implicit default and is not stored. */
    private final Map<UUID, Long> revisions = new HashMap<>();

    public static MindPersonalitySavedData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MindPersonalitySavedData::new, MindPersonalitySavedData::load),
                DATA_NAME
        );
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        Set<UUID> mindIds = new HashSet<>(personalities.keySet());
        mindIds.addAll(revisions.keySet());
        for (UUID mindId : mindIds) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("MindUUID", mindId);
            if (personalities.containsKey(mindId)) entry.put("Personality", personalities.get(mindId));
            if (revisions.containsKey(mindId)) entry.putLong("Revision", revisions.get(mindId));
            list.add(entry);
        }
        tag.put("Minds", list);
        return tag;
    }

    public static MindPersonalitySavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        MindPersonalitySavedData data = new MindPersonalitySavedData();
        ListTag list = tag.getList("Minds", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (!entry.hasUUID("MindUUID")) continue;
            UUID mindId = entry.getUUID("MindUUID");
            if (entry.contains("Personality", Tag.TAG_COMPOUND)) {
                data.personalities.put(mindId, entry.getCompound("Personality"));
            }
            if (entry.getLong("Revision") > 0L) data.revisions.put(mindId, entry.getLong("Revision"));
        }
        return data;
    }

    /**
     * Same rule as the routing selection in HiveWorldData.mergeMindIdentity: from's personality
     * moves only when to has none, and to's revision then becomes one past the higher of the two.
     * from's entries are removed either way.
     */
    public void mergeMind(UUID from, UUID to) {
        if (from == null || to == null || from.equals(to)) return;
        CompoundTag personality = personalities.remove(from);
        Long fromRevision = revisions.remove(from);
        if (personality == null && fromRevision == null) return;
        if (personality != null && !personalities.containsKey(to)) {
            personalities.put(to, personality);
            long previous = Math.max(fromRevision == null ? 0L : fromRevision, revisions.getOrDefault(to, 0L));
            revisions.put(to, previous + 1L);
        }
        setDirty();
    }
}
