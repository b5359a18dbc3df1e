/*
 * Tracks the Challenge wave sessions running on each server and checks them after every server
 * tick. A session ends when its clock runs out, its player leaves or dies, the mind check fails,
 * the player leaves the loaded area, or a unit stops matching its identity. Ending a session runs
 * a fixed chain: record, flush the recovery data, discard the session's loaded units, close its
 * expense account, flush again, then retire settled ledgers. Each step runs only if the one before
 * it returned true. Handlers for entity join, server start and server stop match units and
 * sessions left over from a restart against the persisted recovery data and expense ledgers. The
 * per-server maps are plain HashMaps, so every path checks that it is on the server thread.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Subscribes the static SubscribeEvent methods of this class to the game event bus under the
 * spore_ai mod id.
 */
@EventBusSubscriber(modid = "spore_ai")
/** Server-side runtime for every loaded Challenge session. */
public final class ChallengeRecoveryRuntime {
    // Live sessions per server, keyed by session id. The WeakHashMap lets a
    // stopped server instance be collected together with its sessions.
    private static final Map<MinecraftServer, Map<UUID, ChallengeWaveSession>> LIVE
            = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private ChallengeRecoveryRuntime() {}

    /**
     * Runs after each server tick at the highest priority among Post listeners, so sessions are
     * checked before lower-priority handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ServerTickEvent.Post event) {
        maintain(event.getServer());
    }

    /**
     * Iterates over a copy of the live sessions because finishAccount reaches record, which
     * removes the session from the live map; removing from the HashMap view while iterating it
     * would throw ConcurrentModificationException.
     */
    static void maintain(MinecraftServer server) {
        // The inner maps are unsynchronized HashMaps, so they are read and changed only on the
        // server thread.
        if (server == null || !server.isSameThread() || server.overworld() == null) return;
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        if (live == null) return;
        // One clock, the overworld game time, drives every session whatever dimension its area is
        // in.
        long now = server.overworld().getGameTime();
        for (ChallengeWaveSession session : new ArrayList<>(live.values())) {
            ChallengeArea area = session.combatArea();
            // A session with no combat area is skipped, so it is never timed, checked or ended
            // here.
            if (area == null) continue;
            if (!session.advanceTime(now)) {
                // The session clock reached its end; settle it. A failed
                // attempt leaves the session live for the next tick.
                finishAccount(server, session);
                continue;
            }

            // The first matching reason wins: disconnect, then death, then a failed mind check.
            ServerPlayer player = server.getPlayerList().getPlayer(session.playerId());
            ChallengeWaveSession.End reason = null;
            if (player == null) reason = ChallengeWaveSession.End.DISCONNECT;
            else if (!player.isAlive()) reason = ChallengeWaveSession.End.DEATH;
            else if (ChallengeSourceAuthority.check(player, session.mindId())
                    != ChallengeSourceAuthority.Status.ALLOWED) {
                reason = ChallengeWaveSession.End.MIND_UNAVAILABLE;
            }
            // Finds the loaded level whose dimension id string, such as "minecraft:overworld",
            // equals the dimension string stored in the area.
            ServerLevel level = null;
            for (ServerLevel candidate : server.getAllLevels()) {
                if (candidate.dimension().location().toString().equals(area.dimension())) {
                    level = candidate;
                    break;
                }
            }
            // The area check runs only when no earlier reason applies, which also guarantees the
            // player is non-null here. The player's own dimension is passed, so a player standing
            // at matching coordinates in another dimension still fails.
            if (reason == null && (level == null || !ChallengeAreaRuntime.isLoaded(level, area)
                    || !area.contains(player.serverLevel().dimension().location().toString(),
                    player.getX(), player.getY(), player.getZ()))) {
                reason = ChallengeWaveSession.End.AREA_UNAVAILABLE;
            }
            // A session stopped for any of these reasons is settled right away, and its units are
            // not scanned.
            if (reason != null) {
                session.stop(reason);
                finishAccount(server, session);
                continue;
            }

            // Records whether any unitRemoved call reported a change, which decides whether a
            // checkpoint is needed after the scan.
            boolean changed = false;
            // level is non-null here because a missing level would already have set
            // AREA_UNAVAILABLE and skipped the session.
            for (UUID unitId : session.activeUnits()) {
                Entity entity = level.getEntity(unitId);
                ChallengeUnitIdentity expected = new ChallengeUnitIdentity(
                        session.id(), session.playerId(), session.mindId(), unitId);
                // An active unit that is not loaded in the level (getEntity returns null), is not
                // a Mob, is a mind or hive tumor, or whose stored identity differs from the
                // expected session, player, mind and unit ends the whole session. The scan stops
                // at the first such unit.
                if (!(entity instanceof Mob mob)
                        || MindIdentityManager.isMindEntity(mob)
                        || MindIdentityManager.isHiveTumor(mob)
                        || !ChallengeUnitIdentity.read(entity.getPersistentData(), unitId)
                        .equals(Optional.of(expected))) {
                    session.stop(ChallengeWaveSession.End.AREA_UNAVAILABLE);
                    break;
                }
                // A unit that is dead, removed or outside the area is discarded and removed from
                // the session. Passing area.dimension() as the dimension works because the mob was
                // looked up in the level already matched to that dimension.
                if (!mob.isAlive() || mob.isRemoved()
                        || !area.contains(area.dimension(),
                        mob.getX(), mob.getY(), mob.getZ())) {
                    mob.discard();
                    changed |= session.unitRemoved(unitId, now);
                }
            }
            // The unit scan may have stopped the session. Otherwise a changed unit set is
            // checkpointed with no planned units, so only the current active units are saved.
            if (session.end() != null) {
                finishAccount(server, session);
            } else if (changed && !checkpoint(server, session, List.of())) {
                // The changed state could not be saved; end the session instead.
                session.stop(ChallengeWaveSession.End.SERVER_STOP);
                finishAccount(server, session);
            }
        }
    }

    /**
     * Counts only sessions that have not ended. Ended sessions that stay in the map because
     * settling failed are not counted. Returns 0 when called off the server thread.
     */
    static int activeSessionCount(MinecraftServer server) {
        if (server == null || !server.isSameThread()) return 0;
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        return live == null ? 0 : (int) live.values().stream()
                .filter(s -> s.end() == null).count();
    }

    /**
     * Unlike activeSessionCount, this also matches sessions that have ended but are still held
     * live.
     */
    static boolean hasOwnSession(MinecraftServer server, UUID player) {
        if (server == null || !server.isSameThread()) return false;
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        return live != null && live.values().stream()
                .anyMatch(s -> s.playerId().equals(player));
    }

    /**
     * Admission needs room under the configured cap and no unended session that shares the player,
     * shares the mind, or has an overlapping area. For example, with a cap of 3 and three unended
     * sessions, it returns false before the map is read.
     */
    static boolean admissionAvailable(MinecraftServer server, UUID player,
            UUID mind, ChallengeArea area) {
        if (server == null || !server.isSameThread() || area == null) return false;
        if (activeSessionCount(server) >= HiveConfig.CHALLENGE_MAX_ACTIVE.get())
            return false;
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        // No map for this server means no sessions, and the cap check already passed with a count
        // of 0.
        if (live == null) return true;
        for (ChallengeWaveSession session : live.values()) {
            if (session.end() != null) continue;
            if (session.playerId().equals(player) || session.mindId().equals(mind)
                    || (session.combatArea() != null && session.combatArea().overlaps(area))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Succeeds only for the current player object, and only when a session was cancelled and its
     * settlement chain fully completed.
     */
    public static boolean exit(ServerPlayer player) {
        return currentPlayer(player)
                && cancel(player.server, player.getUUID(), ChallengeWaveSession.End.EXIT);
    }

    /**
     * Rejects a ServerPlayer object that is no longer the one registered under its UUID. A player
     * with no registered entry still passes.
     */
    private static boolean currentPlayer(ServerPlayer player) {
        if (player == null || player.server == null || !player.server.isSameThread()) {
            return false;
        }
        ServerPlayer online = player.server.getPlayerList().getPlayer(player.getUUID());
        return online == null || online == player;
    }

    /**
     * Stops and records every session of the player, flushes once, discards their loaded units,
     * and closes their expense accounts only if all of that saved. Returns false when the player
     * had no session.
     */
    private static boolean cancel(MinecraftServer server, UUID player,
            ChallengeWaveSession.End reason) {
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        if (live == null) return false;
        Set<UUID> targets = new HashSet<>();
        List<ChallengeWaveSession> ended = new ArrayList<>();
        // A failure clears this flag without skipping the remaining steps, so cleanup still runs
        // after a failed record.
        boolean saved = true;
        for (ChallengeWaveSession session : new ArrayList<>(live.values())) {
            if (session.playerId().equals(player)) {
                targets.add(session.id());
                ended.add(session);
                session.stop(reason);
                if (!record(server, session)) saved = false;
            }
        }
        if (targets.isEmpty()) return false;
        if (!ChallengeRecoverySavedData.get(server.overworld())
                .flush(server.overworld())) saved = false;
        if (!cleanupLoaded(server, targets)) saved = false;
        // Accounts are closed only after every record, flush and cleanup succeeded. A true result
        // from any close causes one more flush.
        if (saved) {
            boolean closed = false;
            HiveWorldData hive = HiveWorldData.get(server.overworld());
            for (ChallengeWaveSession session : ended) {
                closed |= hive.closeChallengeExpenses(
                        server, session.mindId(), session.id(), session.playerId());
            }
            if (closed && !ChallengeRecoverySavedData.get(server.overworld())
                    .flush(server.overworld())) saved = false;
        }
        // Withdrawal completes only after cleanup and accounting both succeeded.
        return saved && retireSettledAccounts(server, ended);
    }

    /**
     * For each session whose mind's ledger still names that session and player, and whose ledger
     * allows an identity change, retires an empty ledger or archives a settled one. Flushes once
     * if anything changed. Returns true when nothing changed.
     */
    private static boolean retireSettledAccounts(MinecraftServer server,
            Collection<ChallengeWaveSession> sessions) {
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        ChallengeRecoverySavedData data = ChallengeRecoverySavedData.get(server.overworld());
        boolean changed = false;
        for (ChallengeWaveSession session : sessions) {
            Optional<ChallengeExpenseLedger> ledger =
                    hive.readChallengeExpenses(server, session.mindId());
            // A mind with no ledger has nothing to retire.
            if (ledger.isEmpty()) continue;
            if (ledger.get().sessionId().equals(session.id())
                    && ledger.get().playerId().equals(session.playerId())
                    && hive.challengeExpensesAllowIdentityChange(session.mindId())) {
                if (data.retireEmpty(ledger.get())) changed = true;
                else changed |= data.archiveSettled(server.overworld(), ledger.get());
            }
        }
        return !changed || data.flush(server.overworld());
    }

    /** Records an ended session, cleans up its units and closes its expense account. */
    public static boolean finishAccount(MinecraftServer server, ChallengeWaveSession session) {
        // Returns at the first failing step. When record fails, the session stays in the live map,
        // so a session ended in maintain is tried again on the next tick.
        if (!record(server, session)) return false;
        ChallengeRecoverySavedData data = ChallengeRecoverySavedData.get(server.overworld());
        if (!data.flush(server.overworld())) return false;
        // Discards only the loaded units tagged with this session's id.
        if (!cleanupLoaded(server, Set.of(session.id()))) return false;
        if (!HiveWorldData.get(server.overworld()).closeChallengeExpenses(
                server, session.mindId(), session.id(), session.playerId())) return false;
        // The second flush saves the closed account before settled ledgers are retired.
        return data.flush(server.overworld())
                && retireSettledAccounts(server, List.of(session));
    }

    /**
     * Runs at the lowest priority and ignores cancelled events, so a session ends only for a death
     * that other listeners let go through.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (!currentPlayer(player)) return;
        cancel(player.server, player.getUUID(), ChallengeWaveSession.End.DEATH);
    }

    /**
     * A logout ends all of the player's sessions with the DISCONNECT reason.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !currentPlayer(player)) return;
        cancel(player.server, player.getUUID(), ChallengeWaveSession.End.DISCONNECT);
    }

    /** Saves a running session with its planned units and registers it as live. */
    public static boolean checkpoint(MinecraftServer server,
            ChallengeWaveSession session, Collection<UUID> planned) {
        // Accepts only a running session on the server thread with at most 12 planned units. An
        // ended session or a null planned collection is rejected.
        if (server == null || !server.isSameThread() || server.overworld() == null
                || session == null || session.end() != null || planned == null
                || planned.size() > 12) return false;
        Optional<ChallengeExpenseLedger> ledger = HiveWorldData.get(server.overworld())
                .readChallengeExpenses(server, session.mindId());
        // The mind's ledger must belong to this session and player and must already hold a receipt
        // for every active unit.
        if (ledger.isEmpty() || !ledger.get().sessionId().equals(session.id())
                || !ledger.get().playerId().equals(session.playerId())
                || !ledger.get().receipts().keySet()
                .containsAll(session.activeUnits())) return false;
        if (!HiveWorldData.get(server.overworld()).openChallengeExpenses(
                server, session.mindId(), session.id(), session.playerId())) return false;
        // Every planned unit needs a RESERVED or SPAWNED receipt. One null entry or one
        // unreceipted unit rejects the whole checkpoint.
        for (UUID unit : planned) {
            if (unit == null) return false;
            ChallengeExpenseLedger.Receipt receipt = ledger.get().receipts().get(unit);
            if (receipt == null || (receipt.outcome() != ChallengeExpenseLedger.Outcome.RESERVED
                    && receipt.outcome() != ChallengeExpenseLedger.Outcome.SPAWNED)) {
                return false;
            }
        }
        // This is the only place that adds a server's map or a session to it.
        Map<UUID, ChallengeWaveSession> live =
                LIVE.computeIfAbsent(server, ignored -> new HashMap<>());
        // Another object under the same id blocks the checkpoint. owner == session tells the saved
        // data whether this updates an already registered session.
        ChallengeWaveSession owner = live.get(session.id());
        if (owner != null && owner != session) return false;
        ChallengeRecoverySavedData data = ChallengeRecoverySavedData.get(server.overworld());
        if (!data.checkpoint(session, planned, owner == session)) return false;
        if (!data.flush(server.overworld())) {
            // A failed save ends the session rather than keeping unsaved state live.
            live.remove(session.id());
            session.stop(ChallengeWaveSession.End.SERVER_STOP);
            return false;
        }
        // The session is registered as live only after its state is flushed.
        live.put(session.id(), session);
        return true;
    }

    /** Records an ended session and releases it from the live map. */
    public static boolean record(MinecraftServer server, ChallengeWaveSession session) {
        // Only ended sessions can be recorded. A running session returns false.
        if (server == null || !server.isSameThread() || server.overworld() == null
                || session == null) return false;
        if (session.end() == null) return false;
        Optional<ChallengeExpenseLedger> ledger = HiveWorldData.get(server.overworld())
                .readChallengeExpenses(server, session.mindId());
        // The ledger must belong to this session and player and hold a receipt for every unit
        // listed for cleanup.
        if (ledger.isEmpty() || !ledger.get().sessionId().equals(session.id())
                || !ledger.get().playerId().equals(session.playerId())
                || !ledger.get().receipts().keySet()
                .containsAll(session.cleanup().units())) return false;
        ChallengeRecoverySavedData data = ChallengeRecoverySavedData.get(server.overworld());
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        if (live != null && live.containsKey(session.id())
                // Another object owns this session id.
                && live.get(session.id()) != session) return false;
        // A session this map owns is saved as a final checkpoint with no planned units. A session
        // that is not registered is saved through data.record. The live entry is released only
        // when the save succeeded.
        boolean own = live != null && live.get(session.id()) == session;
        boolean saved = own ? data.checkpoint(session, List.of(), true)
                : data.record(session);
        if (saved && own) live.remove(session.id());
        return saved;
    }

    /**
     * Returns the unit identity only when the unit is a live Mob in the server-thread level,
     * belongs to a running live session with the same player and mind, is still an active unit, is
     * inside the combat window, stands with its opponent in the same level and inside the area,
     * and has a SPAWNED receipt. Any other case gives empty.
     */
    static Optional<ChallengeUnitIdentity> activeCombatIdentity(Entity entity, Entity opponent) {
        if (!(entity instanceof Mob mob) || !mob.isAlive() || mob.isRemoved()
                || !(entity.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()
                || level.getEntity(entity.getUUID()) != entity
                || MindIdentityManager.isMindEntity(entity)
                || MindIdentityManager.isHiveTumor(entity)) return Optional.empty();
        Optional<ChallengeUnitIdentity> identity =
                ChallengeUnitIdentity.read(entity.getPersistentData(), entity.getUUID());
        if (identity.isEmpty()) return Optional.empty();
        ChallengeUnitIdentity id = identity.get();
        MinecraftServer server = level.getServer();
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        ChallengeWaveSession session = live == null ? null : live.get(id.sessionId());
        if (session == null || session.end() != null
                || !session.playerId().equals(id.playerId())
                || !session.mindId().equals(id.mindId())
                || !session.activeUnits().contains(id.unitId())) return Optional.empty();
        ChallengeArea area = session.combatArea();
        if (!session.combatWindow(level.getGameTime()) || opponent == null
                || opponent.level() != level || !area.contains(level.dimension().location()
                .toString(), entity.getX(), entity.getY(), entity.getZ())
                || !area.contains(level.dimension().location().toString(),
                opponent.getX(), opponent.getY(), opponent.getZ())) return Optional.empty();
        Optional<ChallengeExpenseLedger> ledger = HiveWorldData.get(server.overworld())
                .readChallengeExpenses(server, id.mindId());
        if (ledger.isEmpty() || !ledger.get().sessionId().equals(id.sessionId())
                || !ledger.get().playerId().equals(id.playerId())) return Optional.empty();
        ChallengeExpenseLedger.Receipt receipt = ledger.get().receipts().get(id.unitId());
        return receipt != null && receipt.outcome() == ChallengeExpenseLedger.Outcome.SPAWNED
                ? identity : Optional.empty();
    }

    /**
     * Decides whether an entity is a leftover to remove. It must be a tagged Mob that is not a
     * mind or hive tumor, must not belong to a running live session with the same player and mind,
     * and must be claimed by ownsCleanup in the recovery data.
     */
    private static boolean owns(ServerLevel level, Entity entity) {
        if (!(entity instanceof Mob) || MindIdentityManager.isMindEntity(entity)
                || MindIdentityManager.isHiveTumor(entity)) return false;
        MinecraftServer server = level.getServer();
        if (!server.isSameThread() || server.overworld() == null) return false;
        Optional<ChallengeUnitIdentity> identity =
                ChallengeUnitIdentity.read(entity.getPersistentData(), entity.getUUID());
        if (identity.isPresent()) {
            Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
            ChallengeWaveSession active = live == null ? null : live.get(identity.get().sessionId());
            // Units of a running live session are not cleanup targets.
            if (active != null && active.end() == null
                    && active.playerId().equals(identity.get().playerId())
                    && active.mindId().equals(identity.get().mindId())) return false;
        }
        return identity.isPresent()
                && ChallengeRecoverySavedData.get(server.overworld())
                .ownsCleanup(level, identity.get());
    }

    /**
     * Cancels the join of owned leftover units at the highest priority. A unit loaded from disk
     * with a RESERVED receipt is first marked SPAWNED and the change is flushed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void joining(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !owns(level, event.getEntity())) return;
        boolean observed = event.loadedFromDisk() && observeInsertion(level, event.getEntity());
        ChallengeRecoverySavedData data =
                ChallengeRecoverySavedData.get(level.getServer().overworld());
        // If that flush fails, the join is not cancelled and the entity stays in the world.
        if (observed && !data.flush(level.getServer().overworld())) return;
        // orElseThrow cannot throw here because owns returns true only when an identity is
        // present.
        ChallengeUnitIdentity identity = ChallengeUnitIdentity.read(
                        event.getEntity().getPersistentData(), event.getEntity().getUUID())
                .orElseThrow();
        event.setCanceled(true);
        event.getEntity().discard();
        // Only a unit whose insertion changed the ledger leads to settling its recovered session.
        if (!observed) return;
        // Settle the recovered session this unit belonged to.
        for (ChallengeWaveSession recovered : data.recoverySessions()) {
            if (recovered.id().equals(identity.sessionId())) {
                finishAccount(level.getServer(), recovered);
                break;
            }
        }
    }

    /**
     * Returns true only when the unit's receipt was RESERVED and settling it returned SPAWNED.
     * That changes the ledger, so the caller must flush afterwards.
     */
    private static boolean observeInsertion(ServerLevel level, Entity entity) {
        Optional<ChallengeUnitIdentity> identity =
                ChallengeUnitIdentity.read(entity.getPersistentData(), entity.getUUID());
        if (identity.isEmpty()) return false;
        ChallengeUnitIdentity id = identity.get();
        MinecraftServer server = level.getServer();
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        Optional<ChallengeExpenseLedger> ledger = hive.readChallengeExpenses(server, id.mindId());
        if (ledger.isEmpty() || !ledger.get().sessionId().equals(id.sessionId())
                || !ledger.get().playerId().equals(id.playerId())) return false;
        ChallengeExpenseLedger.Receipt receipt = ledger.get().receipts().get(id.unitId());
        return receipt != null && receipt.outcome() == ChallengeExpenseLedger.Outcome.RESERVED
                && hive.settleChallengeExpense(server, id, true)
                == ChallengeExpenseLedger.Status.SPAWNED;
    }

    /**
     * On start, a null target set sweeps every loaded owned unit. Then each recovered session that
     * is not already live has its expense account closed, and settled ledgers are retired.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        if (!server.isSameThread() || server.overworld() == null) return;
        if (!cleanupLoaded(server, null)) return;
        ChallengeRecoverySavedData data = ChallengeRecoverySavedData.get(server.overworld());
        List<ChallengeWaveSession> recovered = data.recoverySessions();
        if (recovered.isEmpty()) return;
        if (!data.flush(server.overworld())) return;
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        boolean closed = false;
        for (ChallengeWaveSession session : recovered) {
            // Sessions already registered live are left to their own settlement.
            if (live != null && live.containsKey(session.id())) continue;
            closed |= hive.closeChallengeExpenses(
                    server, session.mindId(), session.id(), session.playerId());
        }
        // Ledgers are retired only when some account closed and the flush succeeded. The retire
        // result is not checked.
        if (closed && data.flush(server.overworld())) retireSettledAccounts(server, recovered);
    }

    /**
     * A null target set means every owned entity. Otherwise only entities tagged with one of the
     * given session ids are checked. Returns false at the first failed flush, so later levels are
     * not scanned, while earlier levels have already been cleared.
     */
    private static boolean cleanupLoaded(MinecraftServer server, Set<UUID> targets) {
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> cleanup = new ArrayList<>();
            boolean observed = false;
            // Entities are collected during the scan and discarded only after the flush that
            // follows it.
            for (Entity entity : level.getAllEntities()) {
                if (targets != null) {
                    Optional<ChallengeUnitIdentity> identity =
                            ChallengeUnitIdentity.read(entity.getPersistentData(), entity.getUUID());
                    if (identity.isEmpty() || !targets.contains(identity.get().sessionId())) continue;
                }
                if (owns(level, entity)) {
                    observed |= observeInsertion(level, entity);
                    cleanup.add(entity);
                }
            }
            // Save the settled expenses before discarding the entities.
            if (observed && !ChallengeRecoverySavedData.get(server.overworld())
                    .flush(server.overworld())) return false;
            cleanup.forEach(Entity::discard);
        }
        return true;
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        Map<UUID, ChallengeWaveSession> live = LIVE.get(server);
        if (live != null) {
            for (ChallengeWaveSession session : new ArrayList<>(live.values())) {
                session.stop(ChallengeWaveSession.End.SERVER_STOP);
                // A failed write is left for recovery on the next start.
                record(server, session);
            }
        }
        // The map is dropped even when some records failed, so those sessions are not retried
        // while this server runs.
        LIVE.remove(server);
    }

}
