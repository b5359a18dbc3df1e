/*
 * Tracks the bodies of known minds on the server thread and reacts when they are destroyed or
 * vanish. Server start and stop bind the tracker to a single server and reset its state. Start and
 * entity joins record locations for awake meta-4 humanoid bodies that have no recorded body ID.
 * Entity leaves are routed to removed on the server thread, which asks MindBodyLifecycleRules for
 * an action and dispatches it. Every 100 ticks, reconcile visits up to 64 minds round-robin. It
 * refreshes the locations of bodies it finds, and flags a body as suspected missing once its last
 * site has stayed loaded and ticking without it for 100 game ticks. The static observed and
 * missingSince maps are shared by all handlers and only touched on the server thread.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindBodyLifecycleRuntime {
    private static final int MAX_CHECKS = 64;

    private MindBodyLifecycleRuntime() {}

    /**
     * Every handler compares against this, so events from any other server are ignored.
     */
    private static MinecraftServer active;
    private static int ticks;
    /**
     * Grows across passes; floorMod keeps the index in range even after the int wraps negative.
     */
    private static int cursor;
    /**
     * The last live entity seen as each mind's recorded body, kept so reconcile can catch a
     * removal whose leave event never reached removed.
     */
    private static final Map<UUID, Entity> observed = new LinkedHashMap<>();
    /**
     * Game time at which each mind's body was first seen absent from a loaded site; cleared
     * whenever the absence cannot be verified.
     */
    private static final Map<UUID, Long> missingSince = new HashMap<>();

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        active = event.getServer();
        ticks = 0;
        cursor = 0;
        observed.clear();
        missingSince.clear();
        HiveWorldData hive = HiveWorldData.get(active.overworld());
        for (UUID mind : hive.getKnownMindIds()) {
            if (hive.getMetaState(mind) != 4 || hive.isMindGirlDormant(mind)
                    || hive.getKnownMindBodyId(mind) != null) continue;
            Entity body = MindIdentityManager.findMindEntity(active, mind);
            if (body instanceof HumanoidMindEntity && body.isAlive() && !body.isRemoved()) {
                hive.rememberMindLocation(mind, body);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stopping(ServerStoppingEvent event) {
        // A stop for a different server leaves the current binding untouched.
        if (active == event.getServer()) {
            active = null;
            observed.clear();
            missingSince.clear();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof HumanoidMindEntity)
                || !(event.getLevel() instanceof ServerLevel level)
                || active != level.getServer() || !active.isSameThread()) {
            return;
        }
        // Only minds already known, awake at meta 4 and lacking a recorded body ID get their
        // location stored from a newly joined entity.
        UUID mind = MindIdentityManager.peekMindId(entity);
        HiveWorldData hive = HiveWorldData.get(active.overworld());
        if (mind != null && hive.getKnownMindIds().contains(mind)
                && hive.getKnownMindBodyId(mind) == null
                && hive.getMetaState(mind) == 4
                && !hive.isMindGirlDormant(mind)
                && !hive.isPermanentlyDead(mind)
                && !MultiMindWorldData.get(active.overworld()).isArchived(mind)) {
            hive.rememberMindLocation(mind, entity);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel level)
                || active != level.getServer()) return;
        // The reason is captured at leave time, before any hand-off, and passed along rather than
        // read again later.
        Entity.RemovalReason reason = entity.getRemovalReason();
        if (!level.getServer().isSameThread()) {
            // Leaves on other threads are queued to the server thread, because removed and both
            // maps require it.
            level.getServer().execute(() -> removed(entity, reason));
        } else {
            removed(entity, reason);
        }
    }

    private static MindBodyLifecycleRules.Kind kind(
            Entity body, HiveWorldData hive, UUID mind) {
        // The checks run in order: humanoid first, then a match on the stored cocoon ID, then a
        // Mob whose registry key is spore:proto.
        if (body instanceof HumanoidMindEntity) return MindBodyLifecycleRules.Kind.HUMAN;
        if (body.getUUID().equals(hive.getCocoonEntityId(mind))) {
            return MindBodyLifecycleRules.Kind.COCOON;
        }
        return body instanceof Mob
                && "spore:proto".equals(BuiltInRegistries.ENTITY_TYPE
                .getKey(body.getType()).toString())
                ? MindBodyLifecycleRules.Kind.PROTO
                : MindBodyLifecycleRules.Kind.OTHER;
    }

    private static void removed(Entity body, Entity.RemovalReason reason) {
        if (!(body.level() instanceof ServerLevel level)
                || active != level.getServer() || !active.isSameThread()) return;
        UUID mind = MindIdentityManager.peekMindId(body);
        HiveWorldData hive = HiveWorldData.get(active.overworld());
        if (mind == null || !hive.getKnownMindIds().contains(mind)) return;
        // Only the recorded body ID counts as exact; removal() ignores destruction of any other
        // entity.
        boolean exact = body.getUUID().equals(hive.getKnownMindBodyId(mind));
        // A null reason is handled like a non-destructive removal.
        if (reason == null || !reason.shouldDestroy()) {
            // Non-destructive removal (unload, dimension change): only remember where the body was.
            if (exact) {
                hive.rememberMindLocation(mind, body);
                observed.remove(mind);
                missingSince.remove(mind);
            }
            return;
        }
        // running, destructive and known are passed as true because the checks above already
        // established them; pending means a respawn is scheduled.
        MindBodyLifecycleRules.Action action = MindBodyLifecycleRules.removal(
                new MindBodyLifecycleRules.Removal(true, true, true, exact,
                        MultiMindWorldData.get(active.overworld()).isArchived(mind),
                        hive.isPermanentlyDead(mind),
                        hive.isNativeRecoveryActive(mind),
                        hive.getRespawnAt(mind) >= 0L,
                        hive.getMetaState(mind),
                        hive.isMindGirlDormant(mind), kind(body, hive, mind)));
        // handled is the dispatched call's own result. On IGNORE or a false result tracking is
        // kept, so reconcile can still check the mind.
        boolean handled = switch (action) {
            case RECONSTRUCT_PROTO -> MindCoreLifecycleService.onUnexpectedProtoRemoval(
                    level, (Mob) body, level.getGameTime());
            case DORMANT_HUMAN -> HivemindAIController.enterMindGirlDormancy(
                    (HumanoidMindEntity) body, false);
            case INTERRUPTED_COCOON -> { hive.setBodyMissingSuspected(mind, true); yield true; }
            case IGNORE -> false;
        };
        if (handled) {
            observed.remove(mind);
            missingSince.remove(mind);
            Sporeai.LOGGER.warn(
                    "Mind body removal handled: mind={}, body={}, reason={}, action={}",
                    mind, body.getUUID(), reason, action);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs reconcile on every 100th post-tick, for example at ticks 100 and 200.
        if (active != event.getServer() || ++ticks % 100 != 0) return;
        reconcile(active);
    }

    public static void reconcile(MinecraftServer server) {
        // Callers outside the tick must also pass the active server and be on its thread, or
        // nothing happens.
        if (active != server || !server.isSameThread()) return;
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        Set<UUID> known = hive.getKnownMindIds();
        // Sorting gives a stable order across passes, so the cursor walks every mind in turn
        // regardless of set iteration order.
        List<UUID> ids = known.stream().sorted().toList();
        // Entries for minds that are no longer known are dropped before the walk.
        observed.keySet().removeIf(id -> !known.contains(id));
        missingSince.keySet().removeIf(id -> !known.contains(id));
        if (ids.isEmpty()) return;
        long now = server.overworld().getGameTime();
        // Round-robin over the known minds, a bounded number per pass.
        for (int count = 0; count < Math.min(MAX_CHECKS, ids.size()); count++) {
            // Example: with 150 minds and cursor 128, this pass checks indices 128 to 149, then 0
            // to 41; the next pass starts at 192, which maps to 42.
            UUID mind = ids.get(Math.floorMod(cursor++, ids.size()));
            MindBodyLifecycleRules.State state = hive.bodyState(
                    mind, multi.isArchived(mind));
            // Only registered, unverified-missing and transforming minds are watched; all others
            // lose their tracking.
            if (state != MindBodyLifecycleRules.State.REGISTERED
                    && state != MindBodyLifecycleRules.State.UNVERIFIED_MISSING
                    && state != MindBodyLifecycleRules.State.TRANSFORMING) {
                observed.remove(mind);
                missingSince.remove(mind);
                continue;
            }
            UUID expected = hive.getKnownMindBodyId(mind);
            if (expected == null) {
                observed.remove(mind);
                missingSince.remove(mind);
                continue;
            }

            Entity previous = observed.get(mind);
            // A tracked body that is now removed is passed to removed. If that changed the
            // recorded body ID, this mind is skipped for the rest of the pass.
            if (previous != null && previous.getUUID().equals(expected) && previous.isRemoved()) {
                removed(previous, previous.getRemovalReason());
                if (!expected.equals(hive.getKnownMindBodyId(mind))) continue;
            }

            Entity found = null;
            // The body is looked up by UUID in every loaded dimension.
            for (ServerLevel level : server.getAllLevels()) {
                found = level.getEntity(expected);
                if (found != null) break;
            }
            // A found entity must be alive and still carry this mind's ID before it refreshes the
            // stored location.
            if (found != null && found.isAlive() && !found.isRemoved()
                    && mind.equals(MindIdentityManager.peekMindId(found))) {
                hive.rememberMindLocation(mind, found);
                observed.put(mind, found);
                missingSince.remove(mind);
                continue;
            }

            HiveWorldData.MindLocation location = hive.getLastKnownMindLocation(mind);
            ResourceLocation dimension = location == null ? null
                    : ResourceLocation.tryParse(location.dimension());
            ServerLevel level = dimension == null ? null : server.getLevel(
                    ResourceKey.create(Registries.DIMENSION, dimension));
            // With no stored location or an unparseable dimension, absence cannot be verified, so
            // the timer is reset.
            if (level == null) {
                missingSince.remove(mind);
                continue;
            }
            BlockPos position = new BlockPos(location.x(), location.y(), location.z());
            boolean loaded = level.hasChunkAt(position);
            boolean entities = level.areEntitiesLoaded(new ChunkPos(position).toLong());
            boolean ticking = level.isPositionEntityTicking(position);
            // An unloaded or non-ticking site proves nothing, so the 100-tick wait starts again
            // once it is ready.
            if (!loaded || !entities || !ticking) {
                missingSince.remove(mind);
                continue;
            }

            // The first absent sighting stamps the current time. If the game time has gone
            // backward, the stamp is moved to now and the wait restarts.
            long since = missingSince.computeIfAbsent(mind, ignored -> now);
            if (now < since) {
                missingSince.put(mind, now);
                continue;
            }
            // found is non-null here only for a dead, removed or mismatched entity, and suspect
            // then returns false. Example: with since 5000, the flag is set at 5100 or later. The
            // existing-flag check stops the warning from repeating.
            if (MindBodyLifecycleRules.suspect(loaded, entities, ticking, found != null,
                    now, since) && !hive.isBodyMissingSuspected(mind)) {
                hive.setBodyMissingSuspected(mind, true);
                Sporeai.LOGGER.warn("Mind body unavailable at queryable site; "
                        + "verification required, no life charged: mind={}, body={}, "
                        + "dimension={}, position={}", mind, expected,
                        location.dimension(), position);
            }
        }
    }
}
