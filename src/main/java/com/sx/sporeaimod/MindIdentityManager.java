/*
 * Assigns and looks up the mind id that an entity carries in its persistent data, and binds server
 * players to one mind. An entity counts as a mind when it is a HumanoidMindEntity, of type
 * spore:proto, or a hive tumor that already carries an id. Most lookups scan every loaded entity
 * in every level and call ensureMindId, so finding a mind can also mint and register an id. World
 * stores are always read from the overworld. resolveActiveMind runs a one-time legacy identity
 * migration before it reads a player's binding, and the second half of the class tags helper mobs
 * with an owning mind and player.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MindIdentityManager {
    /**
     * Holds the mind UUID as a string. A missing, blank or malformed value all read as "no id" in
     * peekMindId.
     */
    private static final String MIND_ID_KEY = "spore_ai_mind_id";
    /**
     * Read back by getHelperMindId and isOwnedHelper and removed by clearHelperOwnership; no
     * method of this class writes it.
     */
    private static final String HELPER_MIND_ID_KEY = "spore_ai_helper_mind_id";
    private static final String HELPER_PLAYER_ID_KEY = "spore_ai_helper_player_id";
    /**
     * Compared against the entity type's registry key as a string.
     */
    private static final String HIVE_TUMOR_ID = "spore:hivetumor";

    private MindIdentityManager() {
    }

    /**
     * Hive tumors count only once they carry a stored id, so an untagged tumor is never found by
     * the loaded-entity scans below.
     */
    public static boolean isMindEntity(Entity entity) {
        if (entity == null) return false;
        if (entity instanceof HumanoidMindEntity) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id != null && "spore:proto".equals(id.toString())) {
            return true;
        }
        return isHiveTumor(entity) && peekMindId(entity) != null;
    }

    public static boolean isHiveTumor(Entity entity) {
        if (entity == null) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && HIVE_TUMOR_ID.equals(id.toString());
    }

    /**
     * Returns the stored id when present. On the server, a new body gets the shared primary id
     * only if no loaded mind already carries it, and otherwise its own entity UUID. For example,
     * the first untagged proto gets primary id P, and a second one loaded while the first still
     * holds P gets its own UUID. Server-side ids are also registered under their default name.
     */
    public static UUID ensureMindId(Entity entity) {
        if (entity == null) return null;
        UUID stored = peekMindId(entity);
        if (stored != null) {
            return stored;
        }
        if (entity.level() instanceof ServerLevel level) {
            HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
            UUID primary = data.getOrCreatePrimaryMindId();
            // findLoadedMindWithStoredId only peeks and never mints, so this check cannot recurse
            // back into ensureMindId.
            UUID minted = findLoadedMindWithStoredId(level.getServer(), primary) == null
                    ? primary : entity.getUUID();
            entity.getPersistentData().putString(MIND_ID_KEY, minted.toString());
            data.registerMind(minted, defaultName(minted));
            return minted;
        }
        // Off the server the entity's own UUID is stored, and nothing is registered in world data.
        UUID minted = entity.getUUID();
        entity.getPersistentData().putString(MIND_ID_KEY, minted.toString());
        return minted;
    }

    /**
     * Read-only: it never writes an id, unlike ensureMindId.
     */
    public static UUID peekMindId(Entity entity) {
        if (entity == null) return null;
        String stored = entity.getPersistentData().getString(MIND_ID_KEY);
        try {
            return stored.isBlank() ? null : UUID.fromString(stored);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Overwrites any existing id without checking it. On the server the new id is also registered
     * under its default name.
     */
    public static void setMindId(Entity entity, UUID mindId) {
        if (entity == null || mindId == null) return;
        entity.getPersistentData().putString(MIND_ID_KEY, mindId.toString());
        if (entity.level() instanceof ServerLevel level) {
            HiveWorldData.get(level.getServer().overworld()).registerMind(mindId, defaultName(mindId));
        }
    }

    /**
     * The steps run in order. A player flagged as disconnected gets null without any binding. The
     * legacy migration runs next, because it may set the player's active mind to the primary id. A
     * bound mind that is archived or permanently dead is unbound, and the player is flagged as
     * disconnected, so later calls return null until bind or bindNearest clears the flag. With no
     * binding, the nearest live mind in the player's level is bound. Unlike bindNearest, that path
     * does not register a proto or record attention.
     */
    public static UUID resolveActiveMind(ServerPlayer player) {
        if (player == null) return null;
        HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        if (multi.isPlayerDisconnected(player.getUUID())) return null;
        reconcileLegacyIdentity(player.server, data, player);
        UUID bound = data.getActiveMind(player.getUUID());
        if (bound != null && (multi.isArchived(bound) || data.isPermanentlyDead(bound))) {
            data.clearActiveMind(player.getUUID());
            multi.markPlayerDisconnected(player.getUUID());
            return null;
        }
        if (bound != null) return bound;

        Entity nearest = findNearestMind(player);
        if (nearest != null) {
            UUID mindId = ensureMindId(nearest);
            data.setActiveMind(player.getUUID(), mindId);
            return mindId;
        }
        return null;
    }

    /**
     * Does nothing once the migration is marked complete. Early returns that leave it incomplete
     * mean it is retried on the next resolveActiveMind call. The candidate body is the first
     * tracked proto, or else, when the primary's meta state is 4, the first humanoid mind. The
     * candidate's own id is merged into the primary in every store and then replaced by it, and
     * the calling player is bound to the primary.
     */
    private static void reconcileLegacyIdentity(
            MinecraftServer server, HiveWorldData data, ServerPlayer player) {
        if (!data.needsMindIdentityMigration()) return;
        UUID primary = data.getOrCreatePrimaryMindId();
        Entity loadedPrimary = findLoadedMindWithStoredId(server, primary);
        data.migrateLegacyBodyStage(primary, loadedPrimary instanceof HumanoidMindEntity);
        if (loadedPrimary != null) {
            // The primary id already sits on a loaded body.
            data.completeMindIdentityMigration();
            return;
        }

        List<Entity> loadedMinds = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (isMindEntity(entity) && entity.isAlive()) loadedMinds.add(entity);
            }
        }
        // With no live mind loaded there is nothing to relabel yet, so the migration stays
        // pending.
        if (loadedMinds.isEmpty()) return;

        Entity candidate = loadedMinds.stream()
                .filter(entity -> data.isTrackedProto(entity))
                .findFirst()
                .orElse(null);
        // Humanoid bodies qualify only when the primary's meta state is 4.
        if (candidate == null && data.getMetaState(primary) == 4) {
            candidate = loadedMinds.stream()
                    .filter(HumanoidMindEntity.class::isInstance)
                    .findFirst()
                    .orElse(null);
        }
        if (candidate == null) return;

        // A candidate with no stored id, or one already holding the primary, skips the merge and
        // only has the primary stamped on it.
        UUID mistakenId = peekMindId(candidate);
        if (mistakenId != null && !mistakenId.equals(primary)) {
            if (!data.challengeExpensesAllowIdentityChange(mistakenId)
                    || !data.challengeExpensesAllowIdentityChange(primary)) {
                // Leave the migration incomplete while either identity may not change.
                return;
            }
            data.mergeMindIdentity(mistakenId, primary);
            // Every store that indexes the mind is rewritten to the primary id.
            MindAIAccessWorldData.get(server.overworld()).mergeMind(mistakenId, primary);
            MindPersonalitySavedData.get(server.overworld()).mergeMind(mistakenId, primary);
            MultiMindWorldData.get(server.overworld())
                    .mergeMindRelations(mistakenId, primary, server.overworld().getGameTime());
            MultiMindWorldData.get(server.overworld())
                    .mergeMindWarCampaigns(
                            mistakenId, primary, server.overworld().getGameTime());
            MultiMindWorldData.get(server.overworld()).migrateWarTheaterMindId(
                    mistakenId, primary, server.overworld().getGameTime());
            // Pending entries keyed by the merged-away id are dropped.
            WarCommandServerChatBridge.invalidatePendingForMind(mistakenId);
        }
        setMindId(candidate, primary);
        data.migrateLegacyBodyStage(primary, candidate instanceof HumanoidMindEntity);
        data.setActiveMind(player.getUUID(), primary);
        data.completeMindIdentityMigration();
    }

    /**
     * Returns the first mind entity, alive or not, whose stored id matches. It never mints ids, so
     * ensureMindId and repair can call it to test whether an id is already worn.
     */
    private static Entity findLoadedMindWithStoredId(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (isMindEntity(entity) && mindId.equals(peekMindId(entity))) return entity;
            }
        }
        return null;
    }

    /**
     * Idempotently rejoins loaded girl bodies to the known formed mind identities
     * when two or more of them are loaded.
     */
    public static void repairLoadedMindGirlIdentities(MinecraftServer server) {
        if (server == null) return;
        HiveWorldData data = HiveWorldData.get(server.overworld());
        List<HumanoidMindEntity> girls = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof HumanoidMindEntity girl && girl.isAlive()) {
                    // Untagged girls are minted first, so every girl in the list carries an id
                    // before grouping.
                    if (peekMindId(girl) == null) ensureMindId(girl);
                    girls.add(girl);
                }
            }
        }
        // Clears the body-stage flag for every known id first. The passes at 197 and 238 then set
        // it again only for ids worn by loaded girls.
        for (UUID knownId : new ArrayList<>(data.getKnownMindIds())) {
            data.migrateLegacyBodyStage(knownId, false);
        }
        // With fewer than two girls, no id can be duplicated, so only the stage flags are updated.
        if (girls.size() < 2) {
            for (HumanoidMindEntity girl : girls) {
                UUID girlId = peekMindId(girl);
                if (girlId != null) data.migrateLegacyBodyStage(girlId, true);
            }
            return;
        }

        // A formed mind with no loaded body goes back to the girl whose entity UUID matches it.
        for (UUID knownId : new ArrayList<>(data.getKnownMindIds())) {
            // Only ids with meta state 4 are repaired.
            if (data.getMetaState(knownId) != 4) continue;
            if (findLoadedMindWithStoredId(server, knownId) != null) continue;
            HumanoidMindEntity exactEntity = girls.stream()
                    .filter(girl -> girl.getUUID().equals(knownId))
                    .findFirst().orElse(null);
            if (exactEntity != null) setMindId(exactEntity, knownId);
        }

        // Groups girls by their id after the exact-UUID pass, so groups of two or more are bodies
        // sharing one id.
        Map<UUID, List<HumanoidMindEntity>> byMindId = new HashMap<>();
        for (HumanoidMindEntity girl : girls) {
            UUID girlId = peekMindId(girl);
            if (girlId != null) byMindId.computeIfAbsent(girlId, ignored -> new ArrayList<>()).add(girl);
        }
        // Hand a body that shares its id with another girl to a formed mind with no loaded body.
        for (UUID missingId : new ArrayList<>(data.getKnownMindIds())) {
            if (data.getMetaState(missingId) != 4) continue;
            if (findLoadedMindWithStoredId(server, missingId) != null) continue;
            HumanoidMindEntity duplicate = null;
            // Takes the first group in HashMap order that has at least two girls. Within it, a
            // girl whose own entity UUID differs from the shared id is preferred, so the matching
            // body keeps that id, and the last girl is the fallback. Example: girls A and B both
            // carry A's UUID and formed id M has no body. B is chosen and gets M, leaving groups
            // A→[A] and M→[B].
            for (Map.Entry<UUID, List<HumanoidMindEntity>> entry : byMindId.entrySet()) {
                if (entry.getValue().size() >= 2) {
                    duplicate = entry.getValue().stream()
                            .filter(girl -> !girl.getUUID().equals(entry.getKey()))
                            .findFirst().orElse(entry.getValue().get(entry.getValue().size() - 1));
                    break;
                }
            }
            if (duplicate == null) continue;
            UUID previous = peekMindId(duplicate);
            setMindId(duplicate, missingId);
            // Keeps the map current so a group shrinks below two and is not picked again for the
            // next missing id.
            if (previous != null && byMindId.containsKey(previous)) byMindId.get(previous).remove(duplicate);
            byMindId.computeIfAbsent(missingId, ignored -> new ArrayList<>()).add(duplicate);
        }
        for (HumanoidMindEntity girl : girls) {
            UUID girlId = peekMindId(girl);
            if (girlId != null) data.migrateLegacyBodyStage(girlId, true);
        }
    }

    /**
     * Unlike resolveActiveMind, this binds regardless of archived or permanently dead state. It
     * clears the disconnected flag, runs the initial-proto registration and records an active-bind
     * attention event.
     */
    public static UUID bindNearest(ServerPlayer player) {
        Entity nearest = findNearestMind(player);
        if (nearest == null) return null;
        UUID mindId = ensureMindId(nearest);
        registerFreshSelectedProto(player, mindId, nearest);
        HiveWorldData.get(player.serverLevel().getServer().overworld()).setActiveMind(player.getUUID(), mindId);
        MultiMindWorldData.get(player.serverLevel().getServer().overworld()).clearPlayerDisconnected(player.getUUID());
        MindAttentionTracker.global().record(
                player.getUUID(), mindId, MindAttentionTracker.AttentionKind.ACTIVE_BIND,
                player.serverLevel().getGameTime());
        return mindId;
    }

    /**
     * findMindEntity mints ids on the bodies it scans. The bind is refused when no loaded entity
     * carries the id or the mind is archived or permanently dead. Otherwise it does the same
     * bookkeeping as bindNearest.
     */
    public static boolean bind(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return false;
        Entity selected = findMindEntity(player.server, mindId);
        if (selected == null) return false;
        HiveWorldData hive = HiveWorldData.get(player.serverLevel().getServer().overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        if (multi.isArchived(mindId) || hive.isPermanentlyDead(mindId)) return false;
        registerFreshSelectedProto(player, mindId, selected);
        hive.setActiveMind(player.getUUID(), mindId);
        multi.clearPlayerDisconnected(player.getUUID());
        MindAttentionTracker.global().record(
                player.getUUID(), mindId, MindAttentionTracker.AttentionKind.ACTIVE_BIND,
                player.serverLevel().getGameTime());
        return true;
    }

    /**
     * Runs the core-registration policy for a body that is being selected on this
     * server, registering it as the mind's initial proto when the rules allow.
     */
    private static void registerFreshSelectedProto(
            ServerPlayer player, UUID mindId, Entity selected) {
        if (player == null || mindId == null || selected == null) return;
        // Skips a body whose level is not a ServerLevel of the player's own server.
        if (!(selected.level() instanceof ServerLevel level)
                || level.getServer() != player.server) return;
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(player.server.overworld());
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(selected.getType());
        // Only a living, unremoved entity of type spore:proto counts as a live proto for the
        // rules.
        boolean liveProto = selected.isAlive() && !selected.isRemoved()
                && type != null && "spore:proto".equals(type.toString());
        // A mind counts as initialized once its initial proto was spawned or its remaining lives
        // differ from its maximum.
        boolean initialized = hive.hasSpawnedInitialProto(mindId)
                || hive.getRemainingLives(mindId) != hive.getMaxLives(mindId);
        // The body counts as changed when the meta state is not 0, the stage is past CORE_ONLY, or
        // a cocoon id is recorded.
        boolean changedBody =
                hive.getMetaState(mindId) != 0
                || hive.getBodyStage(mindId) != MindBodyStage.CORE_ONLY
                || hive.getCocoonEntityId(mindId) != null;
        boolean allowed = MindInitialCoreRegistrationRules.canRegister(
                mindId, peekMindId(selected), selected.getUUID(), liveProto,
                hive.hasTrackedProto(mindId), initialized, hive.getDeathCount(mindId),
                hive.isNativeRecoveryActive(mindId), hive.getRespawnAt(mindId),
                hive.getHibernationUntil(mindId) > 0L, changedBody,
                hive.isMindGirlDormant(mindId), multi.isArchived(mindId),
                hive.isPermanentlyDead(mindId));
        if (allowed) hive.registerInitialProto(mindId, selected);
    }

    /**
     * Calls ensureMindId on every mind it passes, so a lookup can stamp ids on untagged bodies
     * before reaching a match. It returns the first match in level order, alive or not.
     */
    public static Entity findMindEntity(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!isMindEntity(entity)) continue;
                if (mindId.equals(ensureMindId(entity))) return entity;
            }
        }
        return null;
    }

    /**
     * A query that parses as a UUID is only checked for a loaded body and never falls through to
     * the name search. Other text matches either the four-character short id or the mind name,
     * ignoring case. For example, "ab12" matches a mind whose id starts with ab12. The first match
     * in scan order wins.
     */
    public static UUID findMindByQuery(MinecraftServer server, String query) {
        if (server == null || query == null || query.isBlank()) return null;
        String wanted = query.trim();
        try {
            UUID exact = UUID.fromString(wanted);
            return findMindEntity(server, exact) == null ? null : exact;
        } catch (IllegalArgumentException ignored) {
            HiveWorldData data = HiveWorldData.get(server.overworld());
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (!isMindEntity(entity)) continue;
                    UUID mindId = ensureMindId(entity);
                    String name = data.getMindName(mindId);
                    if (shortId(mindId).equalsIgnoreCase(wanted) || name.equalsIgnoreCase(wanted)) {
                        return mindId;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Matches by substring: "@" followed by the lowercased name, or "#" followed by the short id.
     * For example, "ask #ab12 now" matches a mind whose id starts with ab12. The first loaded mind
     * that matches wins.
     */
    public static UUID findMentionedMind(MinecraftServer server, String message) {
        if (server == null || message == null || message.isBlank()) return null;
        HiveWorldData data = HiveWorldData.get(server.overworld());
        String lower = message.toLowerCase(Locale.ROOT);
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!isMindEntity(entity)) continue;
                UUID mindId = ensureMindId(entity);
                String name = data.getMindName(mindId).toLowerCase(Locale.ROOT);
                if (lower.contains("@" + name) || lower.contains("#" + shortId(mindId).toLowerCase(Locale.ROOT))) {
                    return mindId;
                }
            }
        }
        return null;
    }

    /**
     * Searches only the player's current level and skips dead entities. It compares squared
     * distances, and on a tie the first entity found is kept.
     */
    public static Entity findNearestMind(ServerPlayer player) {
        Entity nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (!isMindEntity(entity) || !entity.isAlive()) continue;
            double distance = entity.distanceToSqr(player);
            if (distance < best) {
                best = distance;
                nearest = entity;
            }
        }
        return nearest;
    }

    public static String getDisplayName(MinecraftServer server, UUID mindId) {
        // Fixed fallback used when either argument is null.
        if (server == null || mindId == null) return "心智";
        return HiveWorldData.get(server.overworld()).getMindName(mindId);
    }

    /** Reveals identity details only where more than one mind may need telling apart. */
    public static boolean shouldShowIdentityDetails(MinecraftServer server) {
        if (server == null) return false;
        if (HiveConfig.ENABLE_MULTIPLAYER != null && HiveConfig.ENABLE_MULTIPLAYER.get()) {
            return true;
        }
        // Persisted identities can become ambiguous before their bodies load.
        if (HiveWorldData.get(server.overworld()).getKnownMindIds().size() > 1) return true;
        // Counts live loaded minds and stops as soon as it finds a second one.
        int loadedMinds = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (isMindEntity(entity) && entity.isAlive() && ++loadedMinds > 1) return true;
            }
        }
        return false;
    }

    public static String getContextualDisplayName(
            MinecraftServer server, UUID mindId, boolean humanForm) {
        // Fixed fallbacks for null input, chosen by form.
        if (server == null || mindId == null) return humanForm ? "心智娘" : "心智";
        String custom = getDisplayName(server, mindId);
        return MindBodyNames.contextualName(
                custom, defaultName(mindId), humanForm, shouldShowIdentityDetails(server));
    }

    /**
     * Takes the first four hex characters of the UUID, upper-cased: an id starting with "ab12cd34"
     * gives "AB12", and null gives "----". Different minds can share a short id.
     */
    public static String shortId(UUID mindId) {
        return mindId == null ? "----" : mindId.toString().substring(0, 4).toUpperCase(Locale.ROOT);
    }

    /**
     * For example, an id starting with ab12 gives the fixed prefix followed by "AB12".
     */
    public static String defaultName(UUID mindId) {
        return "心智-" + shortId(mindId);
    }

    /**
     * resolveActiveMind may run the migration or bind the nearest mind as a side effect, and
     * mindId may be null here. The tag is added and the census notified only when
     * MindAffiliationState.markHelper accepts.
     */
    public static void markHelper(Mob helper, ServerPlayer player) {
        if (helper == null || player == null || isMindEntity(helper)) return;
        UUID mindId = resolveActiveMind(player);
        if (!MindAffiliationState.markHelper(helper.getPersistentData(), mindId, player.getUUID())) return;
        helper.addTag("spore_helper");
        MindArmyCensusRuntime.ownershipChanged(helper);
    }

    /**
     * Same as markHelper, but the mind and player are given directly, so no binding is resolved.
     */
    public static void markHelperForMind(Mob helper, UUID mindId, UUID playerId) {
        if (helper == null || isMindEntity(helper)) return;
        if (!MindAffiliationState.markHelper(helper.getPersistentData(), mindId, playerId)) return;
        helper.addTag("spore_helper");
        MindArmyCensusRuntime.ownershipChanged(helper);
    }

    /**
     * Requires the helper tag and both stored ids. The stored player must be this player, and the
     * player's active mind must equal both the stored mind string and the helper's affiliation.
     * Resolving the active mind can itself rebind the player.
     */
    public static boolean isOwnedHelper(Entity helper, ServerPlayer player) {
        if (helper == null || player == null || isMindEntity(helper) || !helper.getTags().contains("spore_helper")) {
            return false;
        }
        String playerId = helper.getPersistentData().getString(HELPER_PLAYER_ID_KEY);
        String mindId = helper.getPersistentData().getString(HELPER_MIND_ID_KEY);
        if (playerId.isBlank() || mindId.isBlank()) return false;
        UUID activeMind = resolveActiveMind(player);
        return player.getUUID().toString().equals(playerId)
                && activeMind != null
                && activeMind.toString().equals(mindId)
                && activeMind.equals(MindAffiliationManager.getAffiliatedMindId(helper));
    }

    /**
     * A missing or malformed stored value yields null.
     */
    public static UUID getHelperMindId(Entity helper) {
        if (helper == null || isMindEntity(helper)) return null;
        try {
            return UUID.fromString(helper.getPersistentData().getString(HELPER_MIND_ID_KEY));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Returns the owner player recorded on one helper body. */
    public static UUID getHelperOwnerPlayerId(Entity helper) {
        if (helper == null || isMindEntity(helper)) return null;
        try {
            return UUID.fromString(helper.getPersistentData().getString(HELPER_PLAYER_ID_KEY));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Removes the helper tag and helper ownership fields from one entity. */
    public static void clearHelperOwnership(Entity helper) {
        // Mind entities are never changed here, even when they carry the tag.
        if (helper == null || isMindEntity(helper)) return;
        helper.removeTag("spore_helper");
        helper.getPersistentData().remove(HELPER_MIND_ID_KEY);
        helper.getPersistentData().remove(HELPER_PLAYER_ID_KEY);
        MindArmyCensusRuntime.ownershipChanged(helper);
    }

    /** Requires both the helper tag and a matching Mind id. */
    public static boolean isHelperForMind(Entity helper, UUID mindId) {
        if (helper == null || isMindEntity(helper)) return false;
        UUID helperMind = getHelperMindId(helper);
        return helper.getTags().contains("spore_helper")
                && mindId != null && mindId.equals(helperMind);
    }

    /** Copies helper ownership to a replacement only when the source's helper mind matches its affiliation. */
    public static void copyHelperOwnership(Entity source, Mob target) {
        if (source == null || target == null || isMindEntity(source) || isMindEntity(target)
                || !source.getTags().contains("spore_helper")) {
            return;
        }
        UUID mindId = getHelperMindId(source);
        if (mindId == null || !mindId.equals(MindAffiliationManager.getAffiliatedMindId(source))) {
            return;
        }
        // The owner passed along may be null when the source has no valid player id. markHelper
        // decides whether that is accepted.
        if (!MindAffiliationState.markHelper(
                target.getPersistentData(), mindId, getHelperOwnerPlayerId(source))) {
            return;
        }
        target.addTag("spore_helper");
        MindArmyCensusRuntime.ownershipChanged(target);
    }
}
