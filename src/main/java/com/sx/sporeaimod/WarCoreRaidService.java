/*
 * Runs core raids: a mind's units sent against another mind's core. A raid starts from a player's
 * /dispatch (through ManualDispatchService) or from the mind's war strategy (startAutonomous,
 * against a weak target only). Once a second the tick places the raid's units - new ones spawned
 * at the staging point and paid from the source mind's nutrients, or free units of the mind
 * enlisted there - reports each placement through WarDispatchFeedback.progress, steers the living
 * members at the target core, and ends the raid when its target, source or members are gone or its
 * time is up. An ended raid (also one cancelled through MultiMindWorldData.cancelWarCoreRaidTask)
 * is settled on the next pass: its units are released, its source's cooldown starts and its end is
 * announced once. Records whose cooldown ran out are pruned.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class WarCoreRaidService {
    /** Raids running at once over the whole server. */
    static final int MAX_CONCURRENT = 4;
    static final long COOLDOWN_TICKS = 1_200L;
    static final long RAID_TICKS = 6_000L;
    static final int PLACEMENT_BATCH = 4;
    static final double RECRUIT_RADIUS = 48.0;
    static final String MODE_NEW = "new";
    static final String MODE_EXISTING = "existing";

    private WarCoreRaidService() {
    }

    // ---- Starting ----

    /**
     * A player's raid, after ManualDispatchService checked the player, source and target. A "new"
     * raid needs the price of every requested unit now; an "existing" one at least one free unit.
     */
    static WarDispatchResult startManual(ServerPlayer player, UUID source, UUID target, Mob targetCore,
                                         String mode, int count, BlockPos destination) {
        ServerLevel level = player.serverLevel();
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        long now = level.getServer().overworld().getGameTime();
        settlePrior(level.getServer(), state, source, now);
        WarDispatchResult available = WarDispatchFeedback.availability(state, source, now, MAX_CONCURRENT);
        if (!available.accepted()) return available;
        BlockPos origin = BlockPos.containing(WarCombatObjectiveRuntime.stagingAnchor(
                level, source, player, Vec3.atBottomCenterOf(destination)));
        if (MODE_NEW.equals(mode)) {
            List<String> roster = roster(level.getServer(), source);
            if (roster.isEmpty()) return WarDispatchResult.denied("no_units");
            int price = price(roster, 0, count);
            if (HiveWorldData.get(level.getServer().overworld()).getMindInfectionPoints(source) < price) {
                return WarDispatchResult.denied("nutrients", price);
            }
        } else if (freeUnits(level, source, origin, now).isEmpty()) {
            return WarDispatchResult.denied("no_units");
        }
        state.putWarCoreRaid(new WarCoreRaidRecord(UUID.randomUUID(), source, target, targetCore.getUUID(),
                player.getUUID(), dimensionOf(level), origin, destination, mode, count, List.of(), 0,
                true, true, -1L, now, 0L, null, false));
        return WarDispatchResult.success();
    }

    /**
     * A raid the source mind's war strategy starts on its opponent's core, spawning new units at
     * the source's core; it asks for requestedUnits but takes only as many as the mind can pay.
     */
    public static WarDispatchResult startAutonomous(MinecraftServer server, UUID sourceMindId, UUID targetMindId,
                                                    int requestedUnits, long now) {
        if (server != null && sourceMindId != null) {
            settlePrior(server, MultiMindWorldData.get(server.overworld()), sourceMindId, now);
        }
        WarDispatchResult offer = autonomousOffer(server, sourceMindId, targetMindId, now);
        if (!offer.accepted()) return offer;
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        TerritoryNodeRecord sourceCore = state.coreNode(sourceMindId);
        TerritoryNodeRecord targetCore = state.coreNode(targetMindId);
        ServerLevel level = levelOf(server, sourceCore.dimension());
        Entity anchor = level.getEntity(sourceCore.coreEntityId());
        List<String> roster = roster(server, sourceMindId);
        int nutrients = HiveWorldData.get(server.overworld()).getMindInfectionPoints(sourceMindId);
        int count = 0;
        while (count < Math.max(1, requestedUnits) && price(roster, 0, count + 1) <= nutrients) count++;
        BlockPos origin = BlockPos.containing(WarCombatObjectiveRuntime.stagingAnchor(
                level, sourceMindId, anchor, Vec3.atBottomCenterOf(targetCore.pos())));
        state.putWarCoreRaid(new WarCoreRaidRecord(UUID.randomUUID(), sourceMindId, targetMindId,
                targetCore.coreEntityId(), null, sourceCore.dimension(), origin, targetCore.pos(), MODE_NEW,
                count, List.of(), 0, true, true, WarCoreRaidAutonomy.targetEpoch(targetMindId), now, 0L, null,
                false));
        return WarDispatchResult.success();
    }

    /** Whether startAutonomous would start a raid of at least one unit now. */
    public static boolean canOfferAutonomous(MinecraftServer server, UUID mindId, UUID opponentId, long now) {
        return autonomousOffer(server, mindId, opponentId, now).accepted();
    }

    /**
     * The source must be free to raid (no hold, no recovery protection), the opponent weak
     * (nutrients at or below WarCoreRaidConfig.WEAK_NUTRIENTS), unprotected and not recovering,
     * both cores active in one level with the source's core loaded, a raid slot free and the price
     * of one unit at hand.
     */
    private static WarDispatchResult autonomousOffer(MinecraftServer server, UUID source, UUID target, long now) {
        if (server == null || source == null || target == null || source.equals(target)) {
            return WarDispatchResult.denied("invalid");
        }
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        if (!WarCoreRaidAutonomy.mayStart(source, now) || hive.getRecoveryProtectionUntil(source) > now
                || state.isArchived(source) || hive.isPermanentlyDead(source)) {
            return WarDispatchResult.denied("held");
        }
        if (state.isArchived(target) || hive.isPermanentlyDead(target) || hive.isNativeRecoveryActive(target)
                || hive.getRecoveryProtectionUntil(target) > now) {
            return WarDispatchResult.denied("protected");
        }
        if (WarCoreRaidConfig.WEAK_NUTRIENTS == null
                || hive.getMindInfectionPoints(target) > WarCoreRaidConfig.WEAK_NUTRIENTS.get()) {
            return WarDispatchResult.denied("target_strong");
        }
        TerritoryNodeRecord sourceCore = state.coreNode(source);
        TerritoryNodeRecord targetCore = state.coreNode(target);
        if (sourceCore == null || targetCore == null || !sourceCore.active() || !targetCore.active()
                || !sourceCore.dimension().equals(targetCore.dimension())) {
            return WarDispatchResult.denied("invalid");
        }
        ServerLevel level = levelOf(server, sourceCore.dimension());
        Entity anchor = level == null ? null : level.getEntity(sourceCore.coreEntityId());
        if (anchor == null || !anchor.isAlive()) return WarDispatchResult.denied("invalid");
        WarDispatchResult available = WarDispatchFeedback.availability(state, source, now, MAX_CONCURRENT);
        if (!available.accepted()) return available;
        List<String> roster = roster(server, source);
        if (roster.isEmpty()) return WarDispatchResult.denied("no_units");
        int price = price(roster, 0, 1);
        return hive.getMindInfectionPoints(source) < price
                ? WarDispatchResult.denied("nutrients", price) : WarDispatchResult.success();
    }

    // ---- Cancelling ----

    /**
     * Calls off every running raid the player ordered, and those of the player's active mind when
     * the player may have it act; each is settled at once. Returns how many were called off.
     */
    public static int cancelOwn(ServerPlayer player) {
        MinecraftServer server = player.server;
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        UUID active = MindIdentityManager.resolveActiveMind(player);
        boolean commands = active != null && MindActionAuthority.canExecuteWorldActions(player, active);
        long now = server.overworld().getGameTime();
        int cancelled = 0;
        for (WarCoreRaidRecord raid : state.getWarCoreRaids()) {
            if (!raid.active()) continue;
            boolean own = player.getUUID().equals(raid.requestedBy())
                    || (commands && active.equals(raid.sourceMindId()));
            if (!own || !state.cancelWarCoreRaidTask(raid.taskId(), WarCoreRaidEndReason.PLAYER_CANCELLED)) continue;
            settle(server, state, state.getWarCoreRaidTask(raid.taskId()), now);
            cancelled++;
        }
        return cancelled;
    }

    // ---- Running ----

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null || server.getTickCount() % 20 != 0) return;
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        long now = server.overworld().getGameTime();
        for (WarCoreRaidRecord raid : state.getWarCoreRaids()) {
            WarCoreRaidRecord current = raid.active() ? advance(server, state, raid, now) : raid;
            if (!current.active() && !current.settled()) settle(server, state, current, now);
        }
        for (WarCoreRaidRecord raid : state.getWarCoreRaids()) {
            if (raid.settled() && now >= raid.cooldownUntil()) state.removeWarCoreRaid(raid.taskId());
        }
        WarDispatchFeedback.retain(state.getWarCoreRaids());
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        WarDispatchFeedback.clear();
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        WarDispatchFeedback.clear();
        WarCoreRaidAutonomy.clear();
    }

    /** One pass over a running raid; returns the stored record, ended when the raid is over. */
    private static WarCoreRaidRecord advance(MinecraftServer server, MultiMindWorldData state, WarCoreRaidRecord raid,
                                             long now) {
        ServerLevel level = levelOf(server, raid.dimension());
        WarCoreRaidEndReason reason = level == null ? WarCoreRaidEndReason.TARGET_LOST
                : endReason(server, state, level, raid, now);
        if (reason != null) return store(state, raid.ended(reason));
        if (raid.placing()) {
            raid = place(level, state, raid, now);
            if (!raid.active()) return raid;
        }
        Entity core = level.getEntity(raid.targetCoreId());
        WarCombatObjectiveRuntime.Objective objective = new WarCombatObjectiveRuntime.Objective(
                core instanceof LivingEntity living ? living : null, Vec3.atBottomCenterOf(raid.destination()));
        List<Mob> alive = members(level, raid);
        if (!raid.placing() && alive.isEmpty()) return store(state, raid.ended(WarCoreRaidEndReason.MEMBERS_LOST));
        for (Mob member : alive) WarCombatObjectiveRuntime.apply(member, objective);
        return raid;
    }

    /** Null while the raid may go on. */
    private static WarCoreRaidEndReason endReason(MinecraftServer server, MultiMindWorldData state, ServerLevel level,
                                                  WarCoreRaidRecord raid, long now) {
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        if (state.isArchived(raid.sourceMindId()) || hive.isPermanentlyDead(raid.sourceMindId())) {
            return WarCoreRaidEndReason.SOURCE_LOST;
        }
        if (raid.autonomous() && WarCoreRaidAutonomy.targetEpoch(raid.targetMindId()) != raid.targetEpoch()) {
            return WarCoreRaidEndReason.TARGET_INVALIDATED;
        }
        Entity core = level.getEntity(raid.targetCoreId());
        TerritoryNodeRecord node = state.coreNode(raid.targetMindId());
        // An unloaded core is still there while its territory node holds it.
        if ((core != null && !core.isAlive()) || node == null || !node.active()) {
            return WarCoreRaidEndReason.TARGET_DESTROYED;
        }
        if (!raid.targetCoreId().equals(node.coreEntityId())) return WarCoreRaidEndReason.TARGET_LOST;
        return now - raid.startedAt() >= RAID_TICKS ? WarCoreRaidEndReason.TIMED_OUT : null;
    }

    /**
     * Places the next units: a batch of paid new units, or every free unit at once for an
     * "existing" raid. Placing stops when the raid is full, the mind cannot pay, or nothing more
     * can be placed; a raid that placed nobody ends as NO_UNITS.
     */
    private static WarCoreRaidRecord place(ServerLevel level, MultiMindWorldData state, WarCoreRaidRecord raid,
                                           long now) {
        List<UUID> placed = new ArrayList<>(raid.members());
        int charged = raid.charged();
        boolean placing;
        if (MODE_NEW.equals(raid.mode())) {
            HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
            List<String> roster = roster(level.getServer(), raid.sourceMindId());
            int batch = Math.min(PLACEMENT_BATCH, raid.requestedUnits() - placed.size());
            boolean paid = true;
            int added = 0;
            for (int i = 0; i < batch && !roster.isEmpty(); i++) {
                int index = placed.size();
                String unitId = roster.get(index % roster.size());
                int cost = UnitNutrientCostService.cost(unitId);
                Mob unit = create(level, unitId);
                Vec3 position = unit == null ? null : spawnPosition(level, raid.origin(), index);
                if (unit == null || position == null) {
                    if (unit != null) unit.discard();
                    continue;
                }
                unit.moveTo(position.x, position.y, position.z, 0.0F, 0.0F);
                if (!hive.tryDeductMindInfectionPoints(raid.sourceMindId(), cost)) {
                    unit.discard();
                    paid = false;
                    break;
                }
                MindAffiliationManager.markDeployed(unit, raid.sourceMindId());
                WarCoreRaidScoutLifecycle.enlist(unit, raid);
                if (!level.addFreshEntity(unit)) {
                    hive.setMindInfectionPoints(raid.sourceMindId(),
                            hive.getMindInfectionPoints(raid.sourceMindId()) + cost);
                    unit.discard();
                    continue;
                }
                placed.add(unit.getUUID());
                charged += cost;
                added++;
            }
            placing = paid && !roster.isEmpty() && added > 0 && placed.size() < raid.requestedUnits();
        } else {
            for (Mob unit : freeUnits(level, raid.sourceMindId(), raid.origin(), now)) {
                if (placed.size() >= raid.requestedUnits()) break;
                WarCoreRaidScoutLifecycle.enlist(unit, raid);
                placed.add(unit.getUUID());
            }
            placing = false;
        }
        WarCoreRaidRecord updated = raid.withPlacement(placed, charged, placing);
        if (!placing && placed.isEmpty()) return store(state, updated.ended(WarCoreRaidEndReason.NO_UNITS));
        store(state, updated);
        if (placed.size() != raid.members().size()) WarDispatchFeedback.progress(level, updated);
        return updated;
    }

    /** Releases the ended raid's units, starts its source's cooldown and announces the end. */
    private static void settle(MinecraftServer server, MultiMindWorldData state, WarCoreRaidRecord raid, long now) {
        if (raid == null || raid.active() || raid.settled()) return;
        ServerLevel level = levelOf(server, raid.dimension());
        if (level != null) {
            for (UUID memberId : raid.members()) {
                if (level.getEntity(memberId) instanceof Mob member
                        && raid.taskId().equals(WarCoreRaidScoutLifecycle.task(member))) {
                    WarCoreRaidScoutLifecycle.retire(member, now, true);
                }
            }
        }
        WarCoreRaidRecord settled = store(state, raid.asSettled(now + COOLDOWN_TICKS));
        WarCoreRaidEndReason reason = settled.endReason() != null ? settled.endReason()
                : WarCoreRaidEndReason.TARGET_LOST;
        WarDispatchFeedback.ended(level != null ? level : server.overworld(), settled, reason);
    }

    /** A new raid replaces its source's record, so an ended one still unsettled is settled first. */
    private static void settlePrior(MinecraftServer server, MultiMindWorldData state, UUID source, long now) {
        for (WarCoreRaidRecord raid : state.getWarCoreRaids()) {
            if (source.equals(raid.sourceMindId())) settle(server, state, raid, now);
        }
    }

    // ---- Helpers ----

    private static WarCoreRaidRecord store(MultiMindWorldData state, WarCoreRaidRecord raid) {
        state.putWarCoreRaid(raid);
        return raid;
    }

    private static List<Mob> members(ServerLevel level, WarCoreRaidRecord raid) {
        List<Mob> alive = new ArrayList<>();
        for (UUID memberId : raid.members()) {
            if (level.getEntity(memberId) instanceof Mob member && member.isAlive()
                    && raid.taskId().equals(WarCoreRaidScoutLifecycle.task(member))) {
                alive.add(member);
            }
        }
        return alive;
    }

    /**
     * Units of the mind near origin that are free to enlist: alive, not a mind body or womb, not a
     * calamity, not in another raid, war detachment or pursuit, not resting from a raid, not
     * riding, carried or leashed, and fighting nobody; nearest first.
     */
    private static List<Mob> freeUnits(ServerLevel level, UUID mindId, BlockPos origin, long now) {
        List<Mob> units = new ArrayList<>(level.getEntitiesOfClass(Mob.class,
                new AABB(origin).inflate(RECRUIT_RADIUS), mob -> {
                    ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
                    return mob.isAlive() && mindId.equals(MindAffiliationManager.getAffiliatedMindId(mob))
                            && !MindIdentityManager.isMindEntity(mob)
                            && !CalamityCultivationRuntime.isManagedWomb(mob)
                            && (type == null || !CalamityDeploymentService.isKnownCalamityId(type.toString()))
                            && !WarCoreRaidScoutLifecycle.unavailable(mob, now)
                            && !mob.getPersistentData().hasUUID("spore_ai_war_detachment")
                            && !mob.getTags().contains(ProtoHostilePursuitService.PURSUIT_TAG)
                            && !mob.isPassenger() && !mob.isVehicle() && !mob.isLeashed()
                            && mob.getTarget() == null;
                }));
        Vec3 center = Vec3.atBottomCenterOf(origin);
        units.sort(Comparator.comparingDouble((Mob mob) -> mob.distanceToSqr(center))
                .thenComparing(Entity::getUUID));
        return units;
    }

    /**
     * The units a "new" raid of the mind spawns, cycled in this order: without custom tiers, the
     * catalog's fighting units up to the mind's military tier (how many of WarTuning's nutrient
     * thresholds its nutrients reach, at least 1), highest tier first; with custom tiers, the
     * configured units of those tiers.
     */
    static List<String> roster(MinecraftServer server, UUID mindId) {
        WarTuning tuning = WarTuning.fromConfig();
        int nutrients = HiveWorldData.get(server.overworld()).getMindInfectionPoints(mindId);
        int tier = 0;
        for (int threshold : tuning.militaryNutrientThresholds()) {
            if (nutrients >= threshold) tier++;
        }
        tier = Math.max(1, tier);
        List<String> roster = new ArrayList<>();
        if (tuning.advancedCustomUnitTiersEnabled()) {
            List<List<String>> tiers = List.of(tuning.customTier1Units(), tuning.customTier2Units(),
                    tuning.customTier3Units(), tuning.customTier4Units(), tuning.customTier5Units());
            for (int t = tier; t >= 1; t--) {
                for (String id : tiers.get(t - 1)) {
                    String clean = SporeUnitCatalog.canonicalizeId(id);
                    if (fighter(clean) && !roster.contains(clean)) roster.add(clean);
                }
            }
            if (!roster.isEmpty()) return roster;
        }
        for (int t = tier; t >= 1; t--) {
            for (String id : SporeUnitCatalog.deployableUnitIds()) {
                if (fighter(id) && SporeUnitCatalog.profile(id).tier() == t) roster.add(id);
            }
        }
        return roster;
    }

    private static boolean fighter(String id) {
        ResourceLocation type = ResourceLocation.tryParse(id);
        return type != null && SporeUnitCatalog.isDeployableUnit(id) && !SporeUnitCatalog.isCalamity(id)
                && SporeUnitCatalog.profile(id).role() != SporeUnitCatalog.Role.CASTER
                && BuiltInRegistries.ENTITY_TYPE.containsKey(type);
    }

    /** The nutrients of count units of the roster starting at index from. */
    private static int price(List<String> roster, int from, int count) {
        long total = 0L;
        for (int i = 0; i < count && !roster.isEmpty(); i++) {
            total += UnitNutrientCostService.cost(roster.get((from + i) % roster.size()));
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    private static Mob create(ServerLevel level, String unitId) {
        ResourceLocation id = ResourceLocation.tryParse(unitId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity entity = type.create(level);
        return entity instanceof Mob mob ? mob : null;
    }

    /** Rings of eight around origin, 3 blocks out and 2 more per ring, on the surface; null when unloaded. */
    private static Vec3 spawnPosition(ServerLevel level, BlockPos origin, int index) {
        double angle = (index % 8) * Math.PI / 4.0 + (index / 8) * Math.PI / 8.0;
        double radius = 3.0 + (index / 8) * 2.0;
        int x = (int) Math.floor(origin.getX() + 0.5 + Math.cos(angle) * radius);
        int z = (int) Math.floor(origin.getZ() + 0.5 + Math.sin(angle) * radius);
        BlockPos column = new BlockPos(x, origin.getY(), z);
        if (!level.hasChunkAt(column)) return null;
        BlockPos spawn = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1, z);
        return level.hasChunkAt(spawn) ? Vec3.atBottomCenterOf(spawn) : null;
    }

    static ServerLevel levelOf(MinecraftServer server, String dimension) {
        if (server == null || dimension == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            if (dimensionOf(level).equals(dimension)) return level;
        }
        return null;
    }

    static String dimensionOf(ServerLevel level) {
        return level.dimension().location().toString();
    }
}
