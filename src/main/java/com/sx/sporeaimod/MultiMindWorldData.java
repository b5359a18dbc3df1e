/*
 * World state shared by all minds, stored once through the overworld's data storage: archived minds
 * and the places their worlds may be reborn from, players cut off from any mind until they bind one
 * again, the relations and war campaigns between pairs of minds, the territory nodes of the war
 * theater and the war strategy's state (WarTheaterData).
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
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

public final class MultiMindWorldData extends SavedData {
    public static final String DATA_NAME = "spore_ai_multi_mind";
    /** A relation keeps at most this many major events, the newest last. */
    static final int MAX_MAJOR_EVENTS = 8;

    private final Set<UUID> archivedMinds = new HashSet<>();
    private final Set<UUID> disconnectedPlayers = new HashSet<>();
    private final Map<Pair, MindRelationRecord> relations = new HashMap<>();
    private final Map<Pair, WarCampaignRecord> warCampaigns = new HashMap<>();
    /** By node id, in registration order. */
    private final Map<UUID, TerritoryNodeRecord> territoryNodes = new LinkedHashMap<>();
    /** In archive order, at most one per mind; the id is null once its mind is purged. */
    private final List<RebirthOrigin> rebirthOrigins = new ArrayList<>();

    /** Where an archived mind died, the origin its world may be reborn from. */
    record RebirthOrigin(UUID mindId, String dimension, BlockPos pos, long archivedAt) {
    }
    private WarTheaterData warTheater = new WarTheaterData();
    /** Each lineage member's entity id to its mind, so a purge reaches members that are not loaded. */
    private final Map<UUID, UUID> lineageMembers = new HashMap<>();
    /** Core raids, one record per source mind. */
    private final WarCoreRaidLedger coreRaids = new WarCoreRaidLedger();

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
            ListTag events = new ListTag();
            for (MindRelationEvent event : relation.majorEvents()) events.add(eventTag(event));
            entry.put("MajorEvents", events);
            relationList.add(entry);
        }
        tag.put("Relations", relationList);
        ListTag campaignList = new ListTag();
        for (WarCampaignRecord campaign : warCampaigns.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("FirstMind", campaign.firstMindId());
            entry.putUUID("SecondMind", campaign.secondMindId());
            entry.putLong("StartedAt", campaign.startedAt());
            entry.putDouble("FirstExhaustion", campaign.firstExhaustion());
            entry.putDouble("SecondExhaustion", campaign.secondExhaustion());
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
        ListTag originList = new ListTag();
        for (RebirthOrigin origin : rebirthOrigins) {
            CompoundTag entry = new CompoundTag();
            if (origin.mindId() != null) entry.putUUID("MindUUID", origin.mindId());
            entry.putString("Dimension", origin.dimension());
            entry.putLong("Pos", origin.pos().asLong());
            entry.putLong("ArchivedAt", origin.archivedAt());
            originList.add(entry);
        }
        tag.put("WorldRebirthOrigins", originList);
        tag.put("WarTheater", warTheater.save());
        tag.put("WarCoreRaids", coreRaids.save());
        ListTag lineageList = new ListTag();
        lineageMembers.forEach((entityId, mindId) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("EntityUUID", entityId);
            entry.putUUID("MindUUID", mindId);
            lineageList.add(entry);
        });
        tag.put("LineageMembers", lineageList);
        return tag;
    }

    /**
     * Entries missing an id, naming one mind twice or an unknown relation state are skipped, and
     * so are major events of an unknown type.
     */
    public static MultiMindWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        MultiMindWorldData data = new MultiMindWorldData();
        readUuids(tag, "ArchivedMinds", "MindUUID", data.archivedMinds);
        readUuids(tag, "DisconnectedPlayers", "PlayerUUID", data.disconnectedPlayers);
        for (CompoundTag entry : compounds(tag, "Relations")) {
            Pair pair = pair(entry);
            MindRelationState state = stateOf(entry.getString("State"));
            if (pair == null || state == null) continue;
            List<MindRelationEvent> events = new ArrayList<>();
            for (CompoundTag event : compounds(entry, "MajorEvents")) {
                MindRelationEvent read = readEvent(event);
                if (read != null) events.add(read);
            }
            data.relations.put(pair, new MindRelationRecord(
                    pair.first(), pair.second(), state, entry.getLong("TruceUntil"), events));
        }
        for (CompoundTag entry : compounds(tag, "WarCampaigns")) {
            Pair pair = pair(entry);
            if (pair == null) continue;
            boolean stored = pair.first().equals(entry.getUUID("FirstMind"));
            double firstExhaustion = entry.getDouble(stored ? "FirstExhaustion" : "SecondExhaustion");
            double secondExhaustion = entry.getDouble(stored ? "SecondExhaustion" : "FirstExhaustion");
            data.warCampaigns.put(pair, new WarCampaignRecord(pair.first(), pair.second(), entry.getLong("StartedAt"),
                    firstExhaustion, secondExhaustion));
        }
        for (CompoundTag entry : compounds(tag, "TerritoryNodes")) {
            if (!entry.hasUUID("NodeUUID") || !entry.hasUUID("OwnerMind")) continue;
            TerritoryNodeRecord node = new TerritoryNodeRecord(entry.getUUID("NodeUUID"), entry.getUUID("OwnerMind"),
                    entry.getString("Dimension"), BlockPos.of(entry.getLong("Pos")),
                    entry.hasUUID("CoreEntity") ? entry.getUUID("CoreEntity") : null,
                    entry.getBoolean("Active"), entry.getLong("ChangedAt"));
            data.territoryNodes.put(node.nodeId(), node);
        }
        for (CompoundTag entry : compounds(tag, "WorldRebirthOrigins")) {
            data.rebirthOrigins.add(new RebirthOrigin(entry.hasUUID("MindUUID") ? entry.getUUID("MindUUID") : null,
                    entry.getString("Dimension"), BlockPos.of(entry.getLong("Pos")), entry.getLong("ArchivedAt")));
        }
        data.warTheater = WarTheaterData.load(tag.getCompound("WarTheater"));
        data.coreRaids.load(tag.getList("WarCoreRaids", Tag.TAG_COMPOUND));
        for (CompoundTag entry : compounds(tag, "LineageMembers")) {
            if (entry.hasUUID("EntityUUID") && entry.hasUUID("MindUUID")) {
                data.lineageMembers.put(entry.getUUID("EntityUUID"), entry.getUUID("MindUUID"));
            }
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
     * Archives the mind and keeps origin, when given, as the place its world may be reborn from,
     * replacing an earlier origin of the mind. Returns false when it was archived already; the
     * origin is still updated then.
     */
    public boolean archiveMind(UUID mindId, String dimension, BlockPos origin, long gameTime) {
        if (mindId == null) return false;
        boolean added = archivedMinds.add(mindId);
        if (origin != null) {
            rebirthOrigins.removeIf(entry -> mindId.equals(entry.mindId()));
            rebirthOrigins.add(new RebirthOrigin(mindId, dimension == null ? "" : dimension,
                    origin.immutable(), gameTime));
        }
        if (added || origin != null) setDirty();
        return added;
    }

    public void removeArchive(UUID mindId) {
        if (mindId != null && archivedMinds.remove(mindId)) setDirty();
    }

    /** Keeps the mind's rebirth origin but no longer says whose it was. */
    public void anonymizeWorldRebirthOrigin(UUID mindId) {
        if (mindId == null) return;
        boolean changed = false;
        for (int i = 0; i < rebirthOrigins.size(); i++) {
            RebirthOrigin origin = rebirthOrigins.get(i);
            if (!mindId.equals(origin.mindId())) continue;
            rebirthOrigins.set(i, new RebirthOrigin(null, origin.dimension(), origin.pos(), origin.archivedAt()));
            changed = true;
        }
        if (changed) setDirty();
    }

    /** The relation of the pair in either order, or null when none is stored (NEUTRAL). */
    public MindRelationRecord getRelation(UUID first, UUID second) {
        if (first == null || second == null || first.equals(second)) return null;
        return relations.get(Pair.of(first, second));
    }

    /** Every stored relation the mind is one side of, sorted by first then second mind. */
    public List<MindRelationRecord> getRelationsFor(UUID mindId) {
        List<MindRelationRecord> found = new ArrayList<>();
        if (mindId == null) return found;
        for (Map.Entry<Pair, MindRelationRecord> entry : relations.entrySet()) {
            if (entry.getKey().other(mindId) != null) found.add(entry.getValue());
        }
        found.sort(Comparator.comparing(MindRelationRecord::firstMindId)
                .thenComparing(MindRelationRecord::secondMindId));
        return found;
    }

    /**
     * Applies the event to its pair and returns whether the stored relation changed. Nothing
     * changes while the conflict system is off. MUTUAL_CEASEFIRE turns a CONFLICT into a TRUCE
     * running tuning.truceTicks() past the event's time; any other state is left alone. A change
     * records the event among the pair's major events.
     */
    public boolean applyRelationEvent(MindRelationEvent event, MindConflictTuning tuning) {
        if (event == null || event.type() == null || tuning == null || !tuning.enabled()) return false;
        UUID first = event.firstMindId();
        UUID second = event.secondMindId();
        if (first == null || second == null || first.equals(second)) return false;
        Pair pair = Pair.of(first, second);
        MindRelationRecord current = relations.get(pair);
        MindRelationRecord next = switch (event.type()) {
            case MUTUAL_CEASEFIRE -> current == null || current.state() != MindRelationState.CONFLICT ? null
                    : new MindRelationRecord(pair.first(), pair.second(), MindRelationState.TRUCE,
                            event.time() + tuning.truceTicks(), withEvent(current.majorEvents(), event));
        };
        if (next == null) return false;
        relations.put(pair, next);
        setDirty();
        return true;
    }

    public void clearRelationsFor(UUID mindId) {
        if (mindId != null && relations.keySet().removeIf(pair -> pair.other(mindId) != null)) setDirty();
    }

    /**
     * Moves from's relations onto to and drops the one between them. Where both stood with the same
     * mind, the relation that binds more at now wins: CONFLICT, then a TRUCE still running, then
     * the rest; from's wins a tie, as in HiveWorldData.mergeMindIdentity.
     */
    public void mergeMindRelations(UUID from, UUID to, long now) {
        boolean changed = movePairs(relations, from, to,
                (relation, pair) -> new MindRelationRecord(
                        pair.first(), pair.second(), relation.state(), relation.truceUntil(), relation.majorEvents()),
                (moved, kept) -> weight(kept, now) > weight(moved, now) ? kept : moved);
        if (changed) setDirty();
    }

    /**
     * Moves from's war campaigns onto to and ends the one between them. Where both fought the same
     * mind, the campaign that started first goes on.
     */
    public void mergeMindWarCampaigns(UUID from, UUID to, long now) {
        boolean changed = movePairs(warCampaigns, from, to,
                // Each side keeps the exhaustion of the mind it stands for; to stands for from.
                (campaign, pair) -> new WarCampaignRecord(pair.first(), pair.second(), campaign.startedAt(),
                        campaign.exhaustion(pair.first().equals(to) ? from : pair.first()),
                        campaign.exhaustion(pair.second().equals(to) ? from : pair.second())),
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

    public List<WarCampaignRecord> getAllWarCampaigns() {
        return List.copyOf(warCampaigns.values());
    }

    public List<TerritoryNodeRecord> getTerritoryNodes() {
        return List.copyOf(territoryNodes.values());
    }

    /** See WarTheaterData.fronts: derived from the open campaigns and active nodes, not stored. */
    public List<WarTheaterData.Front> getWarFronts() {
        return WarTheaterData.fronts(warCampaigns.values(), territoryNodes.values());
    }

    public List<WarTheaterData.Observation> getWarObservations() {
        return warTheater.observations();
    }

    public WarStrategyPlan getWarStrategyPlan(UUID campaignId, UUID mindId) {
        return campaignId == null || mindId == null ? null : warTheater.plan(campaignId, mindId);
    }

    public void putWarStrategyPlan(WarStrategyPlan plan) {
        if (plan == null || plan.campaignId() == null || plan.mindId() == null) return;
        warTheater.putPlan(plan);
        setDirty();
    }

    public WarPlayerOrderRules.Order getWarPlayerOrder(UUID campaignId, UUID mindId, long now) {
        return campaignId == null || mindId == null ? null : warTheater.order(campaignId, mindId, now);
    }

    public WarSurrenderOffer getWarSurrenderOffer(UUID campaignId, UUID mindId, long now) {
        return campaignId == null || mindId == null ? null : warTheater.offerTo(campaignId, mindId, now);
    }

    /** See WarAiBudgetRules.admit; the window is kept per mind. */
    public WarAiBudgetRules.Decision tryAdmitWarAiBudget(UUID mindId, long gameTime, long estimatedTokens,
            int maxRequests, long tokenBudget) {
        if (mindId == null) return new WarAiBudgetRules.Decision(false, null);
        WarAiBudgetRules.Decision decision =
                warTheater.admitBudget(mindId, gameTime, estimatedTokens, maxRequests, tokenBudget);
        setDirty();
        return decision;
    }

    /** Settles a reservation at the measured tokens; a null admission changes nothing. */
    public void reconcileWarAiBudget(WarAiBudgetRules.Admission admission, long actualTokens) {
        if (admission == null) return;
        warTheater.reconcileBudget(admission, actualTokens);
        setDirty();
    }

    /** See WarTheaterData.registerTruceIntent: true once both sides wish for a truce. */
    public boolean registerWarTruceIntent(UUID campaignId, UUID mindId, UUID first, UUID second, long now) {
        if (campaignId == null || mindId == null || first == null || second == null) return false;
        boolean mutual = warTheater.registerTruceIntent(campaignId, mindId, first, second, now);
        setDirty();
        return mutual;
    }

    public void putWarDetachment(WarDetachmentRecord detachment) {
        if (detachment == null) return;
        warTheater.putDetachment(detachment);
        setDirty();
    }

    /**
     * Settles the campaign of the outcome's two minds: the campaign and everything the strategy
     * kept for it end, the outcome's node handovers and then extraTransfers (node id to new
     * owner) are made, and the pair goes through a mutual ceasefire. Only a non-core active node
     * still held by the other side of the pair changes hands. False when no such campaign is open.
     */
    public boolean applyWarOutcome(WarOutcomeService.Outcome outcome, Map<UUID, UUID> extraTransfers, long now) {
        if (outcome == null) return false;
        Pair pair = Pair.of(outcome.firstMindId(), outcome.secondMindId());
        WarCampaignRecord campaign = warCampaigns.remove(pair);
        if (campaign == null) return false;
        UUID campaignId = WarStrategyFactRules.campaignIdFor(pair.first(), pair.second());
        warTheater.removeCampaign(campaignId);
        WarStrategyService.clearForCampaign(campaignId);
        Map<UUID, UUID> transfers = new LinkedHashMap<>(outcome.nodeTransfers());
        if (extraTransfers != null) transfers.putAll(extraTransfers);
        transfers.forEach((nodeId, owner) -> handOver(pair, nodeId, owner, now));
        applyRelationEvent(new MindRelationEvent(MindRelationEvent.Type.MUTUAL_CEASEFIRE,
                pair.first(), pair.second(), null, now), MindConflictTuning.fromConfig());
        setDirty();
        return true;
    }

    /** Ends every campaign the mind fights, with what the strategy kept for them. */
    public void clearWarCampaignsFor(UUID mindId) {
        if (mindId == null) return;
        List<Pair> ended = new ArrayList<>();
        for (Pair pair : warCampaigns.keySet()) {
            if (pair.other(mindId) != null) ended.add(pair);
        }
        for (Pair pair : ended) {
            warCampaigns.remove(pair);
            UUID campaignId = WarStrategyFactRules.campaignIdFor(pair.first(), pair.second());
            warTheater.removeCampaign(campaignId);
            WarStrategyService.clearForCampaign(campaignId);
        }
        if (!ended.isEmpty()) setDirty();
    }

    /**
     * Drops the mind's territory nodes and everything the war strategy kept for or about it, in
     * the world data and in the running service.
     */
    public void removeWarTheaterStateFor(UUID mindId) {
        if (mindId == null) return;
        territoryNodes.values().removeIf(node -> mindId.equals(node.ownerMindId()));
        warTheater.removeMind(mindId);
        WarStrategyService.clearForMind(mindId);
        setDirty();
    }

    private void handOver(Pair pair, UUID nodeId, UUID owner, long now) {
        TerritoryNodeRecord node = nodeId == null ? null : territoryNodes.get(nodeId);
        if (node == null || owner == null || !node.active() || node.coreEntityId() != null) return;
        if (!owner.equals(pair.other(node.ownerMindId()))) return;
        territoryNodes.put(nodeId, new TerritoryNodeRecord(nodeId, owner, node.dimension(), node.pos(), null,
                true, now));
    }

    public void recordLineageMember(UUID entityId, UUID mindId) {
        if (entityId != null && mindId != null && !mindId.equals(lineageMembers.put(entityId, mindId))) setDirty();
    }

    public void removeLineageForMind(UUID mindId) {
        if (mindId != null && lineageMembers.values().removeIf(mindId::equals)) setDirty();
    }

    /** Every core raid record, running or ended, as a snapshot. */
    public Collection<WarCoreRaidRecord> getWarCoreRaids() {
        return coreRaids.all();
    }

    /**
     * Ends a running raid task with the reason; WarCoreRaidService then releases its units, starts
     * its cooldown and announces the end. False when no such task is running.
     */
    public boolean cancelWarCoreRaidTask(UUID taskId, WarCoreRaidEndReason reason) {
        if (!coreRaids.cancel(taskId, reason)) return false;
        setDirty();
        return true;
    }

    WarCoreRaidRecord getWarCoreRaidTask(UUID taskId) {
        return coreRaids.byTask(taskId);
    }

    /** Stores the raid, replacing the earlier record of its source mind. */
    void putWarCoreRaid(WarCoreRaidRecord record) {
        if (record == null) return;
        coreRaids.put(record);
        setDirty();
    }

    void removeWarCoreRaid(UUID taskId) {
        if (coreRaids.remove(taskId)) setDirty();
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

    private static List<MindRelationEvent> withEvent(List<MindRelationEvent> events, MindRelationEvent event) {
        List<MindRelationEvent> next = new ArrayList<>(events);
        next.add(event);
        return next.size() <= MAX_MAJOR_EVENTS ? next : next.subList(next.size() - MAX_MAJOR_EVENTS, next.size());
    }

    private static CompoundTag eventTag(MindRelationEvent event) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", event.type().name());
        if (event.firstMindId() != null) tag.putUUID("FirstMind", event.firstMindId());
        if (event.secondMindId() != null) tag.putUUID("SecondMind", event.secondMindId());
        if (event.sourcePlayerId() != null) tag.putUUID("SourcePlayer", event.sourcePlayerId());
        tag.putLong("Time", event.time());
        return tag;
    }

    private static MindRelationEvent readEvent(CompoundTag tag) {
        MindRelationEvent.Type type = null;
        for (MindRelationEvent.Type candidate : MindRelationEvent.Type.values()) {
            if (candidate.name().equals(tag.getString("Type"))) type = candidate;
        }
        if (type == null) return null;
        return new MindRelationEvent(type,
                tag.hasUUID("FirstMind") ? tag.getUUID("FirstMind") : null,
                tag.hasUUID("SecondMind") ? tag.getUUID("SecondMind") : null,
                tag.hasUUID("SourcePlayer") ? tag.getUUID("SourcePlayer") : null,
                tag.getLong("Time"));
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
