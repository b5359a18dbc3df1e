/*
 * Each mind's personality settings, stored once through the overworld, with a revision per mind
 * that rises whenever the settings change, so work started on an older personality can tell. A
 * stored personality holds the profile axes under their MindPersonalityProfile component names, a
 * StyleTraits list of {Name, Strength} and an AdvancedScript string; a mind without one has the
 * default profile, no traits and no script.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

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

    public MindPersonalityProfile profile(UUID mindId) {
        CompoundTag personality = personalities.get(mindId);
        return personality == null ? MindPersonalityProfile.DEFAULT : MindPersonalityProfile.fromTag(personality);
    }

    /** In stored order. */
    public List<MindPersonalityStyleTrait> styleTraits(UUID mindId) {
        CompoundTag personality = personalities.get(mindId);
        if (personality == null) return List.of();
        ListTag list = personality.getList("StyleTraits", Tag.TAG_COMPOUND);
        List<MindPersonalityStyleTrait> traits = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) traits.add(MindPersonalityStyleTrait.fromTag(list.getCompound(i)));
        return List.copyOf(traits);
    }

    public String advancedScript(UUID mindId) {
        CompoundTag personality = personalities.get(mindId);
        return personality == null ? "" : personality.getString("AdvancedScript");
    }

    public long revision(UUID mindId) {
        return revisions.getOrDefault(mindId, 0L);
    }

    /** Forgets the mind's personality and revision. */
    public void purgeMind(UUID mindId) {
        boolean removed = personalities.remove(mindId) != null;
        removed |= revisions.remove(mindId) != null;
        if (removed) setDirty();
    }
}
