/*
 * The players each mind admits to its AI settings (the per-mind allowlist that
 * MindAIProfilePermissionService reads), stored once through the overworld.
 */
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

public final class MindAIAccessWorldData extends SavedData {
    public static final String DATA_NAME = "spore_ai_mind_ai_access";

    /**
     * Maps each mind id to the set of player ids admitted to it; load skips a mind whose stored
     * list yields no player ids, so an empty set is never read back from disk.
     */
    private final Map<UUID, Set<UUID>> allowedPlayers = new HashMap<>();

    /**
     * Callers pass the overworld so one shared copy serves every level; the factory builds an
     * empty instance when nothing is stored under DATA_NAME, otherwise load reads it.
     */
    public static MindAIAccessWorldData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MindAIAccessWorldData::new, MindAIAccessWorldData::load),
                DATA_NAME
        );
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Writes a "Minds" list of compounds, each with "MindUUID" and a "Players" list of
        // compounds holding "PlayerUUID", the layout load reads back.
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> mind : allowedPlayers.entrySet()) {
            ListTag players = new ListTag();
            for (UUID playerId : mind.getValue()) {
                CompoundTag player = new CompoundTag();
                player.putUUID("PlayerUUID", playerId);
                players.add(player);
            }
            CompoundTag entry = new CompoundTag();
            entry.putUUID("MindUUID", mind.getKey());
            entry.put("Players", players);
            list.add(entry);
        }
        tag.put("Minds", list);
        return tag;
    }

    public static MindAIAccessWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        MindAIAccessWorldData data = new MindAIAccessWorldData();
        ListTag list = tag.getList("Minds", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Mind entries without a stored UUID are skipped, as are player entries without one
            // below.
            if (!entry.hasUUID("MindUUID")) continue;
            Set<UUID> players = new HashSet<>();
            ListTag playerList = entry.getList("Players", Tag.TAG_COMPOUND);
            for (int j = 0; j < playerList.size(); j++) {
                if (playerList.getCompound(j).hasUUID("PlayerUUID")) players.add(playerList.getCompound(j).getUUID("PlayerUUID"));
            }
            if (!players.isEmpty()) data.allowedPlayers.put(entry.getUUID("MindUUID"), players);
        }
        return data;
    }

    public boolean isAllowed(UUID mindId, UUID playerId) {
        // A mind with no entry reads as an empty set, so no player is admitted to it.
        return allowedPlayers.getOrDefault(mindId, Set.of()).contains(playerId);
    }

    /** A player admitted under either id keeps access to the merged mind. */
    public void purgeMind(UUID mindId) {
        // The data is marked dirty only when an entry was actually removed.
        if (mindId != null && allowedPlayers.remove(mindId) != null) setDirty();
    }

    public void mergeMind(UUID from, UUID to) {
        if (from == null || to == null || from.equals(to)) return;
        // Example: from admits A and to admits B; afterwards to admits A and B, and from has no
        // entry. A player under both ids appears once, since the target is a set.
        Set<UUID> moved = allowedPlayers.remove(from);
        if (moved == null) return;
        allowedPlayers.computeIfAbsent(to, ignored -> new HashSet<>()).addAll(moved);
        setDirty();
    }
}
