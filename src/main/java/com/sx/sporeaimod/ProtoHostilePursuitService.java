/*
 * Sends a mind's own hostile units after its favored player when affection is low, and keeps those
 * units pursuing only while a lease lasts. Once per second the server tick handler gathers living
 * proto entities and the minds allowed to hold leases. It then renews or clears every tagged
 * hunter, and for each favored player it either reuses nearby units the mind already paid for or
 * spawns new ones from a planned composition, paid from the mind's infection points. Provocation
 * requests are queued in a shared static set by requestProvocation and used up by the tick. A
 * pursuit that dispatches anything sets a per-mind cooldown and shows the player a
 * personality-flavoured warning.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class ProtoHostilePursuitService {
    /**
     * Entity tag that marks a mob as holding a pursuit lease; maintainHunterLeases only scans mobs
     * that carry it, and clearLease removes it.
     */
    static final String PURSUIT_TAG = "spore_ai_proto_pursuit";
    /**
     * Lease fields written on hunters and deleted again by clearLease, so a mob whose lease is
     * cleared carries no target, trigger or expiry.
     */
    private static final String MIND_KEY = "spore_ai_proto_pursuit_mind";
    private static final String PLAYER_KEY = "spore_ai_proto_pursuit_player";
    private static final String TRIGGER_KEY = "spore_ai_proto_pursuit_trigger";
    private static final String LEASE_EXPIRES_KEY = "spore_ai_proto_pursuit_expires";
    /**
     * Payment fields written only on units spawned by deployHunters; clearLease leaves them in
     * place, which lets reuseHunters later recognise units already paid for by this mind and
     * player.
     */
    private static final String PAID_MIND_KEY = "spore_ai_pursuit_paid_mind";
    private static final String PAID_PLAYER_KEY = "spore_ai_pursuit_paid_player";
    /**
     * Kept on the proto entity's persistent data so its cooldown moves with the entity; the tick
     * loop merges it with the world-data cooldown, taking the later of the two.
     */
    private static final String NEXT_PURSUIT_KEY = "spore_ai_next_proto_pursuit";
    /**
     * In-memory queue of (mind, player) provocation requests, filled by requestProvocation and
     * drained by onServerTick; being a set, repeat requests collapse into one entry, and as a
     * static field it is not saved with the world.
     */
    private static final Set<LeaseKey> PENDING_PROVOCATIONS = new HashSet<>();

    /**
     * Stored on hunters as its name() and parsed back by readTrigger, so renaming a constant makes
     * existing hunters read as NORMAL.
     */
    private enum PursuitTrigger {
        NORMAL,
        PROVOCATION
    }

    private ProtoHostilePursuitService() {
    }

    /** Queues a provocation-triggered pursuit for the mind's currently favored player. */
    public static void requestProvocation(ServerPlayer player, UUID mindId) {
        // Cheapest checks run first: null inputs and the provocation target rules, before any
        // world data is loaded.
        if (player == null || mindId == null || !isProvocationEligibleTarget(player, mindId)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // Mind state always lives in the overworld's data, whatever dimension the player is in.
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        if (!isUnhatchedPursuitMind(hive, mindId, level.getGameTime())) {
            return;
        }
        // The proto must be tracked by the hive; it does not need to be loaded, which is why the
        // tick loop can act on a provocation with no proto entity present.
        if (!hive.hasTrackedProto(mindId)) {
            return;
        }
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(level, mindId);
        // Only the player the mind currently favors can queue a provocation; the tick re-checks
        // this because the favored player may change before the next run.
        if (favored == null || !favored.getUUID().equals(player.getUUID())) {
            return;
        }
        PENDING_PROVOCATIONS.add(new LeaseKey(mindId, player.getUUID()));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Acts on ticks 0, 20, 40 and so on; tick 41 returns straight away, so pursuits are judged
        // once per second.
        if (server == null || server.getTickCount() % 20 != 0) {
            return;
        }
        ProtoProvocationSemanticBridge.drain(server);

        Map<UUID, Entity> activeProtos = collectActiveProtos(server);
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        long worldTime = server.overworld().getGameTime();
        // Candidate minds are the union of minds known to the hive, minds with a loaded proto, and
        // tracked minds with a pending provocation.
        Set<UUID> knownMindIds = new HashSet<>(hive.getKnownMindIds());
        knownMindIds.addAll(activeProtos.keySet());
        for (LeaseKey pending : PENDING_PROVOCATIONS) {
            // A pending provocation may refer to a tracked proto that is not currently loaded.
            if (hive.hasTrackedProto(pending.mindId())) {
                knownMindIds.add(pending.mindId());
            }
        }
        // Minds whose proto still exists and is in a pursuit-capable state may keep leases.
        Set<UUID> leaseAuthorityMindIds = new HashSet<>();
        for (UUID mindId : knownMindIds) {
            boolean protoExists = activeProtos.containsKey(mindId) || hive.hasTrackedProto(mindId);
            if (protoExists && isUnhatchedPursuitMind(hive, mindId, worldTime)) {
                leaseAuthorityMindIds.add(mindId);
            }
        }
        // Pending requests for minds that lost lease authority are dropped before any hunter is
        // processed.
        PENDING_PROVOCATIONS.removeIf(pending -> !leaseAuthorityMindIds.contains(pending.mindId()));

        // Leases are checked before planning, so the hunter lists used below already exclude
        // expired or invalid hunters.
        Map<LeaseKey, List<Mob>> hunters = maintainHunterLeases(server, leaseAuthorityMindIds);
        // Loaded protos can trigger normal pursuits; minds with only a pending provocation are
        // added so a provocation works even while the proto is unloaded.
        Set<UUID> pursuitMindIds = new HashSet<>(activeProtos.keySet());
        for (LeaseKey pending : PENDING_PROVOCATIONS) {
            if (leaseAuthorityMindIds.contains(pending.mindId())) {
                pursuitMindIds.add(pending.mindId());
            }
        }
        for (UUID mindId : pursuitMindIds) {
            Entity proto = activeProtos.get(mindId);
            // The favored player is looked up through the overworld for every mind; a mind with no
            // favored player is skipped and its pending entries stay untouched.
            ServerPlayer player = HivemindAIController.getFavoredPlayer(server.overworld(), mindId);
            if (player == null) {
                continue;
            }
            LeaseKey key = new LeaseKey(mindId, player.getUUID());
            // Drop requests for this mind that were made by a player who is no longer favored.
            PENDING_PROVOCATIONS.removeIf(pending -> pending.mindId().equals(mindId)
                    && !pending.playerId().equals(player.getUUID()));
            boolean requestedProvocation = PENDING_PROVOCATIONS.contains(key);
            // Eligibility is checked again here because affection or game mode may have changed
            // since the request was queued.
            if (requestedProvocation && !isProvocationEligibleTarget(player, mindId)) {
                PENDING_PROVOCATIONS.remove(key);
                requestedProvocation = false;
            }
            PursuitTrigger trigger = requestedProvocation
                    ? PursuitTrigger.PROVOCATION
                    : PursuitTrigger.NORMAL;
            // A normal pursuit needs a loaded proto and a player who passes the stricter normal
            // rules, including the protective bond check.
            if (trigger == PursuitTrigger.NORMAL && proto == null) {
                continue;
            }
            if (trigger == PursuitTrigger.NORMAL && !isEligibleTarget(player, mindId)) {
                continue;
            }
            if (trigger == PursuitTrigger.PROVOCATION && !isProvocationEligibleTarget(player, mindId)) {
                PENDING_PROVOCATIONS.remove(key);
                continue;
            }
            double affection = HivemindAIController.getAffection(player, mindId);
            // Provocation plans use the provocation enable flag; normal plans use the preset's
            // pursuit flag. Both share the affection threshold, unit cap and interval.
            ProtoHostilePursuitPolicy.Plan plan = trigger == PursuitTrigger.PROVOCATION
                    ? ProtoHostilePursuitPolicy.planProvocation(affection,
                    HiveConfig.YANDERE_AFFECTION_THRESHOLD.get(),
                    HiveConfig.PROTO_PROVOCATION_PURSUIT_ENABLED.get(),
                    GameplayPresetConfig.pursuitMaxUnits(), GameplayPresetConfig.pursuitIntervalSeconds())
                    : ProtoHostilePursuitPolicy.plan(affection,
                    HiveConfig.YANDERE_AFFECTION_THRESHOLD.get(), GameplayPresetConfig.pursuitEnabled(),
                    GameplayPresetConfig.pursuitMaxUnits(), GameplayPresetConfig.pursuitIntervalSeconds());
            if (!plan.hostile()) {
                continue;
            }
            // Copied because units are removed below; sorting by UUID string makes the trim below
            // drop the same hunters every time.
            List<Mob> leased = new ArrayList<>(hunters.getOrDefault(key, List.of()));
            leased.sort(Comparator.comparing(e -> e.getUUID().toString()));
            // With 5 leased hunters and a cap of 3, the two whose UUID strings sort last are
            // released.
            while (leased.size() > plan.maxHunters()) {
                clearLease(leased.removeLast());
            }
            boolean bypassCooldown = trigger == PursuitTrigger.PROVOCATION;
            ServerLevel level = player.serverLevel();
            long now = level.getGameTime();
            long savedCooldown = hive.getProtoPursuitCooldownUntil(mindId);
            // A later cooldown stored on the proto entity is carried over into the world data.
            long entityCooldown = proto == null ? 0L
                    : proto.getPersistentData().getLong(NEXT_PURSUIT_KEY);
            long nextPursuit = Math.max(savedCooldown, entityCooldown);
            if (entityCooldown > savedCooldown) {
                hive.setProtoPursuitCooldownUntil(mindId, entityCooldown);
            }
            // Provocations ignore the cooldown; nothing is dispatched once the cap is reached.
            if (leased.size() >= plan.maxHunters()
                    || (!bypassCooldown && now < nextPursuit)) {
                continue;
            }
            // With a 30-second interval the lease lasts 300 ticks, half the 600-tick cooldown set
            // below; with a 1-second interval the 20-tick floor applies.
            long leaseExpiresAt = now + Math.max(20L, plan.intervalSeconds() * 10L);
            // Paid-for units near the player are reused first, and only the slots still free
            // afterwards are planned for new spawns.
            List<Mob> reused = reuseHunters(
                    level, player, mindId, plan.maxHunters() - leased.size(), leaseExpiresAt, trigger);
            leased.addAll(reused);
            // The composition sees the current hunters, the player's condition and the mind's
            // points, and may fill at most the remaining slots.
            ProtoPursuitPlan composition = ProtoPursuitCompositionPolicy.plan(
                    mindId, snapshotPlayer(player, proto),
                    hive.getMindInfectionPoints(mindId), pursuitCandidates(),
                    existingComposition(leased), plan.maxHunters() - leased.size(),
                    compositionTrigger(trigger),
                    compositionSeed(now, mindId, player.getUUID(), trigger));
            int spawned = deployHunters(level, player, mindId, composition, leaseExpiresAt, trigger);
            // Reused units count as dispatched, so reusing alone is enough to start the cooldown
            // and show the warning.
            spawned += reused.size();
            if (spawned > 0) {
                // The cooldown is in ticks: a 30-second interval gives now + 600.
                long cooldownUntil = now + plan.intervalSeconds() * 20L;
                hive.setProtoPursuitCooldownUntil(mindId, cooldownUntil);
                if (proto != null) {
                    proto.getPersistentData().putLong(NEXT_PURSUIT_KEY, cooldownUntil);
                }
                // A provocation that dispatched nothing stays queued and is retried on the next
                // one-second pass.
                if (trigger == PursuitTrigger.PROVOCATION) {
                    PENDING_PROVOCATIONS.remove(key);
                }
                sendPursuitWarning(player, mindId, trigger, plan, spawned);
            }
        }
    }

    /**
     * Finds living entities whose registry id is spore:proto in every level, keyed by mind. The
     * first one found for a mind is kept. The filter matches isUnhatchedPursuitMind, but
     * hibernation is compared against each entity's own level time.
     */
    private static Map<UUID, Entity> collectActiveProtos(MinecraftServer server) {
        Map<UUID, Entity> protos = new HashMap<>();
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity proto : level.getAllEntities()) {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(proto.getType());
                if (proto.isAlive() && id != null && "spore:proto".equals(id.toString())) {
                    UUID mindId = MindIdentityManager.peekMindId(proto);
                    if (mindId != null
                            && !hive.isPermanentlyDead(mindId)
                            && !hive.isMindGirlDormant(mindId)
                            && hive.getMetaState(mindId) != 4
                            && level.getGameTime() >= hive.getHibernationUntil(mindId)) {
                        protos.putIfAbsent(mindId, proto);
                    }
                }
            }
        }
        return protos;
    }

    /**
     * Walks every tagged mob in every level, releasing the ones that fail a check and pointing the
     * rest at their player again. It returns the valid hunters grouped by mind and player, which
     * is how onServerTick counts current hunters against the cap.
     */
    private static Map<LeaseKey, List<Mob>> maintainHunterLeases(MinecraftServer server,
            Set<UUID> leaseAuthorityMindIds) {
        Map<LeaseKey, List<Mob>> hunters = new HashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Mob hunter) || !hunter.getTags().contains(PURSUIT_TAG)) {
                    continue;
                }
                UUID mindId = readUuid(hunter, MIND_KEY);
                UUID playerId = readUuid(hunter, PLAYER_KEY);
                ServerPlayer player = playerId == null ? null : server.getPlayerList().getPlayer(playerId);
                PursuitTrigger trigger = readTrigger(hunter);
                // Each hunter is judged by the rules of the trigger it was leased under, so a
                // provocation hunter survives a protective bond that would end a normal lease.
                boolean validTarget = trigger == PursuitTrigger.PROVOCATION
                        ? isProvocationEligibleTarget(player, mindId)
                        : isEligibleTarget(player, mindId);
                // Leases also end when the player is offline or in another dimension, or when the
                // mind lost authority. A hunter with no stored expiry reads 0 and is released at
                // once.
                if (mindId == null || !leaseAuthorityMindIds.contains(mindId)
                        || !validTarget || player.level() != hunter.level()
                        || level.getGameTime() >= hunter.getPersistentData().getLong(LEASE_EXPIRES_KEY)) {
                    clearLease(hunter);
                    continue;
                }
                // Setting the target again on every pass keeps the hunter on the player even if
                // its own AI chose another target in between.
                hunter.setTarget(player);
                hunters.computeIfAbsent(new LeaseKey(mindId, playerId), ignored -> new ArrayList<>())
                        .add(hunter);
            }
        }
        return hunters;
    }

    /**
     * Normal pursuit needs the preset enabled, a positive threshold, a living survival-mode player
     * below the threshold, and no protective bond between them.
     */
    private static boolean isEligibleTarget(ServerPlayer player, UUID mindId) {
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        return GameplayPresetConfig.pursuitEnabled()
                && threshold > 0 && player != null && player.isAlive() && !player.isCreative()
                && !player.isSpectator()
                && HivemindAIController.getAffection(player, mindId) < threshold
                && !HivemindAIController.hasProtectiveBond(player, mindId);
    }

    /**
     * Like isEligibleTarget but gated by the provocation flag, it also rejects a null mind id, and
     * it ignores the protective bond.
     */
    private static boolean isProvocationEligibleTarget(ServerPlayer player, UUID mindId) {
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        return HiveConfig.PROTO_PROVOCATION_PURSUIT_ENABLED.get()
                && threshold > 0 && mindId != null && player != null && player.isAlive()
                && !player.isCreative() && !player.isSpectator()
                && HivemindAIController.getAffection(player, mindId) < threshold;
    }

    /**
     * Also returns false for a null hive or mind id, so callers can pass either unchecked.
     */
    private static boolean isUnhatchedPursuitMind(HiveWorldData hive, UUID mindId, long now) {
        return hive != null
                && mindId != null
                && !hive.isPermanentlyDead(mindId)
                && !hive.isMindGirlDormant(mindId)
                && hive.getMetaState(mindId) != 4
                && now >= hive.getHibernationUntil(mindId);
    }

    private static ProtoPursuitCompositionPolicy.PlayerSnapshot snapshotPlayer(
            ServerPlayer player, Entity proto) {
        // Without a proto in the player's level the distance is reported as zero.
        double distance = proto == null || proto.level() != player.level()
                ? 0.0D : player.distanceTo(proto);
        return new ProtoPursuitCompositionPolicy.PlayerSnapshot(
                player.getHealth(), player.getMaxHealth(), player.getAbsorptionAmount(),
                player.getArmorValue(), player.isSprinting(),
                player.getDeltaMovement().horizontalDistance(), player.isInWater(),
                player.hurtTime > 0, distance);
    }

    /**
     * Each configured id is trimmed, lower-cased and canonicalised, then kept only if it is in the
     * spore namespace, deployable, registered and not already seen. Two entries that canonicalise
     * to the same id count once, and the config order is kept.
     */
    private static List<ProtoPursuitCompositionPolicy.Candidate> pursuitCandidates() {
        List<ProtoPursuitCompositionPolicy.Candidate> candidates = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (String configured : HiveConfig.PROTO_PURSUIT_UNITS.get()) {
            if (configured == null) {
                continue;
            }
            String candidate = SporeUnitCatalog.canonicalizeId(
                    configured.trim().toLowerCase(java.util.Locale.ROOT));
            ResourceLocation parsed = ResourceLocation.tryParse(candidate);
            if (parsed == null || !"spore".equals(parsed.getNamespace())
                    || !SporeUnitCatalog.isDeployableUnit(candidate)
                    || !BuiltInRegistries.ENTITY_TYPE.containsKey(parsed)
                    || !seen.add(candidate)) {
                continue;
            }
            candidates.add(new ProtoPursuitCompositionPolicy.Candidate(
                    candidate, UnitNutrientCostService.cost(candidate),
                    SporeUnitCatalog.profile(candidate)));
        }
        return candidates;
    }

    /**
     * Describes current hunters for the composition planner; null entries and units outside the
     * spore namespace are left out.
     */
    private static List<ProtoPursuitCompositionPolicy.ExistingUnit> existingComposition(List<Mob> leased) {
        List<ProtoPursuitCompositionPolicy.ExistingUnit> existing = new ArrayList<>();
        if (leased == null) {
            return existing;
        }
        for (Mob hunter : leased) {
            if (hunter == null) {
                continue;
            }
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(hunter.getType());
            if (id == null || !"spore".equals(id.getNamespace())) {
                continue;
            }
            String entityId = id.toString();
            existing.add(new ProtoPursuitCompositionPolicy.ExistingUnit(
                    entityId, SporeUnitCatalog.profile(entityId)));
        }
        return existing;
    }

    private static ProtoPursuitCompositionPolicy.Trigger compositionTrigger(PursuitTrigger trigger) {
        return trigger == PursuitTrigger.PROVOCATION
                ? ProtoPursuitCompositionPolicy.Trigger.PROVOCATION
                : ProtoPursuitCompositionPolicy.Trigger.NORMAL;
    }

    private static long compositionSeed(
            long now, UUID mindId, UUID playerId, PursuitTrigger trigger) {
        // Mixes the tick with both halves of each UUID, rotating two of them so that swapping the
        // mind and player ids gives a different seed.
        long seed = now;
        seed ^= mindId.getMostSignificantBits();
        seed ^= Long.rotateLeft(mindId.getLeastSignificantBits(), 13);
        seed ^= Long.rotateLeft(playerId.getMostSignificantBits(), 29);
        seed ^= playerId.getLeastSignificantBits();
        if (trigger == PursuitTrigger.PROVOCATION) {
            // Separates provocation seeds from normal seeds taken at the same tick.
            seed ^= 0xd1b54a32d192ed03L;
        }
        return seed;
    }

    /**
     * Spawns each planned unit in order and pays for it only after a mob and a position exist. It
     * returns how many actually entered the world.
     */
    private static int deployHunters(ServerLevel level, ServerPlayer player, UUID mindId,
            ProtoPursuitPlan composition, long leaseExpiresAt, PursuitTrigger trigger) {
        if (composition == null || composition.units().isEmpty()) {
            return 0;
        }
        // Every planned unit is paid from this mind's infection points.
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        int spawned = 0;
        for (int index = 0; index < composition.units().size(); index++) {
            ProtoPursuitPlan.PlannedUnit plannedUnit = composition.units().get(index);
            String unitId = plannedUnit.entityId();
            int cost = plannedUnit.cost();
            // Units with no positive cost are skipped and are never given a free spawn.
            if (cost <= 0) {
                continue;
            }
            Mob unit = createUnit(level, unitId);
            // The position is worked out only for a created mob; a mob with no usable position is
            // discarded so it never joins the world.
            Vec3 position = unit == null ? null : deploymentPosition(level, player, index);
            if (unit == null || position == null) {
                if (unit != null) {
                    unit.discard();
                }
                continue;
            }
            unit.moveTo(position.x, position.y, position.z, player.getYRot(), 0.0F);
            // Points are taken before the mob is added; when taking them fails, later units are
            // not tried either, even cheaper ones.
            if (!hive.tryDeductMindInfectionPoints(mindId, cost)) {
                // Out of points: stop deploying the rest of the plan.
                unit.discard();
                break;
            }
            MindAffiliationManager.markDeployed(unit, mindId);
            unit.addTag(PURSUIT_TAG);
            // The payment fields are written on top of the lease fields, so once clearLease
            // releases this unit, reuseHunters can match it to the same mind and player.
            unit.getPersistentData().putUUID(PAID_MIND_KEY, mindId);
            unit.getPersistentData().putUUID(PAID_PLAYER_KEY, player.getUUID());
            unit.getPersistentData().putUUID(MIND_KEY, mindId);
            unit.getPersistentData().putUUID(PLAYER_KEY, player.getUUID());
            unit.getPersistentData().putString(TRIGGER_KEY, trigger.name());
            unit.getPersistentData().putLong(LEASE_EXPIRES_KEY, leaseExpiresAt);
            unit.setTarget(player);
            // If the world rejects the mob, its cost goes back to the mind and the loop moves on
            // to the next unit.
            if (!level.addFreshEntity(unit)) {
                hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + cost);
                unit.discard();
                continue;
            }
            spawned++;
        }
        return spawned;
    }

    /**
     * Picks mobs within 32 blocks of the player that are free (not leased, not in a war detachment
     * or core raid, not riding, carrying or leashed, and aimed at nobody or this player). It
     * leases up to slots of them without charging again; the shared reuse rules decide if each
     * matches this mind and player.
     */
    private static List<Mob> reuseHunters(ServerLevel level, ServerPlayer player, UUID mindId, int slots,
            long expires, PursuitTrigger trigger) {
        if (slots <= 0) {
            return List.of();
        }
        List<Mob> candidates = new ArrayList<>(level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(32.0), mob -> {
                    CompoundTag tag = mob.getPersistentData();
                    boolean available = !mob.getTags().contains(PURSUIT_TAG)
                            && !tag.hasUUID("spore_ai_war_detachment")
                            && !tag.hasUUID("spore_ai_core_raid_member")
                            && !tag.hasUUID("spore_ai_core_raid_task")
                            && !mob.isPassenger() && !mob.isVehicle() && !mob.isLeashed()
                            && (mob.getTarget() == null || mob.getTarget() == player);
                    return ProtoPursuitReuseRules.eligible(mindId, player.getUUID(),
                            readUuid(mob, PAID_MIND_KEY), readUuid(mob, PAID_PLAYER_KEY),
                            MindAffiliationManager.getAffiliatedMindId(mob), mob.isAlive(), available,
                            mob.distanceToSqr(player));
                }));
        // Sorting by UUID makes the same units get picked each time when there are more candidates
        // than slots.
        candidates.sort(Comparator.comparing(Entity::getUUID));
        List<Mob> reused = new ArrayList<>();
        for (Mob unit : candidates) {
            if (reused.size() >= slots) {
                break;
            }
            // The payment fields are not written here, so a reused unit keeps its original payer.
            unit.addTag(PURSUIT_TAG);
            unit.getPersistentData().putUUID(MIND_KEY, mindId);
            unit.getPersistentData().putUUID(PLAYER_KEY, player.getUUID());
            unit.getPersistentData().putString(TRIGGER_KEY, trigger.name());
            unit.getPersistentData().putLong(LEASE_EXPIRES_KEY, expires);
            unit.setTarget(player);
            reused.add(unit);
        }
        return reused;
    }

    /**
     * Returns null for an unparsable or unregistered id, or for an entity type that is not a Mob.
     */
    private static Mob createUnit(ServerLevel level, String unitId) {
        ResourceLocation id = ResourceLocation.tryParse(unitId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return null;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity entity = type.create(level);
        return entity instanceof Mob mob ? mob : null;
    }

    private static Vec3 deploymentPosition(ServerLevel level, ServerPlayer player, int index) {
        // Units go 10 blocks from the player at 90-degree steps starting 135 degrees from the yaw:
        // indices 0 to 3 get yaw+135, +225, +315 and +45, and index 4 lands on index 0's spot.
        double angle = (player.getYRot() + 135.0 + index * 90.0) * Math.PI / 180.0;
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * 10.0);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * 10.0);
        BlockPos horizontal = new BlockPos(x, player.getBlockY(), z);
        // The column must be loaded before the heightmap is read, so no unit is placed in a chunk
        // that is not loaded.
        if (!level.hasChunkAt(horizontal)) {
            return null;
        }
        // One block above the highest motion-blocking block that is not leaves, so units stand on
        // top of the terrain or on a tree trunk.
        int y = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                x, z) + 1;
        BlockPos spawn = new BlockPos(x, y, z);
        return level.hasChunkAt(spawn) ? Vec3.atBottomCenterOf(spawn) : null;
    }

    /**
     * Builds the warning from the mind's saved personality; any exception on that path falls back
     * to the fixed text for the trigger.
     */
    private static void sendPursuitWarning(ServerPlayer player, UUID mindId, PursuitTrigger trigger,
            ProtoHostilePursuitPolicy.Plan plan, int spawned) {
        String fallback = fallbackWarning(trigger);
        try {
            MindPersonalitySavedData personalityData =
                    MindPersonalitySavedData.get(player.server.overworld());
            MindPersonalityProfile profile = personalityData.profile(mindId);
            List<MindPersonalityStyleTrait> styleTraits = personalityData.styleTraits(mindId);
            String advancedScript = personalityData.advancedScript(mindId);
            // The warning tone comes from this mind's own personality.
            String personality = MindPersonalityPromptPolicy.render(
                    profile, styleTraits, advancedScript,
                    new HiveAffection(HivemindAIController.getAffection(player, mindId)).stage(),
                    MindPersonalityPromptPolicy.FormContext.PROTO);
            // The built context is used by personalityAwareWarning only as a hash seed for
            // choosing a neutral opening.
            String context = buildWarningPrompt(trigger, plan, spawned, personality);
            String warning = personalityAwareWarning(
                    trigger, fallback, profile, styleTraits, advancedScript, context);
            displayPursuitWarning(player, mindId, warning);
        } catch (Exception ignored) {
            // A personality lookup failure must not suppress the warning for a deployment that
            // has already happened; the fixed warning is shown instead.
            displayPursuitWarning(player, mindId, fallback);
        }
    }

    /**
     * Joins a fixed statement of the trigger, the dispatched count and the plan stage's name with
     * the rendered personality text into one string.
     */
    private static String buildWarningPrompt(PursuitTrigger trigger,
            ProtoHostilePursuitPolicy.Plan plan, int spawned, String personality) {
        String triggerFact = trigger == PursuitTrigger.PROVOCATION
                ? "玩家刚刚主动挑衅了你；这是由玩家主动挑衅触发的即时反击追猎。"
                : "你因保护关系尚未成立且好感偏低，主动发动了一次常规追猎。";
        return "【追猎警告硬事实】" + triggerFact
                + " 本次世界动作已经成功：派出=" + spawned
                + "，追猎阶段=" + plan.stage().name()
                + "。当前 exact MindId 人格表达规则："
                + personality;
    }

    /**
     * Puts an opening line in front of the fixed warning. Branches are tried in a fixed order
     * (gentle, sharp-tongued, dominant, aloof, fungal, yandere), and the first match in the
     * script, the top traits or a profile score wins.
     */
    private static String personalityAwareWarning(
            PursuitTrigger trigger, String fallback, MindPersonalityProfile profile,
            List<MindPersonalityStyleTrait> styleTraits, String advancedScript,
            String personalityContext) {
        String script = advancedScript == null ? "" : advancedScript.toLowerCase(Locale.ROOT);
        // Only the three strongest named traits count: traits of strength 9, 5, 3 and 1 give the
        // names of the first three joined by spaces, lower-cased.
        String traitText = styleTraits == null ? "" : styleTraits.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(MindPersonalityStyleTrait::strength).reversed())
                .map(MindPersonalityStyleTrait::name).filter(Objects::nonNull).limit(3)
                .reduce("", (a, b) -> a + " " + b).toLowerCase(Locale.ROOT);
        String lead;
        // Gentle and yandere need a score of 75; the other profile scores need 70.
        if (script.contains("温柔") || traitText.contains("温柔") || profile.gentle() >= 75) {
            lead = trigger == PursuitTrigger.PROVOCATION
                    ? "我本来不想把事情做到这一步。" : "我已经警告过你了。";
        } else if (script.contains("毒舌") || traitText.contains("毒舌") || profile.sharpTongue() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION ? "真会给自己找麻烦。" : "连危险都看不懂吗？";
        } else if (script.contains("强势") || script.contains("支配") || traitText.contains("强势")
                || profile.dominant() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION ? "既然你执意试探我的底线，后果就由你承担。"
                    : "这是我的决定，不是商量。";
        } else if (script.contains("高冷") || traitText.contains("高冷") || profile.aloof() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION ? "无聊的挑衅。" : "别逼我再重复。";
        } else if (script.contains("真菌") || traitText.contains("真菌") || profile.fungalTone() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION ? "菌丝已经记住你的气味了。" : "菌丝会替我把这句话送到你面前。";
        } else if (script.contains("病娇") || traitText.contains("病娇") || profile.yandere() >= 75) {
            lead = trigger == PursuitTrigger.PROVOCATION ? "你偏要惹我注意你，是吧？" : "别以为你能轻易从我的视线里消失。";
        } else {
            // Neutral lead picked deterministically from the prompt context.
            int variant = Math.floorMod(personalityContext == null ? 0 : personalityContext.hashCode(), 3);
            lead = switch (variant) {
                case 1 -> "最后一次警告。";
                case 2 -> "你最好记住这一刻。";
                default -> "听清楚。";
            };
        }
        // The opening and the fixed text are normalised together, so a long opening can push the
        // end of the fixed text past the cut.
        return normalizeWarning(lead + fallback);
    }

    private static String fallbackWarning(PursuitTrigger trigger) {
        return trigger == PursuitTrigger.PROVOCATION
                ? "你主动挑衅了我。很好，那就别怪我的子体立刻追猎你。"
                : "离远一点。追猎已经开始，我会让子体亲自把警告送到你面前。";
    }

    /**
     * Returns an empty string for null, which displayPursuitWarning then refuses to show.
     */
    private static String normalizeWarning(String text) {
        if (text == null) {
            return "";
        }
        // Flatten line breaks, strip legacy formatting codes and cap the length at 180 characters.
        String normalized = text.replace('\r', ' ').replace('\n', ' ').replace("§", "").trim();
        // A 200-character message keeps its first 180 characters, then loses any trailing spaces.
        return normalized.length() <= 180 ? normalized : normalized.substring(0, 180).trim();
    }

    private static void displayPursuitWarning(ServerPlayer player, UUID mindId, String message) {
        if (player == null || mindId == null || message == null || message.isBlank()) {
            return;
        }
        // The message goes to the action bar (overlay flag true) in bold dark red, prefixed with
        // the mind's display name in brackets.
        String name = MindIdentityManager.getContextualDisplayName(player.server, mindId, false);
        player.displayClientMessage(
                Component.literal("[" + name + "] " + message)
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                true);
    }

    /**
     * A hunter with a missing or unknown trigger name is treated as NORMAL, so it is held to the
     * stricter normal target rules.
     */
    private static PursuitTrigger readTrigger(Entity entity) {
        String raw = entity.getPersistentData().getString(TRIGGER_KEY);
        try {
            return PursuitTrigger.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return PursuitTrigger.NORMAL;
        }
    }

    /**
     * Returns null when the key is absent instead of reading a default.
     */
    private static UUID readUuid(Entity entity, String key) {
        return entity.getPersistentData().hasUUID(key) ? entity.getPersistentData().getUUID(key) : null;
    }

    /**
     * Releases the hunter: drops its target, stops its navigation and removes the lease tag and
     * fields. Payment fields and mind affiliation stay in place.
     */
    private static void clearLease(Mob hunter) {
        hunter.setTarget(null);
        hunter.getNavigation().stop();
        hunter.removeTag(PURSUIT_TAG);
        hunter.getPersistentData().remove(MIND_KEY);
        hunter.getPersistentData().remove(PLAYER_KEY);
        hunter.getPersistentData().remove(TRIGGER_KEY);
        hunter.getPersistentData().remove(LEASE_EXPIRES_KEY);
    }

    /**
     * Record equality on both ids lets it serve as a map key for hunter groups and as a set entry
     * for pending provocations.
     */
    private record LeaseKey(UUID mindId, UUID playerId) {
    }
}
