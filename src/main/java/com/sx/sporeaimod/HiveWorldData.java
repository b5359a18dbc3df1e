/*
 * Persistent world state for a hive of minds, stored once per world through the overworld's data
 * storage. It keeps a set of primary-mind fields (lives, tracked proto entity, metamorphosis,
 * sacrifices, per-player affection, nutrients and memory) next to per-mind maps keyed by mind UUID
 * and per-(mind, player) relation maps. save writes all of it as NBT lists, and load reads it
 * back, repairs the lives counters and pushes routing selections into the global
 * MindAIRoutingRuntime. Most per-mind getters read the mind's lifecycle compound first and fall
 * back to the primary-mind fields only when the mind is the primary mind, which
 * getOrCreatePrimaryMindId picks lazily. Every mutation calls setDirty so the change is written on
 * the next save.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import com.sx.sporeaimod.inventory.MindGirlInventoryCapacity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Only one instance should be live per world: get always goes through the overworld's storage, and
 * challengeAccountContext compares identity against that instance.
 */
public final class HiveWorldData extends SavedData {
    /**
     * Storage key under which get creates or loads this data.
     */
    public static final String DATA_NAME = "spore_ai_hive";
    /**
     * Upper bound for the stored primary-mind lives and death count in load, the starting value of
     * remainingLives, and the fallback when the configured maximum cannot be read.
     */
    public static final int MAX_LIVES = 3;

    /**
     * Primary-mind lives, used only when the primary mind's lifecycle compound has no
     * RemainingLives key.
     */
    private int remainingLives = MAX_LIVES;
    private int deathCount = 0;
    /**
     * Tracked primary proto entity as a UUID string; the empty string means no proto is tracked.
     * It is parsed with a guard in getKnownMindBodyId.
     */
    private String protoUuid = "";
    /**
     * Tick at which the primary proto respawns; -1 means no respawn is scheduled.
     */
    private long respawnAt = -1L;
    private boolean permanentlyDead = false;
    private boolean initialProtoSpawned = false;
    /**
     * -1 is a sentinel: getGlobalInfectionPoints replaces it with the configured initial value on
     * first read, so the config is not read at construction.
     */
    private int globalInfectionPoints = -1;
    private long hibernationUntil = 0;
    /**
     * Primary-mind rebirth tick; -1 means none is set.
     */
    private long rebirthTick = -1;

    /**
     * Primary-mind fields below act as the fallback source for the per-mind getters whenever the
     * primary mind's lifecycle compound lacks the matching key.
     */
    private UUID firstMaster = null;
    private UUID currentFavored = null;
    /**
     * getKnownMindBodyId treats state 3 as the cocoon stage and state 4 as the humanoid stage,
     * whether the value comes from this field or from a lifecycle MetaState.
     */
    private int metamorphosisState = 0;
    private long cocoonHatchTick = -1;
    private UUID cocoonEntityId = null;
    private boolean sacrificedTotem = false;
    private boolean sacrificedStar = false;
    private boolean sacrificedDragonEgg = false;
    private boolean hasRescued = false;
    private boolean mindGirlDormant = false;

    /**
     * Primary-mind affection per player; the scoped affection getters fall back to it for the
     * primary mind only.
     */
    private final Map<UUID, Double> playerAffections = new HashMap<>();
    /**
     * Nutrient points per player; this map is not tied to any mind and is not cleared by purge or
     * rebirth.
     */
    private final Map<UUID, Integer> playerNutrients = new HashMap<>();
    /**
     * Primary-mind memory per player, consulted only for the primary mind when no scoped memory
     * exists.
     */
    private final Map<UUID, CompoundTag> playerMemories = new HashMap<>();
    /**
     * Player to mind binding: a player has at most one active mind, while several players may bind
     * the same mind.
     */
    private final Map<UUID, UUID> activeMindBindings = new HashMap<>();
    private final Map<UUID, String> mindNames = new HashMap<>();
    /**
     * Affection per (mind, player) pair; MindPlayerKey record equality makes both UUIDs part of
     * the key.
     */
    private final Map<MindPlayerKey, Double> mindPlayerAffections = new HashMap<>();
    private final Map<MindPlayerKey, CompoundTag> mindPlayerMemories = new HashMap<>();
    /**
     * Favored player per mind, checked by hasMindPlayerRelationship and moved by
     * mergeMindIdentity.
     */
    private final Map<UUID, UUID> mindFavoredPlayers = new HashMap<>();
    private final Map<UUID, Integer> mindInfectionPoints = new HashMap<>();
    private final Map<UUID, Long> mindCalamityCooldowns = new HashMap<>();
    /**
     * Per-mind compound holding most lifecycle state (lives, proto id, recovery phase, flags,
     * ledgers). lifecycle() creates entries on demand.
     */
    private final Map<UUID, CompoundTag> mindLifecycle = new HashMap<>();
    /**
     * Routing selections and their revision counters; the revision supports compare-and-set
     * updates in trySetMindAIRoutingSelection.
     */
    private final Map<UUID, MindAIRoutingSelection> mindAIRoutingSelections = new HashMap<>();
    private final Map<UUID, Long> mindAIRoutingRevisions = new HashMap<>();
    /**
     * Stays null until getOrCreatePrimaryMindId picks one; purgeMindPrivateData resets it to null.
     */
    private UUID primaryMindId = null;
    /**
     * Zero means identity migration is still pending; completeMindIdentityMigration and fullReset
     * set it to 1.
     */
    private int mindIdentityDataVersion = 0;

    /**
     * Lifecycle keys for a challenge expense ledger (a compound) and its closed flag (a byte),
     * read by the challenge methods and stripped during merges.
     */
    private static final String CHALLENGE_EXPENSE = "ChallengeExpense";
    private static final String CHALLENGE_EXPENSE_CLOSED = "ChallengeExpenseClosed";

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("RemainingLives", remainingLives);
        tag.putInt("DeathCount", deathCount);
        tag.putString("ProtoUUID", protoUuid);
        tag.putLong("RespawnAt", respawnAt);
        tag.putBoolean("PermanentlyDead", permanentlyDead);
        tag.putBoolean("InitialProtoSpawned", initialProtoSpawned);
        // Uses the getter rather than the field so that the -1 sentinel is replaced by the
        // configured value before writing, which also assigns the field.
        tag.putInt("GlobalInfectionPoints", getGlobalInfectionPoints());
        tag.putLong("HibernationUntil", hibernationUntil);
        tag.putLong("RebirthTick", rebirthTick);
        if (primaryMindId != null) tag.putUUID("PrimaryMindUUID", primaryMindId);
        tag.putInt("MindIdentityDataVersion", mindIdentityDataVersion);

        if (firstMaster != null) tag.putUUID("FirstMaster", firstMaster);
        if (currentFavored != null) tag.putUUID("CurrentFavored", currentFavored);
        tag.putInt("MetaState", metamorphosisState);
        tag.putLong("CocoonHatchTick", cocoonHatchTick);
        if (cocoonEntityId != null) tag.putUUID("CocoonId", cocoonEntityId);
        tag.putBoolean("SacrificedTotem", sacrificedTotem);
        tag.putBoolean("SacrificedStar", sacrificedStar);
        tag.putBoolean("SacrificedDragonEgg", sacrificedDragonEgg);
        tag.putBoolean("HasRescued", hasRescued);
        tag.putBoolean("MindGirlDormant", mindGirlDormant);

        ListTag list = new ListTag();
        // Takes the union of the three player maps so each player gets exactly one entry. Keys for
        // values a player lacks are left out, and load adds only the keys it finds.
        Set<UUID> playerStateIds = new HashSet<>(playerAffections.keySet());
        playerStateIds.addAll(playerNutrients.keySet());
        playerStateIds.addAll(playerMemories.keySet());
        for (UUID uuid : playerStateIds) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putUUID("PlayerUUID", uuid);
            if (playerAffections.containsKey(uuid)) entryTag.putDouble("Affection", playerAffections.get(uuid));
            if (playerNutrients.containsKey(uuid)) entryTag.putInt("PlayerNutrients", playerNutrients.get(uuid));
            if (playerMemories.containsKey(uuid)) entryTag.put("Memory", playerMemories.get(uuid));
            list.add(entryTag);
        }
        tag.put("PlayerAffractions", list);

        ListTag identityList = new ListTag();
        // Collects mind IDs from every per-mind map except the favored-player map, so a mind that
        // only has, say, a calamity cooldown still gets an identity entry carrying that value.
        Set<UUID> knownMindIds = new HashSet<>(mindNames.keySet());
        knownMindIds.addAll(activeMindBindings.values());
        for (MindPlayerKey key : mindPlayerAffections.keySet()) knownMindIds.add(key.mindId());
        for (MindPlayerKey key : mindPlayerMemories.keySet()) knownMindIds.add(key.mindId());
        knownMindIds.addAll(mindInfectionPoints.keySet());
        knownMindIds.addAll(mindCalamityCooldowns.keySet());
        knownMindIds.addAll(mindLifecycle.keySet());
        knownMindIds.addAll(mindAIRoutingSelections.keySet());
        knownMindIds.addAll(mindAIRoutingRevisions.keySet());
        for (UUID mindId : knownMindIds) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("MindUUID", mindId);
            // getMindName is used instead of reading the map so that every entry has a name. It
            // can insert a default or migrated name, and mark the lifecycle, as a side effect
            // while saving.
            entry.putString("Name", getMindName(mindId));
            UUID favored = mindFavoredPlayers.get(mindId);
            if (favored != null) entry.putUUID("FavoredPlayer", favored);
            if (mindInfectionPoints.containsKey(mindId)) entry.putInt("InfectionPoints", mindInfectionPoints.get(mindId));
            if (mindCalamityCooldowns.containsKey(mindId)) entry.putLong("CalamityCooldownUntil", mindCalamityCooldowns.get(mindId));
            if (mindLifecycle.containsKey(mindId)) entry.put("Lifecycle", mindLifecycle.get(mindId));
            MindAIRoutingSelection routingSelection = mindAIRoutingSelections.get(mindId);
            if (routingSelection != null) {
                // Blank profile IDs are skipped; load reads a missing key as an empty string, and
                // isEmpty then drops the selection, so the round trip is stable.
                if (!routingSelection.providerProfileId().isBlank()) {
                    entry.putString("ProviderProfileId", routingSelection.providerProfileId());
                }
                if (!routingSelection.requestProfileId().isBlank()) {
                    entry.putString("RequestProfileId", routingSelection.requestProfileId());
                }
            }
            long routingRevision = getMindAIRoutingRevision(mindId);
            // Revision 0 is the implicit default and is not written.
            if (routingRevision > 0L) entry.putLong("AIRoutingRevision", routingRevision);
            identityList.add(entry);
        }
        tag.put("MindIdentities", identityList);

        ListTag bindingList = new ListTag();
        for (Map.Entry<UUID, UUID> binding : activeMindBindings.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("PlayerUUID", binding.getKey());
            entry.putUUID("MindUUID", binding.getValue());
            bindingList.add(entry);
        }
        tag.put("ActiveMindBindings", bindingList);

        ListTag relationList = new ListTag();
        // Union of affection and memory keys, so a pair with only one of the two values still
        // produces a single relation entry.
        Set<MindPlayerKey> relationKeys = new HashSet<>(mindPlayerAffections.keySet());
        relationKeys.addAll(mindPlayerMemories.keySet());
        for (MindPlayerKey key : relationKeys) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("MindUUID", key.mindId());
            entry.putUUID("PlayerUUID", key.playerId());
            if (mindPlayerAffections.containsKey(key)) entry.putDouble("Affection", mindPlayerAffections.get(key));
            if (mindPlayerMemories.containsKey(key)) entry.put("Memory", mindPlayerMemories.get(key));
            relationList.add(entry);
        }
        tag.put("MindPlayerRelations", relationList);
        return tag;
    }

    /**
     * Builds a fresh instance and copies values over. Strings, longs and booleans read without a
     * contains check take the NBT defaults (empty string, 0, false) when the key is absent. The
     * other fields keep their initial values.
     */
    public static HiveWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        HiveWorldData data = new HiveWorldData();
        // Floored at 0: a stored -2 becomes 0, while a stored 7 stays 7.
        if (tag.contains("RemainingLives")) data.remainingLives = clamp(tag.getInt("RemainingLives"), 0, Integer.MAX_VALUE);
        if (tag.contains("DeathCount")) data.deathCount = clamp(tag.getInt("DeathCount"), 0, Integer.MAX_VALUE);
        data.protoUuid = tag.getString("ProtoUUID");
        data.respawnAt = tag.getLong("RespawnAt");
        data.permanentlyDead = tag.getBoolean("PermanentlyDead");
        data.initialProtoSpawned = tag.getBoolean("InitialProtoSpawned");
        if (tag.contains("GlobalInfectionPoints")) data.globalInfectionPoints = tag.getInt("GlobalInfectionPoints");
        if (tag.contains("HibernationUntil")) data.hibernationUntil = tag.getLong("HibernationUntil");
        if (tag.contains("RebirthTick")) data.rebirthTick = tag.getLong("RebirthTick"); else data.rebirthTick = -1;

        if (tag.hasUUID("FirstMaster")) data.firstMaster = tag.getUUID("FirstMaster");
        if (tag.hasUUID("CurrentFavored")) data.currentFavored = tag.getUUID("CurrentFavored");
        if (tag.contains("MetaState")) data.metamorphosisState = tag.getInt("MetaState");
        if (tag.contains("CocoonHatchTick")) data.cocoonHatchTick = tag.getLong("CocoonHatchTick");
        if (tag.hasUUID("CocoonId")) data.cocoonEntityId = tag.getUUID("CocoonId");
        data.sacrificedTotem = tag.getBoolean("SacrificedTotem");
        data.sacrificedStar = tag.getBoolean("SacrificedStar");
        data.sacrificedDragonEgg = tag.getBoolean("SacrificedDragonEgg");
        data.hasRescued = tag.getBoolean("HasRescued");
        data.mindGirlDormant = tag.getBoolean("MindGirlDormant");
        if (tag.hasUUID("PrimaryMindUUID")) data.primaryMindId = tag.getUUID("PrimaryMindUUID");
        if (tag.contains("MindIdentityDataVersion")) data.mindIdentityDataVersion = tag.getInt("MindIdentityDataVersion");

        // Only a list of compounds is accepted; entries without a PlayerUUID are skipped entirely.
        if (tag.contains("PlayerAffractions", net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag list = tag.getList("PlayerAffractions", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                if (entry.hasUUID("PlayerUUID")) {
                    UUID uuid = entry.getUUID("PlayerUUID");
                    if (entry.contains("Affection")) data.playerAffections.put(uuid, entry.getDouble("Affection"));
                    if (entry.contains("PlayerNutrients")) data.playerNutrients.put(uuid, entry.getInt("PlayerNutrients"));
                    if (entry.contains("Memory", net.minecraft.nbt.Tag.TAG_COMPOUND)) data.playerMemories.put(uuid, entry.getCompound("Memory"));
                }
            }
        }

        // An identity entry without MindUUID is ignored. Each optional per-mind value is restored
        // only if its key is present, matching what save writes.
        if (tag.contains("MindIdentities", net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag list = tag.getList("MindIdentities", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                if (entry.hasUUID("MindUUID")) {
                    UUID mindId = entry.getUUID("MindUUID");
                    data.mindNames.put(mindId, entry.getString("Name"));
                    if (entry.hasUUID("FavoredPlayer")) {
                        data.mindFavoredPlayers.put(mindId, entry.getUUID("FavoredPlayer"));
                    }
                    if (entry.contains("InfectionPoints")) {
                        data.mindInfectionPoints.put(mindId, entry.getInt("InfectionPoints"));
                    }
                    if (entry.contains("CalamityCooldownUntil")) {
                        data.mindCalamityCooldowns.put(mindId, entry.getLong("CalamityCooldownUntil"));
                    }
                    if (entry.contains("Lifecycle", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                        data.mindLifecycle.put(mindId, entry.getCompound("Lifecycle"));
                    }
                    // Built from possibly missing strings, which read as empty; an empty selection
                    // is not stored, just as save omits it.
                    MindAIRoutingSelection routingSelection = new MindAIRoutingSelection(
                            entry.getString("ProviderProfileId"),
                            entry.getString("RequestProfileId"));
                    if (!routingSelection.isEmpty()) {
                        data.mindAIRoutingSelections.put(mindId, routingSelection);
                    }
                    if (entry.contains("AIRoutingRevision")) {
                        data.mindAIRoutingRevisions.put(
                                mindId, java.lang.Math.max(0L, entry.getLong("AIRoutingRevision")));
                    }
                }
            }
        }

        if (tag.contains("ActiveMindBindings", net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag list = tag.getList("ActiveMindBindings", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                // Both UUIDs are required; a half-written binding is dropped.
                if (entry.hasUUID("PlayerUUID") && entry.hasUUID("MindUUID")) {
                    data.activeMindBindings.put(entry.getUUID("PlayerUUID"), entry.getUUID("MindUUID"));
                }
            }
        }

        if (tag.contains("MindPlayerRelations", net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag list = tag.getList("MindPlayerRelations", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                if (entry.hasUUID("MindUUID") && entry.hasUUID("PlayerUUID")) {
                    MindPlayerKey key = new MindPlayerKey(entry.getUUID("MindUUID"), entry.getUUID("PlayerUUID"));
                    if (entry.contains("Affection")) data.mindPlayerAffections.put(key, entry.getDouble("Affection"));
                    if (entry.contains("Memory", net.minecraft.nbt.Tag.TAG_COMPOUND)) data.mindPlayerMemories.put(key, entry.getCompound("Memory"));
                }
            }
        }

        // Repairs inconsistent primary-mind lives: with 0 lives, not permanently dead, and fewer
        // than MAX_LIVES deaths, lives become MAX_LIVES - deaths, e.g. 0 lives and 1 death gives 2 lives.
        if (data.remainingLives <= 0 && !data.permanentlyDead && data.deathCount < MAX_LIVES) {
            data.remainingLives = MAX_LIVES - data.deathCount;
        }
        // With no lives left after the repair (for example 3 deaths), the primary mind is forced
        // permanently dead and its pending respawn is cancelled.
        if (data.remainingLives <= 0) {
            data.permanentlyDead = true;
            data.respawnAt = -1L;
        }
        // The global runtime is cleared and refilled from the loaded selections, so the runtime
        // holds no routing for minds this world does not know.
        data.syncAllMindAIRoutingRuntime();
        return data;
    }

    /**
     * Returns the whole world to a fresh-start state, clearing every map and the global routing
     * runtime. The identity data version becomes 1, so no migration runs afterwards.
     */
    public void fullReset() {
        remainingLives = MAX_LIVES;
        deathCount = 0;
        protoUuid = "";
        respawnAt = -1L;
        permanentlyDead = false;
        initialProtoSpawned = false;

        metamorphosisState = 0;
        cocoonHatchTick = -1;
        cocoonEntityId = null;
        firstMaster = null;
        currentFavored = null;
        hasRescued = false;
        sacrificedTotem = false;
        sacrificedStar = false;
        sacrificedDragonEgg = false;
        mindGirlDormant = false;

        // Infection points restart from the configured initial value instead of the -1 sentinel.
        globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();
        playerAffections.clear();
        playerNutrients.clear();
        playerMemories.clear();
        activeMindBindings.clear();
        mindNames.clear();
        mindPlayerAffections.clear();
        mindPlayerMemories.clear();
        mindFavoredPlayers.clear();
        mindInfectionPoints.clear();
        mindCalamityCooldowns.clear();
        mindLifecycle.clear();
        mindAIRoutingSelections.clear();
        mindAIRoutingRevisions.clear();
        MindAIRoutingRuntime.global().clearAll();
        primaryMindId = null;
        mindIdentityDataVersion = 1;
        rebirthTick = -1;
        setDirty();
    }

    /**
     * Loads the data from the overworld storage, or creates it with the no-argument constructor
     * when nothing is stored. Callers are expected to pass the overworld so that every dimension
     * shares the same instance.
     */
    public static HiveWorldData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HiveWorldData::new, HiveWorldData::load),
                DATA_NAME
        );
    }

    /**
     * Returns the stored compound itself, so edits to it change saved state without marking it
     * dirty. When the player has none, a new unstored compound is returned.
     */
    public CompoundTag getPlayerMemory(UUID player) {
        return playerMemories.getOrDefault(player, new CompoundTag());
    }

    public void setPlayerMemory(UUID player, CompoundTag tag) {
        playerMemories.put(player, tag);
        setDirty();
    }

    /**
     * putIfAbsent keeps an existing name, and a null or blank name is replaced by the default
     * name. setDirty is called even when nothing changed.
     */
    public void registerMind(UUID mindId, String name) {
        if (mindId == null) return;
        mindNames.putIfAbsent(mindId, name != null && !name.isBlank() ? name : MindIdentityManager.defaultName(mindId));
        setDirty();
    }

    /**
     * Known minds are only those with a name, an active binding or routing data; lifecycle-only
     * minds are not included. This set gates bodyState, absorbConflictKill and the challenge
     * account checks.
     */
    public Set<UUID> getKnownMindIds() {
        Set<UUID> result = new HashSet<>(mindNames.keySet());
        result.addAll(activeMindBindings.values());
        result.addAll(mindAIRoutingSelections.keySet());
        result.addAll(mindAIRoutingRevisions.keySet());
        return result;
    }

    public MindAIRoutingSelection getMindAIRoutingSelection(UUID mindId) {
        return mindId == null ? null : mindAIRoutingSelections.get(mindId);
    }

    /**
     * Missing minds and a null ID both read as revision 0.
     */
    public long getMindAIRoutingRevision(UUID mindId) {
        return mindId == null ? 0L : mindAIRoutingRevisions.getOrDefault(mindId, 0L);
    }

    /**
     * A null or empty selection removes the mind's entry. The runtime is synced with the value
     * actually stored, which is null after a removal. The revision is not touched here.
     */
    public void setMindAIRoutingSelection(UUID mindId, MindAIRoutingSelection selection) {
        if (mindId == null) return;
        if (selection == null || selection.isEmpty()) {
            mindAIRoutingSelections.remove(mindId);
        } else {
            mindAIRoutingSelections.put(mindId, selection);
        }
        MindAIRoutingRuntime.global().sync(mindId, getMindAIRoutingSelection(mindId));
        setDirty();
    }

    /**
     * Compare-and-set on the routing revision. With a stored revision of 4, a caller passing 4
     * applies its selection and the revision becomes 5, so a second caller still holding 4 is
     * refused. Negative expected revisions are always refused.
     */
    public boolean trySetMindAIRoutingSelection(
            UUID mindId,
            MindAIRoutingSelection selection,
            long expectedRevision) {
        if (mindId == null || expectedRevision < 0L) return false;
        if (getMindAIRoutingRevision(mindId) != expectedRevision) return false;
        setMindAIRoutingSelection(mindId, selection);
        mindAIRoutingRevisions.put(mindId, expectedRevision + 1L);
        setDirty();
        return true;
    }

    /**
     * clearAll comes first so that minds without a selection do not keep stale runtime entries.
     */
    private void syncAllMindAIRoutingRuntime() {
        MindAIRoutingRuntime runtime = MindAIRoutingRuntime.global();
        runtime.clearAll();
        for (Map.Entry<UUID, MindAIRoutingSelection> entry : mindAIRoutingSelections.entrySet()) {
            runtime.sync(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reuses the first ID from a HashSet of known minds, so which one is chosen among several is
     * arbitrary; with none known, a random UUID is made. registerMind then makes the choice a
     * known mind, and save persists it, so later calls return the same ID.
     */
    public UUID getOrCreatePrimaryMindId() {
        if (primaryMindId != null) return primaryMindId;
        Set<UUID> known = getKnownMindIds();
        primaryMindId = known.isEmpty() ? UUID.randomUUID() : known.iterator().next();
        registerMind(primaryMindId, MindIdentityManager.defaultName(primaryMindId));
        setDirty();
        return primaryMindId;
    }

    /**
     * Calling this may create and register the primary mind as a side effect, and every
     * primary-mind fallback in this class goes through it.
     */
    public boolean isPrimaryMind(UUID mindId) {
        return mindId != null && mindId.equals(getOrCreatePrimaryMindId());
    }

    /**
     * Reads the name without inserting a default or running any name migration, unlike
     * getMindName.
     */
    public String peekMindName(UUID mindId) {
        return mindId == null ? null : mindNames.get(mindId);
    }

    /**
     * A null ID gets a fixed fallback label. Otherwise a default name is inserted if absent, and
     * then the lifecycle flags can rewrite the stored name once.
     */
    public String getMindName(UUID mindId) {
        if (mindId == null) return "心智";
        String name = mindNames.computeIfAbsent(mindId, MindIdentityManager::defaultName);
        CompoundTag state = mindLifecycle.get(mindId);
        // The initial-form rename applies only if it has not already run and the player has not
        // named the mind. Setting InitialBodyNameAssigned afterwards keeps it from repeating.
        if (state != null
                && !state.getBoolean("InitialBodyNameAssigned")
                && !state.getBoolean("PlayerNamed")
                && MindBodyPresentation.usesInitialForm(
                        MindBodyStage.fromStoredName(state.getString("BodyStage")))) {
            name = MindBodyNames.initialName(name, MindIdentityManager.defaultName(mindId));
            mindNames.put(mindId, name);
            state.putBoolean("InitialBodyNameAssigned", true);
            setDirty();
        }
        // A legacy name migration runs on every read, but the map is written and marked dirty only
        // when the result differs.
        if (state != null) {
            String migrated = MindBodyNames.migrateLegacyName(
                    name,
                    state.getBoolean("InitialBodyNameAssigned"),
                    state.getBoolean("PlayerNamed"));
            if (!name.equals(migrated)) {
                name = migrated;
                mindNames.put(mindId, name);
                setDirty();
            }
        }
        return name;
    }

    /**
     * Trimmed names only; null or blank input is ignored. PlayerNamed stops getMindName's
     * automatic initial-form rename from overwriting this name.
     */
    public void setMindName(UUID mindId, String name) {
        if (mindId == null || name == null || name.isBlank()) return;
        mindNames.put(mindId, name.trim());
        lifecycle(mindId).putBoolean("PlayerNamed", true);
        setDirty();
    }

    /**
     * Records the mind's last seen block position, dimension, body id and whether the body is
     * humanoid. When nothing changed and no missing-body suspicion is set, it returns early, so
     * calling it every tick does not mark the data dirty. Any write also clears
     * BodyMissingSuspected.
     */
    public void rememberMindLocation(UUID mindId, Entity entity) {
        if (mindId == null || entity == null) return;
        CompoundTag state = lifecycle(mindId);
        String dimension = entity.level().dimension().location().toString();
        int x = entity.blockPosition().getX();
        int y = entity.blockPosition().getY();
        int z = entity.blockPosition().getZ();
        boolean human = entity instanceof HumanoidMindEntity;
        if (dimension.equals(state.getString("LastKnownDimension"))
                && x == state.getInt("LastKnownX")
                && y == state.getInt("LastKnownY")
                && z == state.getInt("LastKnownZ")
                && human == state.getBoolean("LastKnownHuman")
                && state.hasUUID("LastKnownBodyId")
                && entity.getUUID().equals(state.getUUID("LastKnownBodyId"))
                && !state.getBoolean("BodyMissingSuspected")) {
            return;
        }
        state.putString("LastKnownDimension", dimension);
        state.putInt("LastKnownX", x);
        state.putInt("LastKnownY", y);
        state.putInt("LastKnownZ", z);
        state.putBoolean("LastKnownHuman", human);
        state.putUUID("LastKnownBodyId", entity.getUUID());
        state.putBoolean("BodyMissingSuspected", false);
        setDirty();
    }

    /**
     * Chooses the body by metamorphosis state: state 3 gives the cocoon entity, and state 4 gives
     * the last known body only if it was humanoid. Otherwise the tracked proto id is used, with
     * the primary mind's protoUuid string as the fallback. A malformed string yields null.
     */
    public UUID getKnownMindBodyId(UUID mindId) {
        if (mindId == null) return null;
        if (getMetaState(mindId) == 3) return getCocoonEntityId(mindId);
        CompoundTag state = lifecycle(mindId);
        if (getMetaState(mindId) == 4) {
            return state.hasUUID("LastKnownBodyId") && state.getBoolean("LastKnownHuman")
                    ? state.getUUID("LastKnownBodyId") : null;
        }
        if (!hasTrackedProto(mindId)) return null;
        if (state.hasUUID("ProtoId")) return state.getUUID("ProtoId");
        try {
            return isPrimaryMind(mindId) && !protoUuid.isBlank() ? UUID.fromString(protoUuid) : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Reads through lifecycle(), which creates an empty lifecycle entry for the mind if it had
     * none.
     */
    public boolean isBodyMissingSuspected(UUID mindId) {
        return mindId != null && lifecycle(mindId).getBoolean("BodyMissingSuspected");
    }

    /**
     * Returns early when the flag already has the requested value, so repeated calls do not mark
     * the data dirty.
     */
    public void setBodyMissingSuspected(UUID mindId, boolean missing) {
        if (mindId == null || isBodyMissingSuspected(mindId) == missing) return;
        lifecycle(mindId).putBoolean("BodyMissingSuspected", missing);
        setDirty();
    }

    /**
     * Unknown minds are UNAVAILABLE. Known minds pass every lifecycle flag, each resolved with its
     * primary-mind fallback, to MindBodyLifecycleRules.state together with the caller's archived
     * flag.
     */
    public MindBodyLifecycleRules.State bodyState(UUID mindId, boolean archived) {
        if (mindId == null || !getKnownMindIds().contains(mindId)) {
            return MindBodyLifecycleRules.State.UNAVAILABLE;
        }
        return MindBodyLifecycleRules.state(archived,
                isPermanentlyDead(mindId), getMetaState(mindId), isMindGirlDormant(mindId),
                hasTrackedProto(mindId), isNativeRecoveryActive(mindId),
                getRespawnAt(mindId), isBodyMissingSuspected(mindId));
    }

    /**
     * Snapshot of the last recorded position; human says whether the recorded body was humanoid.
     */
    public record MindLocation(String dimension, int x, int y, int z, boolean human) {}

    /**
     * A blank dimension means nothing was recorded, and the method returns null. A null mind ID
     * reads the primary mind's lifecycle, because lifecycle() resolves null to the primary mind.
     */
    public MindLocation getLastKnownMindLocation(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        String dimension = state.getString("LastKnownDimension");
        if (dimension.isBlank()) return null;
        return new MindLocation(
                dimension,
                state.getInt("LastKnownX"),
                state.getInt("LastKnownY"),
                state.getInt("LastKnownZ"),
                state.getBoolean("LastKnownHuman"));
    }

    /**
     * Removes the namespace before the colon, so "minecraft:the_nether" is shown as "the_nether",
     * and formats the coordinates with a fixed suffix.
     */
    public String getLastKnownMindPosition(UUID mindId) {
        MindLocation location = getLastKnownMindLocation(mindId);
        if (location == null) return null;
        int separator = location.dimension().indexOf(':');
        String shortDimension = separator >= 0
                ? location.dimension().substring(separator + 1)
                : location.dimension();
        return String.format("[%s] X:%d Y:%d Z:%d（最后记录）",
                shortDimension, location.x(), location.y(), location.z());
    }

    public UUID getActiveMind(UUID player) {
        return activeMindBindings.get(player);
    }

    /**
     * Binding a mind also registers it, which makes it part of getKnownMindIds.
     */
    public void setActiveMind(UUID player, UUID mindId) {
        if (player == null || mindId == null) return;
        activeMindBindings.put(player, mindId);
        registerMind(mindId, MindIdentityManager.defaultName(mindId));
        setDirty();
    }

    public void clearActiveMind(UUID player) {
        if (player == null) return;
        // Marks the data dirty only when a binding was actually removed.
        if (activeMindBindings.remove(player) != null) setDirty();
    }

    /**
     * Returns the players whose binding pointed at this mind, possibly an empty set, so callers
     * can notify them.
     */
    public Set<UUID> clearActiveMindBindingsFor(UUID mindId) {
        Set<UUID> clearedPlayers = new HashSet<>();
        if (mindId == null) return clearedPlayers;
        activeMindBindings.entrySet().removeIf(entry -> {
            boolean remove = mindId.equals(entry.getValue());
            if (remove) clearedPlayers.add(entry.getKey());
            return remove;
        });
        if (!clearedPlayers.isEmpty()) setDirty();
        return clearedPlayers;
    }

    /**
     * Version 0, which is also the value when the save lacks the key, means migration still has to
     * run.
     */
    public boolean needsMindIdentityMigration() {
        return mindIdentityDataVersion < 1;
    }

    public void completeMindIdentityMigration() {
        if (mindIdentityDataVersion >= 1) return;
        mindIdentityDataVersion = 1;
        setDirty();
    }

    /**
     * Moves all of source's data onto target and retires source. It does nothing when either mind
     * has an open or unsettled challenge ledger.
     */
    public void mergeMindIdentity(UUID source, UUID target) {
        if (source == null || target == null || source.equals(target)) return;
        if (!challengeExpensesAllowIdentityChange(source) || !challengeExpensesAllowIdentityChange(target)) return;

        // Both body stages are read before the lifecycle merge, because that merge would copy
        // source's BodyStage key over target's; the combined stage is written afterwards.
        MindBodyStage sourceBodyStage = getBodyStage(source);
        MindBodyStage targetBodyStage = getBodyStage(target);

        Map<MindPlayerKey, Double> movedAffections = new HashMap<>();
        for (Map.Entry<MindPlayerKey, Double> entry : mindPlayerAffections.entrySet()) {
            if (entry.getKey().mindId().equals(source)) {
                // When both minds have a value for the same player, source's affection wins, since
                // putAll runs after source's entries are removed.
                movedAffections.put(new MindPlayerKey(target, entry.getKey().playerId()), entry.getValue());
            }
        }
        mindPlayerAffections.keySet().removeIf(key -> key.mindId().equals(source));
        mindPlayerAffections.putAll(movedAffections);

        Map<MindPlayerKey, CompoundTag> movedMemories = new HashMap<>();
        for (Map.Entry<MindPlayerKey, CompoundTag> entry : mindPlayerMemories.entrySet()) {
            if (entry.getKey().mindId().equals(source)) {
                // Memories are copied, so the moved compounds are not shared with the removed
                // source entries.
                movedMemories.put(new MindPlayerKey(target, entry.getKey().playerId()), entry.getValue().copy());
            }
        }
        mindPlayerMemories.keySet().removeIf(key -> key.mindId().equals(source));
        mindPlayerMemories.putAll(movedMemories);

        // Each single-value map moves source's value onto target only when source has one,
        // replacing target's value; otherwise target keeps its own.
        UUID favored = mindFavoredPlayers.remove(source);
        if (favored != null) mindFavoredPlayers.put(target, favored);
        Integer infection = mindInfectionPoints.remove(source);
        if (infection != null) mindInfectionPoints.put(target, infection);
        Long cooldown = mindCalamityCooldowns.remove(source);
        if (cooldown != null) mindCalamityCooldowns.put(target, cooldown);
        CompoundTag sourceLifecycle = mindLifecycle.remove(source);
        if (sourceLifecycle != null) {
            // Ledger keys are stripped so that target's own challenge ledger is never replaced by
            // source's.
            CompoundTag migrated = sourceLifecycle.copy();
            migrated.remove(CHALLENGE_EXPENSE);
            migrated.remove(CHALLENGE_EXPENSE_CLOSED);
            // CompoundTag.merge lets source's lifecycle keys overwrite target's for the same key.
            lifecycle(target).merge(migrated);
        }
        setBodyStage(target, MindBodyStageRules.merge(sourceBodyStage, targetBodyStage));
        long sourceRoutingRevision = getMindAIRoutingRevision(source);
        long targetRoutingRevision = getMindAIRoutingRevision(target);
        // Source's routing selection moves only when target has none. Target's revision then
        // becomes one past the higher of the two, e.g. source 2 and target 5 gives 6, so callers
        // holding either old revision fail. If target already has a selection, source's is dropped
        // and target's revision stays.
        MindAIRoutingSelection routingSelection = mindAIRoutingSelections.remove(source);
        boolean migratedRoutingSelection = routingSelection != null
                && !mindAIRoutingSelections.containsKey(target);
        if (migratedRoutingSelection) {
            mindAIRoutingSelections.put(target, routingSelection);
            mindAIRoutingRevisions.put(target,
                    java.lang.Math.max(sourceRoutingRevision, targetRoutingRevision) + 1L);
        }
        mindAIRoutingRevisions.remove(source);
        // The runtime is updated to match: source's entry is cleared and target's is synced to
        // whatever selection target ends up with.
        MindAIRoutingRuntime.global().clear(source);
        MindAIRoutingRuntime.global().sync(target, mindAIRoutingSelections.get(target));

        // A name the player chose for source carries over and replaces target's name. A default
        // source name is dropped, and target keeps its name or gets its own default.
        String sourceName = mindNames.remove(source);
        if (sourceName != null && !sourceName.equals(MindIdentityManager.defaultName(source))) {
            mindNames.put(target, sourceName);
        } else {
            mindNames.putIfAbsent(target, MindIdentityManager.defaultName(target));
        }

        // Rebinds every player that was on source, and makes target the primary mind if source was
        // the primary.
        activeMindBindings.replaceAll((playerId, mindId) -> source.equals(mindId) ? target : mindId);
        if (source.equals(primaryMindId)) primaryMindId = target;
        setDirty();
    }

    /**
     * The scoped value wins; otherwise only the primary mind falls back to the per-player
     * affection map, and other minds get defaultValue.
     */
    public double getStoredAffection(UUID mindId, UUID player, double defaultValue) {
        MindPlayerKey key = new MindPlayerKey(mindId, player);
        Double scoped = mindPlayerAffections.get(key);
        if (scoped != null) return scoped;
        return isPrimaryMind(mindId) ? playerAffections.getOrDefault(player, defaultValue) : defaultValue;
    }

    public void setStoredAffection(UUID mindId, UUID player, double affection) {
        mindPlayerAffections.put(new MindPlayerKey(mindId, player), affection);
        setDirty();
    }

    /**
     * A relationship exists if there is a scoped affection or memory, or the player is this mind's
     * favored player. For the primary mind only, the per-player maps and currentFavored also
     * count.
     */
    public boolean hasMindPlayerRelationship(UUID mindId, UUID player) {
        if (mindId == null || player == null) return false;
        MindPlayerKey key = new MindPlayerKey(mindId, player);
        if (mindPlayerAffections.containsKey(key) || mindPlayerMemories.containsKey(key)) {
            return true;
        }
        UUID favored = mindFavoredPlayers.get(mindId);
        if (player.equals(favored)) {
            return true;
        }
        if (!isPrimaryMind(mindId)) return false;
        return playerAffections.containsKey(player)
                || playerMemories.containsKey(player)
                || player.equals(currentFavored);
    }

    /**
     * Scoped memory is returned by reference. The primary-mind fallback returns a copy, so edits
     * must be stored with setPlayerMemory and then go to the scoped map, leaving the per-player
     * memory unchanged.
     */
    public CompoundTag getPlayerMemory(UUID mindId, UUID player) {
        CompoundTag stored = mindPlayerMemories.get(new MindPlayerKey(mindId, player));
        if (stored != null) return stored;
        if (!isPrimaryMind(mindId)) return new CompoundTag();
        CompoundTag legacy = playerMemories.get(player);
        return legacy == null ? new CompoundTag() : legacy.copy();
    }

    public void setPlayerMemory(UUID mindId, UUID player, CompoundTag tag) {
        mindPlayerMemories.put(new MindPlayerKey(mindId, player), tag);
        setDirty();
    }

    /**
     * Drops every non-player turn from the stored conversations of this mind, along with the
     * recent and last message entries. Player turns are kept.
     */
    public void discardHiveExpressionHistory(UUID mindId) {
        // Cleans every scoped memory of this mind and, for the primary mind, all per-player
        // memories as well. The data is marked dirty only if some memory actually changed.
        if (mindId == null) return;
        boolean changed = false;
        for (Map.Entry<MindPlayerKey, CompoundTag> entry : mindPlayerMemories.entrySet()) {
            if (entry.getKey().mindId().equals(mindId)) {
                changed |= discardHiveExpressionHistory(entry.getValue());
            }
        }
        if (isPrimaryMind(mindId)) {
            for (CompoundTag memory : playerMemories.values()) {
                changed |= discardHiveExpressionHistory(memory);
            }
        }
        if (changed) setDirty();
    }

    /**
     * Keeps only conversation turns whose Speaker is PLAYER and replaces the list only when
     * something was removed. RecentMessages and LastMessage are dropped outright. Returns whether
     * the memory changed.
     */
    private static boolean discardHiveExpressionHistory(CompoundTag memory) {
        if (memory == null) return false;
        boolean changed = false;
        if (memory.contains("Conversation", net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag existing = memory.getList("Conversation", net.minecraft.nbt.Tag.TAG_COMPOUND);
            ListTag retained = new ListTag();
            for (int i = 0; i < existing.size(); i++) {
                CompoundTag turn = existing.getCompound(i);
                if ("PLAYER".equals(turn.getString("Speaker"))) retained.add(turn.copy());
            }
            if (retained.size() != existing.size()) {
                memory.put("Conversation", retained);
                changed = true;
            }
        }
        if (memory.contains("RecentMessages")) {
            memory.remove("RecentMessages");
            changed = true;
        }
        if (memory.contains("LastMessage")) {
            memory.remove("LastMessage");
            changed = true;
        }
        return changed;
    }

    /**
     * Scans the scoped map only, with no primary-mind fallback, and returns a new map keyed by
     * player.
     */
    public Map<UUID, Double> getAffectionsForMind(UUID mindId) {
        Map<UUID, Double> result = new HashMap<>();
        for (Map.Entry<MindPlayerKey, Double> entry : mindPlayerAffections.entrySet()) {
            if (entry.getKey().mindId().equals(mindId)) {
                result.put(entry.getKey().playerId(), entry.getValue());
            }
        }
        return result;
    }

    public UUID getFavoredPlayer(UUID mindId) {
        return mindFavoredPlayers.get(mindId);
    }

    /**
     * A null player clears the favored entry. The data is marked dirty in both cases.
     */
    public void setFavoredPlayer(UUID mindId, UUID player) {
        if (mindId == null) return;
        if (player == null) {
            mindFavoredPlayers.remove(mindId);
        } else {
            mindFavoredPlayers.put(mindId, player);
        }
        setDirty();
    }

    /**
     * Fallback order: a null ID reads the global points, a scoped value wins, the primary mind
     * reads the global points, and any other mind reads the configured initial value. Nothing is
     * stored until a setter runs.
     */
    public int getMindInfectionPoints(UUID mindId) {
        if (mindId == null) return getGlobalInfectionPoints();
        Integer scoped = mindInfectionPoints.get(mindId);
        if (scoped != null) return scoped;
        return isPrimaryMind(mindId)
                ? getGlobalInfectionPoints()
                : HiveConfig.INITIAL_INFECTION_POINTS.get();
    }

    /**
     * Rising above the WEAK_NUTRIENTS threshold invalidates the mind as a raid target; this check
     * is skipped while the config entry is null. For the primary mind the value is mirrored into
     * the global points.
     */
    public void setMindInfectionPoints(UUID mindId, int points) {
        if (mindId == null) return;
        if (WarCoreRaidConfig.WEAK_NUTRIENTS != null
                && points > WarCoreRaidConfig.WEAK_NUTRIENTS.get()) {
            WarCoreRaidAutonomy.invalidateTarget(mindId);
        }
        mindInfectionPoints.put(mindId, points);
        if (isPrimaryMind(mindId)) {
            globalInfectionPoints = points;
        }
        setDirty();
    }

    /**
     * Unknown or permanently dead minds get nothing. MindConflictAbsorptionRules.claim is given
     * the mind's lifecycle compound, so the data is marked dirty even when 0 points are granted.
     * Any grant is added to the current balance.
     */
    public int absorbConflictKill(UUID mindId, CompoundTag victim, long now,
                                  int reward, int cap, int seconds) {
        if (mindId == null || !getKnownMindIds().contains(mindId) || isPermanentlyDead(mindId)) {
            return 0;
        }
        int balance = getMindInfectionPoints(mindId);
        int granted = MindConflictAbsorptionRules.claim(
                victim, lifecycle(mindId), true, now,
                reward, cap, seconds, balance);
        if (granted > 0) {
            setMindInfectionPoints(mindId, (int) ((long) balance + granted));
        }
        setDirty();
        return granted;
    }

    /**
     * Negative amounts fail, and zero succeeds without writing. With 10 points, deducting 4 leaves
     * 6, while deducting 11 fails and leaves 10. The write bypasses setMindInfectionPoints, so no
     * raid-target invalidation runs, and the global points are mirrored for the primary mind.
     */
    public boolean tryDeductMindInfectionPoints(UUID mindId, int amount) {
        if (mindId == null || amount < 0) return false;
        if (amount == 0) return true;
        int points = getMindInfectionPoints(mindId);
        if (points < amount) return false;
        mindInfectionPoints.put(mindId, points - amount);
        if (isPrimaryMind(mindId)) {
            globalInfectionPoints = points - amount;
        }
        setDirty();
        return true;
    }

    /**
     * A mind with no ledger keys may change identity. Once either key exists, both must have the
     * right NBT types (10 compound, 1 byte), the ledger must be closed, parse, belong to this mind
     * and hold no RESERVED or REFUND_DUE receipt.
     */
    boolean challengeExpensesAllowIdentityChange(UUID mind) {
        CompoundTag state = mindLifecycle.get(mind);
        if (state == null || (!state.contains(CHALLENGE_EXPENSE)
                && !state.contains(CHALLENGE_EXPENSE_CLOSED))) {
            return true;
        }
        if (!state.contains(CHALLENGE_EXPENSE, 10) || !state.contains(CHALLENGE_EXPENSE_CLOSED, 1)
                || !state.getBoolean(CHALLENGE_EXPENSE_CLOSED)) {
            return false;
        }
        Optional<ChallengeExpenseLedger> ledger =
                ChallengeExpenseLedger.read(state.getCompound(CHALLENGE_EXPENSE));
        return ledger.isPresent() && ledger.get().mindId().equals(mind)
                && ledger.get().receipts().values().stream().noneMatch(receipt ->
                receipt.outcome() == ChallengeExpenseLedger.Outcome.RESERVED
                        || receipt.outcome() == ChallengeExpenseLedger.Outcome.REFUND_DUE);
    }

    /**
     * Challenge accounting runs only on the server thread, only on the instance the overworld
     * storage returns, and only for a known mind.
     */
    private boolean challengeAccountContext(MinecraftServer server, UUID mind) {
        return server != null && server.isSameThread() && mind != null
                && server.overworld() != null
                && get(server.overworld()) == this
                && getKnownMindIds().contains(mind);
    }

    /**
     * Empty when the context check fails, when either ledger key is missing or has the wrong type,
     * or when the stored ledger names a different mind.
     */
    Optional<ChallengeExpenseLedger> readChallengeExpenses(MinecraftServer server, UUID mind) {
        if (!challengeAccountContext(server, mind)) return Optional.empty();
        CompoundTag state = mindLifecycle.get(mind);
        if (state == null || !state.contains(CHALLENGE_EXPENSE, 10)
                || !state.contains(CHALLENGE_EXPENSE_CLOSED, 1)) {
            return Optional.empty();
        }
        return ChallengeExpenseLedger.read(state.getCompound(CHALLENGE_EXPENSE))
                .filter(ledger -> ledger.mindId().equals(mind));
    }

    /**
     * Opens a ledger for one session and player. An open ledger is re-accepted only for the same
     * session and player, which makes repeated opens idempotent. A closed ledger may be replaced
     * only by a new session with no pending receipts. Unreadable ledgers and permanently dead
     * minds are refused.
     */
    boolean openChallengeExpenses(MinecraftServer server, UUID mind, UUID session, UUID player) {
        if (!challengeAccountContext(server, mind) || session == null || player == null
                || isPermanentlyDead(mind)) {
            return false;
        }
        CompoundTag state = lifecycle(mind);
        if (state.contains(CHALLENGE_EXPENSE) || state.contains(CHALLENGE_EXPENSE_CLOSED)) {
            Optional<ChallengeExpenseLedger> existing = readChallengeExpenses(server, mind);
            if (existing.isEmpty()) return false;
            ChallengeExpenseLedger ledger = existing.get();
            if (!state.getBoolean(CHALLENGE_EXPENSE_CLOSED)) {
                return ledger.sessionId().equals(session) && ledger.playerId().equals(player);
            }
            if (ledger.sessionId().equals(session)
                    || ledger.receipts().values().stream().anyMatch(receipt ->
                            receipt.outcome() == ChallengeExpenseLedger.Outcome.RESERVED
                                    || receipt.outcome() == ChallengeExpenseLedger.Outcome.REFUND_DUE)) {
                return false;
            }
        }
        // A fresh ledger starts with no receipts and in the open state, which reserve and settle
        // require.
        ChallengeExpenseLedger ledger = new ChallengeExpenseLedger(session, player, mind, Map.of());
        state.put(CHALLENGE_EXPENSE, ledger.save());
        state.putBoolean(CHALLENGE_EXPENSE_CLOSED, false);
        setDirty();
        return true;
    }

    /**
     * Requires a non-negative cost, a valid context, a living mind, an open ledger and a
     * non-negative balance; otherwise it returns DENIED. The ledger computes the new ledger and
     * balance from the current points.
     */
    ChallengeExpenseLedger.Status reserveChallengeExpense(MinecraftServer server,
                                                          ChallengeUnitIdentity unit, int cost) {
        if (unit == null || cost < 0 || !challengeAccountContext(server, unit.mindId())
                || isPermanentlyDead(unit.mindId())) {
            return ChallengeExpenseLedger.Status.DENIED;
        }
        Optional<ChallengeExpenseLedger> ledger = readChallengeExpenses(server, unit.mindId());
        if (ledger.isEmpty() || lifecycle(unit.mindId()).getBoolean(CHALLENGE_EXPENSE_CLOSED)) {
            return ChallengeExpenseLedger.Status.DENIED;
        }
        int balance = getMindInfectionPoints(unit.mindId());
        if (balance < 0) return ChallengeExpenseLedger.Status.DENIED;
        return applyChallengeExpense(ledger.get(), ledger.get().reserve(unit, cost, balance), balance);
    }

    /**
     * Same checks as reserve except the cost and death checks; the ledger settles the unit's
     * receipt depending on whether it was inserted.
     */
    ChallengeExpenseLedger.Status settleChallengeExpense(MinecraftServer server,
                                                         ChallengeUnitIdentity unit, boolean inserted) {
        if (unit == null || !challengeAccountContext(server, unit.mindId())) {
            return ChallengeExpenseLedger.Status.DENIED;
        }
        Optional<ChallengeExpenseLedger> ledger = readChallengeExpenses(server, unit.mindId());
        if (ledger.isEmpty() || lifecycle(unit.mindId()).getBoolean(CHALLENGE_EXPENSE_CLOSED)) {
            return ChallengeExpenseLedger.Status.DENIED;
        }
        int balance = getMindInfectionPoints(unit.mindId());
        if (balance < 0) return ChallengeExpenseLedger.Status.DENIED;
        return applyChallengeExpense(ledger.get(), ledger.get().settle(unit, inserted, balance), balance);
    }

    /**
     * Writes only when the ledger or the balance changed. The balance goes through
     * setMindInfectionPoints so the primary global mirror and raid-target invalidation stay
     * consistent. The result status is returned either way.
     */
    private ChallengeExpenseLedger.Status applyChallengeExpense(ChallengeExpenseLedger previous,
                                                                ChallengeExpenseLedger.Result result,
                                                                int balance) {
        if (!previous.equals(result.ledger()) || balance != result.balance()) {
            CompoundTag encoded = result.ledger().save();
            lifecycle(previous.mindId()).put(CHALLENGE_EXPENSE, encoded);
            if (balance != result.balance()) {
                setMindInfectionPoints(previous.mindId(), result.balance());
            }
            setDirty();
        }
        return result.status();
    }

    /**
     * Only the session and player that opened the ledger can close it, and only when no receipt is
     * RESERVED or REFUND_DUE. Closing an already closed ledger returns true without writing.
     */
    boolean closeChallengeExpenses(MinecraftServer server, UUID mind, UUID session, UUID player) {
        Optional<ChallengeExpenseLedger> optional = readChallengeExpenses(server, mind);
        if (optional.isEmpty()) return false;
        ChallengeExpenseLedger ledger = optional.get();
        if (!ledger.sessionId().equals(session) || !ledger.playerId().equals(player)) return false;
        if (ledger.receipts().values().stream().anyMatch(receipt ->
                receipt.outcome() == ChallengeExpenseLedger.Outcome.RESERVED
                        || receipt.outcome() == ChallengeExpenseLedger.Outcome.REFUND_DUE)) {
            return false;
        }
        CompoundTag state = lifecycle(mind);
        if (!state.getBoolean(CHALLENGE_EXPENSE_CLOSED)) {
            state.putBoolean(CHALLENGE_EXPENSE_CLOSED, true);
            setDirty();
        }
        return true;
    }

    /**
     * Zero means no cooldown, both for a null ID and for a mind without an entry.
     */
    public long getCalamityCooldownUntil(UUID mindId) {
        return mindId == null ? 0L : mindCalamityCooldowns.getOrDefault(mindId, 0L);
    }

    /**
     * Passes the lifecycle compound, or null when the mind has none, to CalamityWombLease without
     * creating an entry.
     */
    public UUID getManagedWombId(UUID mindId) {
        return mindId == null ? null : CalamityWombLease.read(mindLifecycle.get(mindId));
    }

    /**
     * Creates the lifecycle entry if needed and marks the data dirty only when the lease accepts
     * the claim.
     */
    public boolean claimManagedWomb(UUID mindId, UUID wombId) {
        if (mindId == null || wombId == null) return false;
        if (!CalamityWombLease.claim(lifecycle(mindId), wombId)) return false;
        setDirty();
        return true;
    }

    /**
     * Does not create a lifecycle entry; the data is marked dirty only when the lease reports a
     * release.
     */
    public void releaseManagedWomb(UUID mindId, UUID wombId) {
        if (mindId == null) return;
        if (CalamityWombLease.release(mindLifecycle.get(mindId), wombId, true)) setDirty();
    }

    public void setCalamityCooldownUntil(UUID mindId, long tick) {
        if (mindId == null) return;
        mindCalamityCooldowns.put(mindId, tick);
        setDirty();
    }

    /**
     * Reads without creating a lifecycle entry; a missing mind or key gives 0.
     */
    public long getWarCalamityCooldownUntil(UUID mindId) {
        if (mindId == null) return 0L;
        CompoundTag state = mindLifecycle.get(mindId);
        return state == null ? 0L : state.getLong("WarCalamityCooldownUntil");
    }

    /**
     * A tick of 0 or less removes the key, so an absent key and a zero cooldown read the same.
     */
    public void setWarCalamityCooldownUntil(UUID mindId, long tick) {
        if (mindId == null) return;
        CompoundTag state = lifecycle(mindId);
        if (tick <= 0L) {
            state.remove("WarCalamityCooldownUntil");
        } else {
            state.putLong("WarCalamityCooldownUntil", tick);
        }
        setDirty();
    }

    /**
     * Unlike the war cooldown getter, this one goes through lifecycle() and so creates an empty
     * entry for an unseen mind.
     */
    public long getProtoPursuitCooldownUntil(UUID mindId) {
        if (mindId == null) return 0L;
        CompoundTag state = lifecycle(mindId);
        return state.contains("ProtoPursuitCooldownUntil")
                ? state.getLong("ProtoPursuitCooldownUntil") : 0L;
    }

    public void setProtoPursuitCooldownUntil(UUID mindId, long tick) {
        if (mindId == null) return;
        CompoundTag state = lifecycle(mindId);
        if (tick <= 0L) {
            state.remove("ProtoPursuitCooldownUntil");
        } else {
            state.putLong("ProtoPursuitCooldownUntil", tick);
        }
        setDirty();
    }

    /**
     * A lifecycle value wins; otherwise the primary mind reads its own field. For a null ID,
     * lifecycle() uses the primary mind's compound, but isPrimaryMind(null) is false, so a missing
     * key yields 0.
     */
    public long getHibernationUntil(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        if (state.contains("HibernationUntil")) return state.getLong("HibernationUntil");
        return isPrimaryMind(mindId) ? hibernationUntil : 0L;
    }

    /**
     * A null ID writes onto the primary mind's lifecycle, through lifecycle().
     */
    public void setHibernationUntil(UUID mindId, long tick) {
        lifecycle(mindId).putLong("HibernationUntil", tick);
        setDirty();
    }

    /**
     * Resolves null to the primary mind and inserts an empty compound when the mind has none,
     * without marking the data dirty. Even reads through this helper therefore add the mind to the
     * saved identities and to the respawn scan.
     */
    private CompoundTag lifecycle(UUID mindId) {
        UUID resolved = mindId == null ? getOrCreatePrimaryMindId() : mindId;
        return mindLifecycle.computeIfAbsent(resolved, ignored -> new CompoundTag());
    }

    /**
     * The configured maximum is at least 1. If reading the config throws IllegalStateException,
     * MAX_LIVES is used instead.
     */
    private static int configuredMaxLives() {
        try {
            return java.lang.Math.max(1, MindLifeRules.maxLives(HiveConfig.MAX_REVIVE_COUNT.get()));
        } catch (IllegalStateException ignored) {
            return MAX_LIVES;
        }
    }

    /**
     * An absent key is read as an empty stored name, which is also how setBodyStage records
     * CORE_ONLY.
     */
    public MindBodyStage getBodyStage(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        return MindBodyStage.fromStoredName(state.getString("BodyStage"));
    }

    /**
     * Pages default to 1 and are normalized by MindGirlInventoryCapacity.storedPages before being
     * returned.
     */
    public int getMindGirlInventoryPages(UUID mindId) {
        if (mindId == null) return 1;
        CompoundTag state = lifecycle(mindId);
        int stored = state.contains("InventoryPages")
                ? state.getInt("InventoryPages") : 1;
        return MindGirlInventoryCapacity.storedPages(stored);
    }

    /**
     * Compare-and-set upgrade: with 2 current pages and expectedPages 2 the store becomes 3, but a
     * caller expecting 1 is refused. The normalized current value plus one is stored, not the raw
     * stored value.
     */
    public boolean tryUpgradeMindGirlInventory(UUID mindId, int expectedPages,
                                               int configuredMaximumPages) {
        if (mindId == null) return false;
        CompoundTag state = lifecycle(mindId);
        int currentPages = getMindGirlInventoryPages(mindId);
        if (currentPages != expectedPages
                || !MindGirlInventoryCapacity.canUpgrade(currentPages, configuredMaximumPages)) {
            return false;
        }
        state.putInt("InventoryPages", currentPages + 1);
        setDirty();
        return true;
    }

    /**
     * A missing compound reads as empty. Negative conversation counts and travel become 0,
     * non-finite travel becomes 0, and a missing LastConversation becomes -1.
     */
    public MindHumanizationRules.Progress getHumanizationProgress(UUID mindId) {
        CompoundTag p = lifecycle(mindId).getCompound("Humanization");
        return new MindHumanizationRules.Progress(Math.max(0, p.getInt("Conversations")),
                p.contains("LastConversation") ? p.getLong("LastConversation") : -1L,
                Double.isFinite(p.getDouble("Travel")) ? Math.max(0, p.getDouble("Travel")) : 0,
                p.getBoolean("Communication"), p.getBoolean("Companionship"), p.getBoolean("Crisis"));
    }

    /**
     * Skips the write when the progress equals what is stored, so the data is not marked dirty for
     * no change. Otherwise the whole compound is rebuilt.
     */
    public void setHumanizationProgress(UUID mindId, MindHumanizationRules.Progress progress) {
        if (mindId == null || progress == null || progress.equals(getHumanizationProgress(mindId))) return;
        CompoundTag p = new CompoundTag();
        p.putInt("Conversations", progress.conversations());
        p.putLong("LastConversation", progress.lastConversationTick());
        p.putDouble("Travel", progress.travel());
        p.putBoolean("Communication", progress.communication());
        p.putBoolean("Companionship", progress.companionship());
        p.putBoolean("Crisis", progress.crisis());
        lifecycle(mindId).put("Humanization", p);
        setDirty();
    }

    /**
     * A null stage counts as CORE_ONLY, which is stored by removing the key.
     */
    public void setBodyStage(UUID mindId, MindBodyStage stage) {
        CompoundTag state = lifecycle(mindId);
        MindBodyStage resolved = stage == null ? MindBodyStage.CORE_ONLY : stage;
        if (resolved == MindBodyStage.CORE_ONLY) {
            state.remove("BodyStage");
        } else {
            state.putString("BodyStage", resolved.name());
        }
        setDirty();
    }

    /**
     * Reconciles the raw stored name with whether the mind is in metamorphosis state 4 and whether
     * it has a valid humanoid body. The stage is written only when the result differs from the
     * current one.
     */
    public MindBodyStage migrateLegacyBodyStage(UUID mindId, boolean hasLegalHumanoidBody) {
        MindBodyStage current = getBodyStage(mindId);
        MindBodyStage migrated = MindBodyPresentation.reconcileStoredStage(
                lifecycle(mindId).getString("BodyStage"), getMetaState(mindId) == 4,
                hasLegalHumanoidBody);
        if (migrated != current) setBodyStage(mindId, migrated);
        return migrated;
    }

    /**
     * A lifecycle MetaState wins; only the primary mind falls back to its own field, and other
     * minds default to 0.
     */
    public int getMetaState(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        if (state.contains("MetaState")) return state.getInt("MetaState");
        return isPrimaryMind(mindId) ? metamorphosisState : 0;
    }

    public void setMetaState(UUID mindId, int value) {
        lifecycle(mindId).putInt("MetaState", value);
        setDirty();
    }

    public boolean isMindGirlDormant(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        if (state.contains("Dormant")) return state.getBoolean("Dormant");
        return isPrimaryMind(mindId) && mindGirlDormant;
    }

    public void setMindGirlDormant(UUID mindId, boolean value) {
        lifecycle(mindId).putBoolean("Dormant", value);
        setDirty();
    }

    /**
     * Same pattern for the sacrifice, rescue, cocoon and death flags below: an existing lifecycle
     * key wins even when false, and the primary-mind field is used only when the key is absent.
     */
    public boolean hasSacrificedTotem(UUID mindId) {
        CompoundTag s = lifecycle(mindId);
        return s.contains("Totem") ? s.getBoolean("Totem") : isPrimaryMind(mindId) && sacrificedTotem;
    }
    public void setSacrificedTotem(UUID mindId, boolean value) {
        lifecycle(mindId).putBoolean("Totem", value); setDirty();
    }
    public boolean hasSacrificedStar(UUID mindId) {
        CompoundTag s = lifecycle(mindId);
        return s.contains("Star") ? s.getBoolean("Star") : isPrimaryMind(mindId) && sacrificedStar;
    }
    public void setSacrificedStar(UUID mindId, boolean value) {
        lifecycle(mindId).putBoolean("Star", value); setDirty();
    }
    public boolean hasSacrificedDragonEgg(UUID mindId) {
        CompoundTag s = lifecycle(mindId);
        return s.contains("DragonEgg") ? s.getBoolean("DragonEgg") : isPrimaryMind(mindId) && sacrificedDragonEgg;
    }
    public void setSacrificedDragonEgg(UUID mindId, boolean value) {
        lifecycle(mindId).putBoolean("DragonEgg", value); setDirty();
    }
    public boolean hasRescued(UUID mindId) {
        CompoundTag s = lifecycle(mindId);
        return s.contains("Rescued") ? s.getBoolean("Rescued") : isPrimaryMind(mindId) && hasRescued;
    }
    public void setHasRescued(UUID mindId, boolean value) {
        lifecycle(mindId).putBoolean("Rescued", value); setDirty();
    }
    public long getCocoonHatchTick(UUID mindId) {
        CompoundTag s = lifecycle(mindId);
        // -1 means no hatch tick is set.
        return s.contains("CocoonHatch") ? s.getLong("CocoonHatch") : isPrimaryMind(mindId) ? cocoonHatchTick : -1;
    }
    public void setCocoonHatchTick(UUID mindId, long value) {
        lifecycle(mindId).putLong("CocoonHatch", value); setDirty();
    }
    public UUID getCocoonEntityId(UUID mindId) {
        CompoundTag s = lifecycle(mindId);
        return s.hasUUID("CocoonId") ? s.getUUID("CocoonId") : isPrimaryMind(mindId) ? cocoonEntityId : null;
    }
    /**
     * Removing the key for the primary mind makes the getter fall back to the primary mind's own
     * cocoon field again.
     */
    public void setCocoonEntityId(UUID mindId, UUID value) {
        if (value == null) lifecycle(mindId).remove("CocoonId");
        else lifecycle(mindId).putUUID("CocoonId", value);
        setDirty();
    }

    public boolean isPermanentlyDead(UUID mindId) {
        CompoundTag s = lifecycle(mindId);
        return s.contains("PermanentDeath") ? s.getBoolean("PermanentDeath") : isPrimaryMind(mindId) && permanentlyDead;
    }

    public int getDeathCount(UUID mindId) {
        CompoundTag s = lifecycle(mindId);
        return s.contains("DeathCount") ? s.getInt("DeathCount") : isPrimaryMind(mindId) ? deathCount : 0;
    }

    /**
     * Fallback order: an explicit MaxLives; else RemainingLives plus DeathCount from the
     * lifecycle, e.g. 1 and 2 give maxLives(3); else the primary mind's lives plus deaths if they
     * differ from the starting values; else the configured maximum. Every result is at least 1.
     */
    public int getMaxLives(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        if (state.contains("MaxLives")) {
            return java.lang.Math.max(1, MindLifeRules.maxLives(state.getInt("MaxLives")));
        }
        if (state.contains("RemainingLives") || state.contains("DeathCount")) {
            return java.lang.Math.max(1, MindLifeRules.maxLives(
                    state.getInt("RemainingLives") + state.getInt("DeathCount")));
        }
        if (isPrimaryMind(mindId) && (remainingLives != MAX_LIVES || deathCount > 0)) {
            return java.lang.Math.max(1, MindLifeRules.maxLives(remainingLives + deathCount));
        }
        return configuredMaxLives();
    }

    /**
     * A mind other than the primary mind with no stored value starts with its full maximum lives.
     */
    public int getRemainingLives(UUID mindId) {
        CompoundTag s = lifecycle(mindId);
        return s.contains("RemainingLives") ? s.getInt("RemainingLives") : isPrimaryMind(mindId) ? remainingLives : getMaxLives(mindId);
    }

    /**
     * Uses get rather than lifecycle(), so no entry is created. Once a lifecycle exists, only
     * ProtoId counts, even for the primary mind.
     */
    public boolean hasTrackedProto(UUID mindId) {
        if (mindId == null) return false;
        CompoundTag s = mindLifecycle.get(mindId);
        if (s != null) return s.hasUUID("ProtoId");
        return isPrimaryMind(mindId) && !protoUuid.isBlank();
    }

    /**
     * A lifecycle ProtoId wins. Otherwise the primary mind compares against its protoUuid string,
     * which hasTrackedProto does not do when a lifecycle exists.
     */
    public boolean isTrackedProto(UUID mindId, Entity entity) {
        CompoundTag s = lifecycle(mindId);
        if (s.hasUUID("ProtoId")) return entity != null && s.getUUID("ProtoId").equals(entity.getUUID());
        return isPrimaryMind(mindId) && isTrackedProto(entity);
    }

    /**
     * Records the first proto. The life counters are set only if absent, so existing history
     * survives, and the maximum is computed before ProtoId is written. The proto is registered as
     * a territory core.
     */
    public void registerInitialProto(UUID mindId, Entity entity) {
        if (mindId == null || entity == null) return;
        CompoundTag s = lifecycle(mindId);
        int maxLives = getMaxLives(mindId);
        s.putUUID("ProtoId", entity.getUUID());
        s.putBoolean("InitialSpawned", true);
        s.putLong("RespawnAt", -1L);
        if (!s.contains("MaxLives")) s.putInt("MaxLives", maxLives);
        if (!s.contains("RemainingLives")) s.putInt("RemainingLives", maxLives);
        if (!s.contains("DeathCount")) s.putInt("DeathCount", 0);
        if (!s.contains("PermanentDeath")) s.putBoolean("PermanentDeath", false);
        WarTerritoryService.registerCore(entity, mindId, entity.level().getGameTime());
        setDirty();
    }

    /**
     * Besides recording the proto and location, this grants recovery protection of the configured
     * grace seconds times 20 ticks, e.g. 30 s gives 600 ticks; a negative setting gives 0.
     */
    public void registerRespawnedProto(UUID mindId, Entity entity) {
        if (mindId == null || entity == null) return;
        CompoundTag s = lifecycle(mindId);
        s.putUUID("ProtoId", entity.getUUID());
        s.putLong("RespawnAt", -1L);
        rememberMindLocation(mindId, entity);
        setRecoveryProtectionUntil(mindId, entity.level().getGameTime()
                + java.lang.Math.max(0L, GameplayPresetConfig.recoveryGraceSeconds()) * 20L);
        WarTerritoryService.registerCore(entity, mindId, entity.level().getGameTime());
        setDirty();
    }

    public boolean hasSpawnedInitialProto(UUID mindId) {
        CompoundTag s = lifecycle(mindId);
        return s.contains("InitialSpawned") ? s.getBoolean("InitialSpawned") : isPrimaryMind(mindId) && initialProtoSpawned;
    }

    public long getRespawnAt(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        if (state.contains("RespawnAt")) return state.getLong("RespawnAt");
        return isPrimaryMind(mindId) ? respawnAt : -1L;
    }

    /**
     * Never ready during native recovery or after permanent death. Otherwise ready once gameTime
     * reaches a non-negative respawn tick: with RespawnAt 1000, tick 999 is false and tick 1000 is
     * true.
     */
    public boolean isRespawnReady(UUID mindId, long gameTime) {
        CompoundTag s = lifecycle(mindId);
        long at = s.contains("RespawnAt") ? s.getLong("RespawnAt") : isPrimaryMind(mindId) ? respawnAt : -1L;
        return !isNativeRecoveryActive(mindId) && !isPermanentlyDead(mindId) && at >= 0 && gameTime >= at;
    }

    public Set<UUID> getRespawnReadyMindIds(long gameTime) {
        Set<UUID> ready = new HashSet<>();
        // Iterates a copy because the checks go through lifecycle() and isPrimaryMind, which can
        // add entries. The result is an immutable copy.
        for (UUID mindId : new HashSet<>(mindLifecycle.keySet())) {
            if (isRespawnReady(mindId, gameTime)) ready.add(mindId);
        }
        // The primary mind may have no lifecycle entry yet and still be ready through its own
        // respawn tick, so it is checked separately.
        if (primaryMindId != null
                && !mindLifecycle.containsKey(primaryMindId)
                && isRespawnReady(primaryMindId, gameTime)) {
            ready.add(primaryMindId);
        }
        return Set.copyOf(ready);
    }

    /**
     * Starts remnant recovery. The life counters are frozen into the lifecycle before ProtoId is
     * removed, so later reads no longer rely on the primary-mind fallbacks. A new fence generation
     * starts for the core entity.
     */
    public void beginNativeRecovery(UUID mindId, UUID coreEntityId, long gameTime, BlockPos remnantPos) {
        if (mindId == null) return;
        CompoundTag state = lifecycle(mindId);
        if (!state.contains("MaxLives")) state.putInt("MaxLives", getMaxLives(mindId));
        if (!state.contains("RemainingLives")) state.putInt("RemainingLives", getRemainingLives(mindId));
        if (!state.contains("DeathCount")) state.putInt("DeathCount", getDeathCount(mindId));
        state.remove("ProtoId");
        MindEmergencyRecoveryFenceRules.write(state,
                MindEmergencyRecoveryFenceRules.begin(
                        MindEmergencyRecoveryFenceRules.read(state), coreEntityId));
        state.putString("RecoveryPhase", "REMNANT_RECOVERY");
        state.putLong("RecoveryStartedAt", gameTime);
        state.putBoolean("RecoveryFallbackConsumed", false);
        // The timed respawn is cancelled so that isRespawnReady stays false and the two recovery
        // paths cannot both produce a proto.
        state.putLong("RespawnAt", -1L);
        if (coreEntityId == null) state.remove("RecoveryCoreId");
        else state.putUUID("RecoveryCoreId", coreEntityId);
        if (remnantPos != null) {
            state.putInt("RecoveryOriginX", remnantPos.getX());
            state.putInt("RecoveryOriginY", remnantPos.getY());
            state.putInt("RecoveryOriginZ", remnantPos.getZ());
        }
        // The primary mind's tracked proto string is cleared as well, keeping the getters that
        // still read it consistent.
        if (isPrimaryMind(mindId)) {
            protoUuid = "";
            respawnAt = -1L;
        }
        setDirty();
    }

    /**
     * Recovery counts as active in either the remnant or the tumor phase.
     */
    public boolean isNativeRecoveryActive(UUID mindId) {
        if (mindId == null) return false;
        String phase = lifecycle(mindId).getString("RecoveryPhase");
        return "REMNANT_RECOVERY".equals(phase) || "TUMOR_RECOVERY".equals(phase);
    }

    public long getRecoveryProtectionUntil(UUID mindId) {
        if (mindId == null) return 0L;
        return java.lang.Math.max(0L, lifecycle(mindId).getLong("RecoveryProtectionUntil"));
    }

    /**
     * Extending protection past the stored tick invalidates the mind as a raid target and as a
     * raid source; shortening it only stores the value, floored at 0.
     */
    public void setRecoveryProtectionUntil(UUID mindId, long tick) {
        if (mindId == null) return;
        if (tick > getRecoveryProtectionUntil(mindId)) {
            WarCoreRaidAutonomy.invalidateTarget(mindId);
            WarCoreRaidAutonomy.invalidateSource(mindId, tick);
        }
        lifecycle(mindId).putLong("RecoveryProtectionUntil", java.lang.Math.max(0L, tick));
        setDirty();
    }

    /**
     * Returns null unless all three coordinates were recorded.
     */
    public BlockPos getNativeRecoveryOrigin(UUID mindId) {
        if (mindId == null) return null;
        CompoundTag state = lifecycle(mindId);
        if (!state.contains("RecoveryOriginX") || !state.contains("RecoveryOriginY")
                || !state.contains("RecoveryOriginZ")) return null;
        return new BlockPos(
                state.getInt("RecoveryOriginX"),
                state.getInt("RecoveryOriginY"),
                state.getInt("RecoveryOriginZ"));
    }

    /**
     * Ignored unless recovery is active, so a dimension is never left behind without a recovery.
     */
    public void setNativeRecoveryDimension(UUID mindId, String dimension) {
        if (mindId == null || dimension == null || dimension.isBlank()
                || !isNativeRecoveryActive(mindId)) return;
        lifecycle(mindId).putString("RecoveryOriginDimension", dimension);
        setDirty();
    }

    public String getNativeRecoveryDimension(UUID mindId) {
        if (mindId == null) return null;
        String dimension = lifecycle(mindId).getString("RecoveryOriginDimension");
        return dimension.isBlank() ? null : dimension;
    }

    /**
     * A null ID gives -1; a mind without the key reads 0.
     */
    public long getRecoveryStartedAt(UUID mindId) {
        return mindId == null ? -1L : lifecycle(mindId).getLong("RecoveryStartedAt");
    }

    /**
     * Prefers the fence's current generation and falls back to RecoveryCoreId.
     */
    public UUID getNativeRecoveryGeneration(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        UUID saved = MindEmergencyRecoveryFenceRules.read(state).current();
        return saved != null ? saved
                : state.hasUUID("RecoveryCoreId") ? state.getUUID("RecoveryCoreId") : null;
    }

    /**
     * The stored fence state with its current generation replaced by the one
     * getNativeRecoveryGeneration resolves.
     */
    public MindEmergencyRecoveryFenceRules.State getEmergencyRecoveryFence(UUID mindId) {
        MindEmergencyRecoveryFenceRules.State stored =
                MindEmergencyRecoveryFenceRules.read(lifecycle(mindId));
        return new MindEmergencyRecoveryFenceRules.State(
                getNativeRecoveryGeneration(mindId), stored.retired(), stored.fenced());
    }

    /**
     * Marks the generation as both current and retired and sets the fence.
     */
    public void retireEmergencyRecoveryGeneration(UUID mindId, UUID generation) {
        CompoundTag state = lifecycle(mindId);
        MindEmergencyRecoveryFenceRules.write(state,
                new MindEmergencyRecoveryFenceRules.State(generation, generation, true));
        setDirty();
    }

    public boolean isNativeTumorRecovery(UUID mindId) {
        return mindId != null && "TUMOR_RECOVERY".equals(lifecycle(mindId).getString("RecoveryPhase"));
    }

    /**
     * Only promotes an active recovery, from remnant to tumor; any other phase is left alone. The
     * timed respawn is cancelled again.
     */
    public void markTumorRecovery(UUID mindId) {
        if (mindId == null) return;
        CompoundTag state = lifecycle(mindId);
        String phase = state.getString("RecoveryPhase");
        if (!"REMNANT_RECOVERY".equals(phase) && !"TUMOR_RECOVERY".equals(phase)) return;
        state.putString("RecoveryPhase", "TUMOR_RECOVERY");
        state.putLong("RespawnAt", -1L);
        setDirty();
    }

    /**
     * Ends an active recovery with the new proto: the recovery keys are cleared, protection is
     * granted like a respawn, the primary mind's proto string is mirrored, and the proto is
     * registered as a territory core. The fence state is left in place.
     */
    public void completeNativeRecovery(UUID mindId, Entity proto) {
        if (mindId == null || proto == null || !isNativeRecoveryActive(mindId)) return;
        CompoundTag state = lifecycle(mindId);
        state.putUUID("ProtoId", proto.getUUID());
        state.putLong("RespawnAt", -1L);
        clearNativeRecoveryState(state);
        setRecoveryProtectionUntil(mindId, proto.level().getGameTime()
                + java.lang.Math.max(0L, GameplayPresetConfig.recoveryGraceSeconds()) * 20L);
        if (isPrimaryMind(mindId)) {
            protoUuid = proto.getUUID().toString();
            respawnAt = -1L;
        }
        WarTerritoryService.registerCore(proto, mindId, proto.level().getGameTime());
        setDirty();
    }

    /**
     * One-shot: RecoveryFallbackConsumed stays set after the phase is removed, so a repeated call
     * is ignored until beginNativeRecovery resets it. The recovery is then treated as a proto
     * death, which schedules a timed respawn or marks permanent death.
     */
    public void fallbackNativeRecovery(UUID mindId, long gameTime) {
        if (mindId == null || !isNativeRecoveryActive(mindId)) return;
        CompoundTag state = lifecycle(mindId);
        if (state.getBoolean("RecoveryFallbackConsumed")) return;
        state.putBoolean("RecoveryFallbackConsumed", true);
        state.remove("RecoveryPhase");
        state.remove("RecoveryStartedAt");
        state.remove("RecoveryCoreId");
        state.remove("RecoveryOriginX");
        state.remove("RecoveryOriginY");
        state.remove("RecoveryOriginZ");
        state.remove("RecoveryOriginDimension");
        onProtoDeath(mindId, gameTime);
    }

    /**
     * Removes every recovery key, including the fallback flag; the fence state is kept.
     */
    private static void clearNativeRecoveryState(CompoundTag state) {
        state.remove("RecoveryPhase");
        state.remove("RecoveryStartedAt");
        state.remove("RecoveryFallbackConsumed");
        state.remove("RecoveryCoreId");
        state.remove("RecoveryOriginX");
        state.remove("RecoveryOriginY");
        state.remove("RecoveryOriginZ");
        state.remove("RecoveryOriginDimension");
    }

    /**
     * MaxLives is frozen first, and the remaining lives are read before any write, because the
     * getters may still fall back to the primary-mind fields. With a charge to spend, the respawn
     * is 15 s later (300 ticks), e.g. death at tick 1000 respawns at 1300; otherwise lives become
     * 0 and death is permanent.
     */
    public void onProtoDeath(UUID mindId, long gameTime) {
        CompoundTag s = lifecycle(mindId);
        if (!s.contains("MaxLives")) s.putInt("MaxLives", getMaxLives(mindId));
        int chargesBefore = getRemainingLives(mindId);
        int deaths = getDeathCount(mindId) + 1;
        s.putInt("DeathCount", deaths);
        s.remove("ProtoId");
        if (MindLifeRules.canSpendReconstructionCharge(chargesBefore)) {
            s.putInt("RemainingLives", MindLifeRules.remainingAfterDeath(chargesBefore));
            s.putLong("RespawnAt", gameTime + 20L * 15L);
            s.putBoolean("PermanentDeath", false);
        } else {
            s.putInt("RemainingLives", 0);
            s.putLong("RespawnAt", -1L);
            s.putBoolean("PermanentDeath", true);
        }
        setDirty();
    }

    /**
     * Clears every pending respawn or rebirth for the mind and mirrors the change into the
     * primary-mind fields when this is the primary mind.
     */
    public void markMindPermanentlyDead(UUID mindId) {
        if (mindId == null) return;
        CompoundTag state = lifecycle(mindId);
        state.putBoolean("PermanentDeath", true);
        state.putInt("RemainingLives", 0);
        state.putLong("RespawnAt", -1L);
        state.putLong("RebirthTick", -1L);
        state.remove("ProtoId");
        if (mindId.equals(primaryMindId)) {
            permanentlyDead = true;
            remainingLives = 0;
            respawnAt = -1L;
            rebirthTick = -1L;
            protoUuid = "";
        }
        setDirty();
    }

    /**
     * Refused while a challenge ledger is open or unsettled. Removes all of the mind's data,
     * bindings and runtime routing. For the primary mind it also resets the primary-mind fields
     * and clears primaryMindId, so the next access picks a new primary mind. The initial proto is
     * left counted as spawned, and player nutrients are untouched.
     */
    public void purgeMindPrivateData(UUID mindId) {
        if (mindId == null || !challengeExpensesAllowIdentityChange(mindId)) return;
        mindPlayerAffections.keySet().removeIf(key -> mindId.equals(key.mindId()));
        mindPlayerMemories.keySet().removeIf(key -> mindId.equals(key.mindId()));
        mindFavoredPlayers.remove(mindId);
        mindInfectionPoints.remove(mindId);
        mindCalamityCooldowns.remove(mindId);
        mindLifecycle.remove(mindId);
        mindAIRoutingSelections.remove(mindId);
        mindAIRoutingRevisions.remove(mindId);
        MindAIRoutingRuntime.global().clear(mindId);
        mindNames.remove(mindId);
        activeMindBindings.entrySet().removeIf(entry -> mindId.equals(entry.getValue()));
        if (mindId.equals(primaryMindId)) {
            playerAffections.clear();
            playerMemories.clear();
            firstMaster = null;
            currentFavored = null;
            globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();
            metamorphosisState = 0;
            cocoonHatchTick = -1;
            cocoonEntityId = null;
            sacrificedTotem = false;
            sacrificedStar = false;
            sacrificedDragonEgg = false;
            hasRescued = false;
            mindGirlDormant = false;
            remainingLives = configuredMaxLives();
            deathCount = 0;
            protoUuid = "";
            respawnAt = -1L;
            permanentlyDead = false;
            initialProtoSpawned = true;
            hibernationUntil = 0;
            rebirthTick = -1;
            primaryMindId = null;
        }
        setDirty();
    }

    /**
     * A lifecycle value wins; only the primary mind falls back to its own field, and other minds
     * default to -1.
     */
    public long getRebirthTick(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        if (state.contains("RebirthTick")) return state.getLong("RebirthTick");
        return isPrimaryMind(mindId) ? rebirthTick : -1L;
    }
    public void setRebirthTick(UUID mindId, long tick) {
        lifecycle(mindId).putLong("RebirthTick", tick); setDirty();
    }

    /**
     * Wipes the mind's relations, points, cooldowns and lifecycle and restores the default name.
     * Unlike purge, it keeps bindings, routing and the primary mind ID, skips the ledger check,
     * and for the primary mind sets initialProtoSpawned to false.
     */
    public void resetMindForRebirth(UUID mindId) {
        if (mindId == null) return;
        mindPlayerAffections.keySet().removeIf(key -> key.mindId().equals(mindId));
        mindPlayerMemories.keySet().removeIf(key -> key.mindId().equals(mindId));
        mindFavoredPlayers.remove(mindId);
        mindInfectionPoints.remove(mindId);
        mindCalamityCooldowns.remove(mindId);
        mindLifecycle.remove(mindId);
        mindNames.put(mindId, MindIdentityManager.defaultName(mindId));
        if (isPrimaryMind(mindId)) {
            playerAffections.clear(); playerMemories.clear(); firstMaster = null; currentFavored = null;
            globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get(); metamorphosisState = 0;
            cocoonHatchTick = -1; cocoonEntityId = null; sacrificedTotem = false;
            sacrificedStar = false; sacrificedDragonEgg = false; hasRescued = false; mindGirlDormant = false;
            remainingLives = configuredMaxLives(); deathCount = 0; protoUuid = "";
            respawnAt = -1L; permanentlyDead = false; initialProtoSpawned = false;
            hibernationUntil = 0; rebirthTick = -1;
        }
        setDirty();
    }

    /**
     * Accessors below read and write only the primary-mind fields and never touch any lifecycle
     * compound.
     */
    public long getRebirthTick() { return rebirthTick; }
    public void setRebirthTick(long tick) { rebirthTick = tick; setDirty(); }
    public int getMetaState() { return metamorphosisState; }
    public void setMetaState(int state) { metamorphosisState = state; setDirty(); }
    public long getCocoonHatchTick() { return cocoonHatchTick; }
    public void setCocoonHatchTick(long tick) { cocoonHatchTick = tick; setDirty(); }
    public UUID getCocoonEntityId() { return cocoonEntityId; }
    public void setCocoonEntityId(UUID id) { cocoonEntityId = id; setDirty(); }
    public boolean isMindGirlDormant() { return mindGirlDormant; }
    public void setMindGirlDormant(boolean val) { mindGirlDormant = val; setDirty(); }
    public boolean hasSacrificedTotem() { return sacrificedTotem; }
    public void setSacrificedTotem(boolean val) { sacrificedTotem = val; setDirty(); }
    public boolean hasSacrificedStar() { return sacrificedStar; }
    public void setSacrificedStar(boolean val) { sacrificedStar = val; setDirty(); }
    public boolean hasSacrificedDragonEgg() { return sacrificedDragonEgg; }
    public void setSacrificedDragonEgg(boolean val) { sacrificedDragonEgg = val; setDirty(); }
    public boolean hasRescued() { return hasRescued; }
    public void setHasRescued(boolean val) { hasRescued = val; setDirty(); }
    public UUID getFirstMaster() { return firstMaster; }
    public void setFirstMaster(UUID uuid) { firstMaster = uuid; setDirty(); }
    public UUID getCurrentFavored() { return currentFavored; }
    public void setCurrentFavored(UUID uuid) { currentFavored = uuid; setDirty(); }
    /**
     * Returns the live map; changes made through it are not marked dirty.
     */
    public Map<UUID, Double> getAllAffections() { return playerAffections; }

    /**
     * Replaces the -1 sentinel with the configured initial value on first read.
     */
    public int getGlobalInfectionPoints() {
        if (globalInfectionPoints == -1) globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();
        return globalInfectionPoints;
    }

    public long getHibernationUntil() { return hibernationUntil; }
    public void setHibernationUntil(long tick) { hibernationUntil = tick; setDirty(); }
    /**
     * Updates only the global value, not the primary mind's scoped entry. The raid invalidation
     * receives primaryMindId, which may still be null.
     */
    public void setGlobalInfectionPoints(int points) {
        if (WarCoreRaidConfig.WEAK_NUTRIENTS != null
                && points > WarCoreRaidConfig.WEAK_NUTRIENTS.get()) {
            WarCoreRaidAutonomy.invalidateTarget(primaryMindId);
        }
        globalInfectionPoints = points;
        setDirty();
    }

    /**
     * Players without an entry have 0 points; adding reads the current value and then stores the
     * sum.
     */
    public int getPlayerPoints(UUID playerUuid) { return playerNutrients.getOrDefault(playerUuid, 0); }
    public void setPlayerPoints(UUID playerUuid, int points) { playerNutrients.put(playerUuid, points); setDirty(); }
    public void addPlayerPoints(UUID playerUuid, int points) { setPlayerPoints(playerUuid, getPlayerPoints(playerUuid) + points); }
    public double getStoredAffection(UUID playerUuid, double defaultVal) { return playerAffections.getOrDefault(playerUuid, defaultVal); }
    public void setStoredAffection(UUID playerUuid, double affection) { playerAffections.put(playerUuid, affection); setDirty(); }
    public int getRemainingLives() { return remainingLives; }
    public int getDeathCount() { return deathCount; }
    public boolean isPermanentlyDead() { return permanentlyDead; }
    /**
     * The legacy counters alone decide whether a respawn is possible; the recovery state is not
     * considered.
     */
    public boolean canRespawn() { return !permanentlyDead && remainingLives > 0; }
    public boolean isRespawnReady(long gameTime) { return canRespawn() && respawnAt >= 0 && gameTime >= respawnAt; }
    public boolean hasSpawnedInitialProto() { return initialProtoSpawned; }

    /**
     * Records the primary proto by its UUID string and cancels any pending respawn.
     */
    public void registerInitialProto(Entity entity) {
        if (entity == null) return;
        protoUuid = entity.getUUID().toString();
        respawnAt = -1L;
        initialProtoSpawned = true;
        setDirty();
    }

    public void registerRespawnedProto(Entity entity) {
        if (entity == null) return;
        protoUuid = entity.getUUID().toString();
        respawnAt = -1L;
        setDirty();
    }

    /**
     * A blank protoUuid never matches any entity.
     */
    public boolean isTrackedProto(Entity entity) {
        return entity != null && !protoUuid.isBlank() && protoUuid.equals(entity.getUUID().toString());
    }
    public void clearProto() { protoUuid = ""; setDirty(); }

    /**
     * No-op once dead. With 3 lives: 2 lives, 1 death and a respawn 300 ticks later. From 1 life:
     * 0 lives and permanent death.
     */
    public void onProtoDeath(long gameTime) {
        if (permanentlyDead || remainingLives <= 0) return;
        remainingLives = Math.max(0, remainingLives - 1);
        deathCount++;
        protoUuid = "";
        if (remainingLives > 0) respawnAt = gameTime + 20L * 15L;
        else { respawnAt = -1L; permanentlyDead = true; }
        setDirty();
    }

    /**
     * The maximum is derived as remaining plus deaths, at least 1: 2 lives and 1 death show 2/3.
     */
    public String getLifeStatus() {
        int maxLives = java.lang.Math.max(1, remainingLives + deathCount);
        if (permanentlyDead) return "当前心智剩余生命：0/" + maxLives + "\n已经永久死亡并进入档案。";
        return "当前心智剩余生命：" + remainingLives + "/" + maxLives + "\n已死亡：" + deathCount + "次";
    }

    /**
     * Picks one of three fixed prompt texts by the primary mind's death count: 1 or fewer, exactly
     * 2, or more.
     */
    public String deathPrompt() {
        if (deathCount <= 1) return "这是你第一次失去Proto身体。\n你还有生命，不是终局。\n你可以嘴硬、嘲讽，也可以留下意味深长的话。\n";
        if (deathCount == 2) return "这是你第二次失去Proto身体。\n只剩最后一条命。\n你可以明显变得更认真、更不甘、更害怕。\n可以告诉玩家你还会回来。\n";
        return "这是第三次、最后一次失去Proto身体。\n你已经没有自动复活机会。\n这是终局。\n最后的话应该有余韵。\n";
    }

    /**
     * Builds a header of key=value lines followed by guidance text. Permanent death is checked
     * first. Deaths without a tracked proto mean a respawn is pending, and anything else is
     * active, with the text depending on whether any death occurred. Lives are floored at 0.
     */
    public String deathPrompt(UUID mindId) {
        int deaths = getDeathCount(mindId);
        int lives = java.lang.Math.max(0, getRemainingLives(mindId));
        boolean permanentlyDeadNow = isPermanentlyDead(mindId);
        boolean trackedProto = hasTrackedProto(mindId);
        if (permanentlyDeadNow) {
            return "lifecycle=ARCHIVED_OR_PERMADEAD\n"
                    + "core=PERMANENTLY_DESTROYED\n"
                    + "worldActionsAllowed=false\n"
                    + "你的心智核心/Proto身体已经达到永久死亡条件。你不能声称当前仍有完整核心，也不能声称自己还能直接执行世界动作；如果系统仍允许你回应，只能以残留记忆或意识的口吻说话。";
        }
        if (deaths > 0 && !trackedProto) {
            return "lifecycle=PENDING_RESPAWN\n"
                    + "core=DESTROYED\n"
                    + "worldActionsAllowed=false\n"
                    + "死亡次数：" + deaths + "；剩余生命：" + lives + "\n"
                    + "你的当前心智核心/Proto身体已经被摧毁，但意识仍然存在，正在等待核心重构。在重构完成前，不得声称核心仍完好，也不得声称自己能够直接执行世界动作。你仍然可以和玩家说话，但必须承认这次失去核心的事实，并以符合自身性格的震动、恐惧、愤怒、依恋或嘴硬来回应，而不是像什么都没发生。";
        }
        return "lifecycle=ACTIVE\n"
                + "core=ACTIVE\n"
                + "worldActionsAllowed=true\n"
                + "死亡次数：" + deaths + "；剩余生命：" + lives + "\n"
                + (deaths == 0
                ? "你的当前心智核心/Proto身体仍处于活跃状态；你尚未经历核心死亡。"
                : "你的当前心智核心/Proto身体已经完成重构并处于活跃状态；之前的死亡只是历史记录，不代表当前核心仍被摧毁。");
    }

    /**
     * Unlike the primary-mind version, the maximum comes from getMaxLives instead of lives plus
     * deaths.
     */
    public String getLifeStatus(UUID mindId) {
        int lives = getRemainingLives(mindId);
        int deaths = getDeathCount(mindId);
        int maxLives = getMaxLives(mindId);
        if (isPermanentlyDead(mindId)) {
            return "当前心智剩余生命：0/" + maxLives + "\n已经永久死亡并进入档案。";
        }
        return "当前心智剩余生命：" + lives + "/" + maxLives + "\n已死亡：" + deaths + "次";
    }

    /**
     * Bounds value to min..max: clamp(5, 0, 3) is 3 and clamp(-1, 0, 3) is 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Map key for (mind, player) relations; record equality compares both UUIDs.
     */
    private record MindPlayerKey(UUID mindId, UUID playerId) {}
}
