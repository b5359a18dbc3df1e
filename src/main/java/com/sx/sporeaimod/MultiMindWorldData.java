package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World state shared by all minds, stored once through the overworld's data storage: archived
 * minds, players cut off from any mind until they bind one again, the relations and war campaigns
 * between pairs of minds, and the territory nodes of the war theater.
 */
public final class MultiMindWorldData extends SavedData {
    public static final String DATA_NAME = "spore_ai_multi_mind";

    private final Set<UUID> archivedMinds = new HashSet<>();
    private final Set<UUID> disconnectedPlayers = new HashSet<>();
    private final Map<Pair, MindRelationRecord> relations = new HashMap<>();
    private final Map<Pair, WarCampaignRecord> warCampaigns = new HashMap<>();
    /** By node id, in registration order. */
    private final Map<UUID, TerritoryNodeRecord> territoryNodes = new LinkedHashMap<>();

    /** An unordered pair of minds, smaller UUID first, so (a, b) and (b, a) are one key. */
    private record Pair(UUID first, UUID second) {
        static Pair of(UUID a, UUID b) {
            return a.compareTo(b) <= 0 ? new Pair(a, b) : new Pair(b, a);
        }

        /** The other side when mindId is one side of the pair, otherwise null. */
        UUID other(UUID mindId) {
            return first.equals(mindId) ? second : second.equals(mindId) ? first : null;
        }
    }

    public static MultiMindWorldData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MultiMindWorldData::new, MultiMindWorldData::load),
                DATA_NAME
        );
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put("ArchivedMinds", uuidList(archivedMinds, "MindUUID"));
        tag.put("DisconnectedPlayers", uuidList(disconnectedPlayers, "PlayerUUID"));
        ListTag relationList = new ListTag();
        for (MindRelationRecord relation : relations.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("FirstMind", relation.firstMindId());
            entry.putUUID("SecondMind", relation.secondMindId());
            entry.putString("State", relation.state().name());
            entry.putLong("TruceUntil", relation.truceUntil());
            relationList.add(entry);
        }
        tag.put("Relations", relationList);
        ListTag campaignList = new ListTag();
        for (WarCampaignRecord campaign : warCampaigns.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("FirstMind", campaign.firstMindId());
            entry.putUUID("SecondMind", campaign.secondMindId());
            entry.putLong("StartedAt", campaign.startedAt());
            campaignList.add(entry);
        }
        tag.put("WarCampaigns", campaignList);
        ListTag nodeList = new ListTag();
        for (TerritoryNodeRecord node : territoryNodes.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("NodeUUID", node.nodeId());
            entry.putUUID("OwnerMind", node.ownerMindId());
            entry.putString("Dimension", node.dimension());
            entry.putLong("Pos", node.pos().asLong());
            if (node.coreEntityId() != null) entry.putUUID("CoreEntity", node.coreEntityId());
            entry.putBoolean("Active", node.active());
            entry.putLong("ChangedAt", node.changedAt());
            nodeList.add(entry);
        }
        tag.put("TerritoryNodes", nodeList);
        return tag;
    }

    /** Entries missing an id, naming one mind twice or an unknown relation state are skipped. */
    public static MultiMindWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        MultiMindWorldData data = new MultiMindWorldData();
        readUuids(tag, "ArchivedMinds", "MindUUID", data.archivedMinds);
        readUuids(tag, "DisconnectedPlayers", "PlayerUUID", data.disconnectedPlayers);
        for (CompoundTag entry : compounds(tag, "Relations")) {
            Pair pair = pair(entry);
            MindRelationState state = stateOf(entry.getString("State"));
            if (pair == null || state == null) continue;
            data.relations.put(pair, new MindRelationRecord(
                    pair.first(), pair.second(), state, entry.getLong("TruceUntil")));
        }
        for (CompoundTag entry : compounds(tag, "WarCampaigns")) {
            Pair pair = pair(entry);
            if (pair == null) continue;
            data.warCampaigns.put(pair, new WarCampaignRecord(pair.first(), pair.second(), entry.getLong("StartedAt")));
        }
        for (CompoundTag entry : compounds(tag, "TerritoryNodes")) {
            if (!entry.hasUUID("NodeUUID") || !entry.hasUUID("OwnerMind")) continue;
            TerritoryNodeRecord node = new TerritoryNodeRecord(entry.getUUID("NodeUUID"), entry.getUUID("OwnerMind"),
                    entry.getString("Dimension"), BlockPos.of(entry.getLong("Pos")),
                    entry.hasUUID("CoreEntity") ? entry.getUUID("CoreEntity") : null,
                    entry.getBoolean("Active"), entry.getLong("ChangedAt"));
            data.territoryNodes.put(node.nodeId(), node);
        }
        return data;
    }

    public boolean isArchived(UUID mindId) {
        return mindId != null && archivedMinds.contains(mindId);
    }

    public boolean isPlayerDisconnected(UUID playerId) {
        return playerId != null && disconnectedPlayers.contains(playerId);
    }

    public void markPlayerDisconnected(UUID playerId) {
        if (playerId != null && disconnectedPlayers.add(playerId)) setDirty();
    }

    public void clearPlayerDisconnected(UUID playerId) {
        if (playerId != null && disconnectedPlayers.remove(playerId)) setDirty();
    }

    /**
     * Moves from's relations onto to and drops the one between them. Where both stood with the same
     * mind, the relation that binds more at now wins: CONFLICT, then a TRUCE still running, then
     * the rest; from's wins a tie, as in HiveWorldData.mergeMindIdentity.
     */
    public void mergeMindRelations(UUID from, UUID to, long now) {
        boolean changed = movePairs(relations, from, to,
                (relation, pair) -> new MindRelationRecord(
                        pair.first(), pair.second(), relation.state(), relation.truceUntil()),
                (moved, kept) -> weight(kept, now) > weight(moved, now) ? kept : moved);
        if (changed) setDirty();
    }

    /**
     * Moves from's war campaigns onto to and ends the one between them. Where both fought the same
     * mind, the campaign that started first goes on.
     */
    public void mergeMindWarCampaigns(UUID from, UUID to, long now) {
        boolean changed = movePairs(warCampaigns, from, to,
                (campaign, pair) -> new WarCampaignRecord(pair.first(), pair.second(), campaign.startedAt()),
                (moved, kept) -> kept.startedAt() < moved.startedAt() ? kept : moved);
        if (changed) setDirty();
    }

    /**
     * Hands from's territory nodes to to, stamped now. A mind keeps one core node: when both had
     * one, the later registered stays (from's on a tie) and the other is removed.
     */
    public void migrateWarTheaterMindId(UUID from, UUID to, long now) {
        if (from == null || to == null || from.equals(to)) return;
        TerritoryNodeRecord fromCore = coreNode(from);
        TerritoryNodeRecord toCore = coreNode(to);
        boolean changed = fromCore != null && toCore != null;
        if (changed) {
            territoryNodes.remove(fromCore.changedAt() >= toCore.changedAt() ? toCore.nodeId() : fromCore.nodeId());
        }
        for (Map.Entry<UUID, TerritoryNodeRecord> entry : territoryNodes.entrySet()) {
            TerritoryNodeRecord node = entry.getValue();
            if (!from.equals(node.ownerMindId())) continue;
            entry.setValue(new TerritoryNodeRecord(node.nodeId(), to, node.dimension(), node.pos(),
                    node.coreEntityId(), node.active(), now));
            changed = true;
        }
        if (changed) setDirty();
    }

    /** The mind's core node, or null when none was registered. */
    TerritoryNodeRecord coreNode(UUID mindId) {
        for (TerritoryNodeRecord node : territoryNodes.values()) {
            if (node.coreEntityId() != null && node.ownerMindId().equals(mindId)) return node;
        }
        return null;
    }

    /** Adds the node or replaces the one with its id. */
    void putTerritoryNode(TerritoryNodeRecord node) {
        if (node == null) return;
        territoryNodes.put(node.nodeId(), node);
        setDirty();
    }

    private static int weight(MindRelationRecord relation, long now) {
        return switch (relation.state()) {
            case CONFLICT -> 2;
            case TRUCE -> relation.truceUntil() > now ? 1 : 0;
            case NEUTRAL -> 0;
        };
    }

    /**
     * Re-keys each pair holding from to (to, other) through rekey and drops the pair (from, to).
     * On a clash pick gets (moved, kept) and returns the value to store. Returns whether anything
     * changed.
     */
    private static <T> boolean movePairs(Map<Pair, T> map, UUID from, UUID to,
            BiFunction<T, Pair, T> rekey, BinaryOperator<T> pick) {
        if (from == null || to == null || from.equals(to)) return false;
        Map<Pair, T> moved = new HashMap<>();
        boolean changed = false;
        Iterator<Map.Entry<Pair, T>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Pair, T> entry = iterator.next();
            UUID other = entry.getKey().other(from);
            if (other == null) continue;
            iterator.remove();
            changed = true;
            if (other.equals(to)) continue;
            Pair pair = Pair.of(to, other);
            moved.put(pair, rekey.apply(entry.getValue(), pair));
        }
        moved.forEach((pair, value) -> map.merge(pair, value, (kept, incoming) -> pick.apply(incoming, kept)));
        return changed;
    }

    private static ListTag uuidList(Set<UUID> ids, String key) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID(key, id);
            list.add(entry);
        }
        return list;
    }

    private static void readUuids(CompoundTag tag, String listKey, String key, Set<UUID> into) {
        for (CompoundTag entry : compounds(tag, listKey)) {
            if (entry.hasUUID(key)) into.add(entry.getUUID(key));
        }
    }

    private static List<CompoundTag> compounds(CompoundTag tag, String listKey) {
        List<CompoundTag> entries = new ArrayList<>();
        if (!tag.contains(listKey, Tag.TAG_LIST)) return entries;
        ListTag list = tag.getList(listKey, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) entries.add(list.getCompound(i));
        return entries;
    }

    /** Null unless the entry names two different minds. */
    private static Pair pair(CompoundTag entry) {
        if (!entry.hasUUID("FirstMind") || !entry.hasUUID("SecondMind")) return null;
        UUID first = entry.getUUID("FirstMind");
        UUID second = entry.getUUID("SecondMind");
        return first.equals(second) ? null : Pair.of(first, second);
    }

    private static MindRelationState stateOf(String name) {
        for (MindRelationState state : MindRelationState.values()) {
            if (state.name().equals(name)) return state;
        }
        return null;
    }
}
