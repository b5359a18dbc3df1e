/*
 * The hive's decision side for every mind: it keeps each mind's proto body in the world, prices
 * and pays for the hive's work out of the mind's nutrient pool, and carries out the world action a
 * model reply chooses with the mind's own hive units (its affiliated Spore mobs that no player
 * owns). World state lives in HiveWorldData; the brain itself only remembers, per mind, until when
 * its core is on alert after being hit. The hive origin is where the mind's core is: the loaded
 * body, else its last known place in the overworld, else its recovery site, else world spawn.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HiveBrain {
    public static final HiveBrain INSTANCE = new HiveBrain();

    static final String PROTO_ID = "spore:proto";
    /** How long a hit on the core keeps the mind on alert. */
    static final long ALERT_TICKS = 600L;
    /** The first proto appears this far from world spawn. */
    static final double INITIAL_PROTO_MIN = 24.0;
    static final double INITIAL_PROTO_MAX = 40.0;
    /** Hive units within this range answer an action. */
    static final double UNIT_RANGE = 128.0;
    static final int MAX_DEPLOY = 8;
    static final double STALK_DISTANCE = 16.0;
    static final double STALK_MIN_DISTANCE = 4.0;
    static final double INFECT_RADIUS = 16.0;
    static final double FORTIFY_RADIUS = 6.0;
    static final double ENEMY_RANGE = 64.0;

    /** A mind's situation when a request starts: its hive origin and whether its core is on alert. */
    public static final class BrainState {
        public final UUID mindId;
        public final double protoX;
        public final double protoY;
        public final double protoZ;
        public final boolean alert;

        BrainState(UUID mindId, Vec3 origin, boolean alert) {
            this.mindId = mindId;
            this.protoX = origin.x;
            this.protoY = origin.y;
            this.protoZ = origin.z;
            this.alert = alert;
        }
    }

    private final Map<UUID, Long> alertUntil = new HashMap<>();

    private HiveBrain() {
    }

    /** Any entity of the host mod `spore`; null is none. */
    public static boolean isSporeEntity(Entity entity) {
        if (entity == null) return false;
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return key != null && "spore".equals(key.getNamespace());
    }

    /** Starts a server run: forgets the last run's alerts and makes sure the primary mind exists. */
    public void initialize(MinecraftServer server) {
        alertUntil.clear();
        HiveWorldData.get(server.overworld()).getOrCreatePrimaryMindId();
    }

    /**
     * Gives the primary mind its first proto when AUTO_CREATE_PROTO is on (adopting a loaded proto
     * that already carries the primary id), and rebuilds the proto of every mind whose timed
     * respawn is due. Archived, formed (meta state 4) and hibernating minds get no proto.
     */
    public void ensureProto(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        HiveWorldData data = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        long now = overworld.getGameTime();
        if (HiveConfig.AUTO_CREATE_PROTO.get()) ensureInitialProto(server, overworld, data, multi);
        for (UUID mindId : data.getRespawnReadyMindIds(now)) {
            if (multi.isArchived(mindId) || data.getMetaState(mindId) == 4
                    || now < data.getHibernationUntil(mindId)) continue;
            Mob proto = spawnProto(overworld, data, mindId, respawnSite(overworld, data, mindId));
            if (proto != null) data.registerRespawnedProto(mindId, proto);
        }
    }

    private void ensureInitialProto(MinecraftServer server, ServerLevel overworld, HiveWorldData data,
                                    MultiMindWorldData multi) {
        UUID primary = data.getOrCreatePrimaryMindId();
        if (data.hasSpawnedInitialProto(primary) || data.hasTrackedProto(primary) || data.getDeathCount(primary) > 0
                || data.isPermanentlyDead(primary) || multi.isArchived(primary) || data.getMetaState(primary) != 0
                || data.isNativeRecoveryActive(primary)) return;
        Entity body = MindIdentityManager.findMindEntity(server, primary);
        if (body != null) {
            if (body.isAlive() && PROTO_ID.equals(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(body.getType())))) {
                data.registerInitialProto(primary, body);
            }
            return;
        }
        double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2.0);
        double radius = ThreadLocalRandom.current().nextDouble(INITIAL_PROTO_MIN, INITIAL_PROTO_MAX);
        Vec3 spawn = Vec3.atBottomCenterOf(overworld.getSharedSpawnPos());
        Mob proto = spawnProto(overworld, data, primary,
                surface(overworld, spawn.x + Math.cos(angle) * radius, spawn.z + Math.sin(angle) * radius));
        if (proto != null) data.registerInitialProto(primary, proto);
    }

    /** The mind's last overworld place, else its recovery site, else near world spawn. */
    private Vec3 respawnSite(ServerLevel overworld, HiveWorldData data, UUID mindId) {
        HiveWorldData.MindLocation last = data.getLastKnownMindLocation(mindId);
        if (last != null && isOverworld(overworld, last.dimension())) return surface(overworld, last.x() + 0.5, last.z() + 0.5);
        BlockPos recovery = data.getNativeRecoveryOrigin(mindId);
        if (recovery != null) return surface(overworld, recovery.getX() + 0.5, recovery.getZ() + 0.5);
        Vec3 spawn = Vec3.atBottomCenterOf(overworld.getSharedSpawnPos());
        return surface(overworld, spawn.x + INITIAL_PROTO_MIN, spawn.z);
    }

    private Mob spawnProto(ServerLevel level, HiveWorldData data, UUID mindId, Vec3 site) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(PROTO_ID));
        if (!(type.create(level) instanceof Mob proto)) return null;
        proto.moveTo(site.x, site.y, site.z, ThreadLocalRandom.current().nextFloat() * 360.0F, 0.0F);
        MindIdentityManager.setMindId(proto, mindId);
        proto.setPersistenceRequired();
        if (!level.addFreshEntity(proto)) return null;
        data.rememberMindLocation(mindId, proto);
        return proto;
    }

    public Vec3 getHiveOrigin(ServerPlayer player) {
        return origin(player.server, MindIdentityManager.resolveActiveMind(player));
    }

    private Vec3 origin(MinecraftServer server, UUID mindId) {
        ServerLevel overworld = server.overworld();
        if (mindId != null) {
            HiveWorldData data = HiveWorldData.get(overworld);
            Entity body = loadedBody(server, data, mindId);
            if (body != null && body.level() == overworld) return body.position();
            HiveWorldData.MindLocation last = data.getLastKnownMindLocation(mindId);
            if (last != null && isOverworld(overworld, last.dimension())) {
                return new Vec3(last.x() + 0.5, last.y(), last.z() + 0.5);
            }
            BlockPos recovery = data.getNativeRecoveryOrigin(mindId);
            if (recovery != null) return Vec3.atBottomCenterOf(recovery);
        }
        return Vec3.atBottomCenterOf(overworld.getSharedSpawnPos());
    }

    private static Entity loadedBody(MinecraftServer server, HiveWorldData data, UUID mindId) {
        UUID bodyId = data.getKnownMindBodyId(mindId);
        if (bodyId == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity body = level.getEntity(bodyId);
            if (body != null && body.isAlive()) return body;
        }
        return null;
    }

    /** The nutrient pool of the player's active mind (the global pool when none is bound). */
    public int infectionPoints(ServerPlayer player) {
        return HiveWorldData.get(player.server.overworld())
                .getMindInfectionPoints(MindIdentityManager.resolveActiveMind(player));
    }

    public void addInfectionPoints(ServerPlayer player, int amount) {
        addInfectionPoints(player.server, MindIdentityManager.resolveActiveMind(player), amount);
    }

    /** Credits the mind's pool, capped at the int range; a permanently dead mind gains nothing. */
    public void addInfectionPoints(MinecraftServer server, UUID mindId, int amount) {
        if (mindId == null || amount == 0) return;
        HiveWorldData data = HiveWorldData.get(server.overworld());
        if (data.isPermanentlyDead(mindId)) return;
        long sum = (long) data.getMindInfectionPoints(mindId) + amount;
        data.setMindInfectionPoints(mindId, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sum)));
    }

    public int getDeploymentCost(String entityId) {
        return UnitNutrientCostService.cost(entityId);
    }

    /** The state of the player's active mind; throws when the player has none. */
    public BrainState state(ServerPlayer player) {
        return state(player, MindIdentityManager.resolveActiveMind(player));
    }

    public BrainState state(ServerPlayer player, UUID mindId) {
        if (mindId == null) throw new IllegalStateException("no mind for player " + player.getUUID());
        long now = player.serverLevel().getGameTime();
        return new BrainState(mindId, origin(player.server, mindId), alertUntil.getOrDefault(mindId, Long.MIN_VALUE) > now);
    }

    /** A hit on the core puts the mind on alert; the core's death ends the alert. */
    public void observe(ServerPlayer player, UUID mindId, HiveEvent event) {
        if (mindId == null || event == null) return;
        switch (event.type()) {
            case PROTO_DAMAGED, PROTO_HEAVILY_DAMAGED -> alertUntil.put(mindId, event.gameTime() + ALERT_TICKS);
            case PROTO_DIED -> alertUntil.remove(mindId);
            default -> {
            }
        }
    }

    /**
     * Takes cost from the active mind's pool first, then from the player's private points. What
     * both cannot cover is refused, unless overdraft is allowed: then the mind's pool may go into
     * debt down to minus the mind's affection for the player (a hive lends as far as it cares).
     */
    public boolean tryDeductCombinedPoints(ServerPlayer player, int cost, boolean allowOverdraft, double affection) {
        if (cost <= 0) return true;
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) return false;
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        int mindPoints = data.getMindInfectionPoints(mindId);
        int privatePoints = data.getPlayerPoints(player.getUUID());
        long fromMind = Math.min(cost, Math.max(0, mindPoints));
        long fromPrivate = Math.min(cost - fromMind, Math.max(0, privatePoints));
        long debt = cost - fromMind - fromPrivate;
        long mindAfter = (long) mindPoints - fromMind - debt;
        if (debt > 0 && (!allowOverdraft || mindAfter < -overdraftLimit(affection))) return false;
        if (debt > 0) data.setMindInfectionPoints(mindId, (int) mindAfter);
        else if (fromMind > 0) data.tryDeductMindInfectionPoints(mindId, (int) fromMind);
        if (fromPrivate > 0) data.setPlayerPoints(player.getUUID(), (int) (privatePoints - fromPrivate));
        return true;
    }

    static int overdraftLimit(double affection) {
        return (int) Math.max(0.0, Math.floor(affection));
    }

    /**
     * Carries out one world action for the mind in brain. A non-blank deployable unit (no calamity)
     * is first bred from the mind's pool, up to MAX_DEPLOY, where the action needs it; then the
     * mind's hive units near the player act:
     * SCOUT sends the nearest free unit (one of the given role if any) to the target, the player's
     * last known place or the player; STALK shadows the player from behind, closer with every
     * repeated STALK; REINFORCE brings the units to the player and, from the FRIENDLY stage on, sets
     * them on the player's enemy, or holds them at the core while it is on alert; ASSAULT sets them
     * on the player's enemy, else marches them to the target; INFECT sets them on the nearest
     * living non-Spore mob around the player; RETREAT calls them home; FORTIFY rings them around
     * the core; TAUNT is the hive's shriek around the player; OBSERVE does nothing.
     */
    public void executeAction(ServerPlayer player, String action, String role, String unit, int count, int distance,
                              PlayerRelationship relationship, BrainState brain, PlayerTrackingState tracking,
                              HiveAffection affection, Vec3 targetPos) {
        String act = action == null ? "OBSERVE" : action.toUpperCase(Locale.ROOT);
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        int streak = relationship.record(act, now);
        UUID mindId = brain.mindId;
        Vec3 origin = new Vec3(brain.protoX, brain.protoY, brain.protoZ);
        Vec3 known = tracking.lastKnownPosition();
        Vec3 scoutTarget = targetPos != null ? targetPos : known != null ? known : player.position();
        LivingEntity enemy = enemyOf(player, mindId);
        double stalkDistance = Math.max(STALK_MIN_DISTANCE,
                (distance > 0 ? distance : STALK_DISTANCE) - 2.0 * (streak - 1));
        Vec3 behind = behind(player, stalkDistance);

        Vec3 deploySite = switch (act) {
            case "SCOUT" -> scoutTarget;
            case "STALK" -> behind;
            case "REINFORCE" -> brain.alert ? (isOverworld(level) ? origin : null) : player.position();
            case "ASSAULT" -> enemy != null ? enemy.position() : targetPos != null ? targetPos : player.position();
            case "INFECT" -> player.position();
            case "FORTIFY" -> isOverworld(level) ? origin : null;
            default -> null;
        };
        if (deploySite != null && unit != null && !unit.isBlank()) deploy(level, mindId, unit, count, deploySite);

        List<Mob> units = hiveUnits(level, mindId, player.position());
        switch (act) {
            case "SCOUT" -> {
                Mob scout = nearestFree(units, scoutTarget, role);
                if (scout != null) scout.getNavigation().moveTo(scoutTarget.x, scoutTarget.y, scoutTarget.z, 1.0);
            }
            case "STALK" -> units.forEach(mob -> {
                mob.setTarget(null);
                mob.getNavigation().moveTo(behind.x, behind.y, behind.z, 1.0);
            });
            case "REINFORCE" -> units.forEach(mob -> {
                if (brain.alert) {
                    if (isOverworld(level)) mob.getNavigation().moveTo(origin.x, origin.y, origin.z, 1.2);
                    else mob.getNavigation().stop();
                } else {
                    mob.getNavigation().moveTo(player, 1.2);
                    if (enemy != null && affection.stage().compareTo(HiveAffection.Stage.FRIENDLY) >= 0) mob.setTarget(enemy);
                }
            });
            case "ASSAULT" -> units.forEach(mob -> {
                if (enemy != null) mob.setTarget(enemy);
                else if (targetPos != null) mob.getNavigation().moveTo(targetPos.x, targetPos.y, targetPos.z, 1.3);
            });
            case "INFECT" -> {
                LivingEntity prey = nearestPrey(level, player.position(), distance > 0 ? distance : INFECT_RADIUS);
                if (prey != null) units.forEach(mob -> mob.setTarget(prey));
            }
            case "RETREAT" -> units.forEach(mob -> {
                mob.setTarget(null);
                if (isOverworld(level)) mob.getNavigation().moveTo(origin.x, origin.y, origin.z, 1.2);
                else mob.getNavigation().stop();
            });
            case "FORTIFY" -> {
                List<Mob> guards = new ArrayList<>(units);
                if (isOverworld(level)) {
                    for (Mob mob : hiveUnits(level, mindId, origin)) if (!guards.contains(mob)) guards.add(mob);
                }
                for (int i = 0; i < guards.size(); i++) {
                    double angle = Math.PI * 2.0 * i / guards.size();
                    Mob mob = guards.get(i);
                    mob.setTarget(null);
                    mob.getNavigation().moveTo(origin.x + Math.cos(angle) * FORTIFY_RADIUS, origin.y,
                            origin.z + Math.sin(angle) * FORTIFY_RADIUS, 1.0);
                }
            }
            case "TAUNT" -> {
                level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.0, player.getZ(),
                        30, 1.5, 0.5, 1.5, 0.02);
                level.playSound(null, player.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE,
                        1.0F, 0.8F);
            }
            default -> {
            }
        }
    }

    /**
     * Breeds up to count (1..MAX_DEPLOY) units around site, each paid from the mind's pool before it
     * appears; a unit the world refuses is refunded. Stops at the first unit the pool cannot pay.
     */
    private void deploy(ServerLevel level, UUID mindId, String unit, int count, Vec3 site) {
        String id = SporeUnitCatalog.canonicalizeId(unit.contains(":") ? unit : "spore:" + unit);
        if (!SporeUnitCatalog.isDeployableUnit(id) || SporeUnitCatalog.isCalamity(id)) return;
        HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id));
        int cost = getDeploymentCost(id);
        int wanted = Math.max(1, Math.min(MAX_DEPLOY, count));
        for (int i = 0; i < wanted; i++) {
            if (!data.tryDeductMindInfectionPoints(mindId, cost)) return;
            Mob mob = type.create(level) instanceof Mob created ? created : null;
            if (mob != null) {
                double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2.0);
                Vec3 at = surface(level, site.x + Math.cos(angle) * 3.0, site.z + Math.sin(angle) * 3.0);
                mob.moveTo(at.x, at.y, at.z, (float) Math.toDegrees(angle), 0.0F);
                MindIdentityManager.markHelperForMind(mob, mindId, null);
                if (level.addFreshEntity(mob)) continue;
                mob.discard();
            }
            data.setMindInfectionPoints(mindId, data.getMindInfectionPoints(mindId) + cost);
            return;
        }
    }

    /** The mind's living hive units near center; war detachments and raid scouts answer to the war system. */
    private static List<Mob> hiveUnits(ServerLevel level, UUID mindId, Vec3 center) {
        AABB box = new AABB(center.x - UNIT_RANGE, center.y - UNIT_RANGE, center.z - UNIT_RANGE,
                center.x + UNIT_RANGE, center.y + UNIT_RANGE, center.z + UNIT_RANGE);
        return level.getEntitiesOfClass(Mob.class, box, mob -> mob.isAlive()
                && mindId.equals(MindIdentityManager.getHelperMindId(mob))
                && MindIdentityManager.getHelperOwnerPlayerId(mob) == null
                && !mob.getPersistentData().hasUUID("spore_ai_war_detachment")
                && !mob.getPersistentData().hasUUID("spore_ai_core_raid_task"));
    }

    private static Mob nearestFree(List<Mob> units, Vec3 target, String role) {
        Comparator<Mob> nearest = Comparator.comparingDouble(mob -> mob.position().distanceToSqr(target));
        List<Mob> free = units.stream().filter(mob -> mob.getTarget() == null).toList();
        String wanted = role == null ? "" : role.trim().toUpperCase(Locale.ROOT);
        return free.stream()
                .filter(mob -> SporeUnitCatalog.profile(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType())))
                        .role().name().equals(wanted))
                .min(nearest)
                .orElseGet(() -> free.stream().min(nearest).orElse(null));
    }

    /**
     * The mob the player last hurt, else the one that last hurt the player, if alive and within
     * ENEMY_RANGE; never a player, a mind body, a Spore entity or one of this mind's own units.
     */
    private static LivingEntity enemyOf(ServerPlayer player, UUID mindId) {
        for (LivingEntity candidate : new LivingEntity[]{player.getLastHurtMob(), player.getLastHurtByMob()}) {
            if (candidate == null || !candidate.isAlive() || candidate.distanceTo(player) >= ENEMY_RANGE) continue;
            if (candidate instanceof ServerPlayer || MindIdentityManager.isMindEntity(candidate)
                    || isSporeEntity(candidate) || mindId.equals(MindAffiliationManager.getAffiliatedMindId(candidate))) {
                continue;
            }
            return candidate;
        }
        return null;
    }

    private static LivingEntity nearestPrey(ServerLevel level, Vec3 center, double radius) {
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        return level.getEntitiesOfClass(Mob.class, box, mob -> mob.isAlive() && !isSporeEntity(mob)
                        && !MindIdentityManager.isMindEntity(mob)).stream()
                .min(Comparator.comparingDouble(mob -> mob.position().distanceToSqr(center)))
                .orElse(null);
    }

    /** The point distance blocks behind the player, on the ground. */
    private static Vec3 behind(ServerPlayer player, double distance) {
        double yaw = Math.toRadians(player.getYRot());
        return surface(player.serverLevel(), player.getX() + Math.sin(yaw) * distance,
                player.getZ() - Math.cos(yaw) * distance);
    }

    private static Vec3 surface(ServerLevel level, double x, double z) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        return new Vec3(x, y, z);
    }

    private static boolean isOverworld(ServerLevel level) {
        return level.dimension().equals(Level.OVERWORLD);
    }

    private static boolean isOverworld(ServerLevel overworld, String dimension) {
        return overworld.dimension().location().toString().equals(dimension);
    }
}
