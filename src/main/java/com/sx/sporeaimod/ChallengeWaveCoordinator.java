/*
 * Admits wave challenges against a player and drives every admitted session once per server tick.
 * `start` runs a chain of checks and opens an expense ledger and a recovery checkpoint before it
 * registers an `Entry`. `advance` ends sessions whose policy, player, mind or area no longer hold.
 * It then polls each live session for a wave, has the `Factory` plan units within the budget left
 * in the ledger, and settles or deploys that plan. Ended sessions go through `complete`, which
 * removes them and may message the player. The registry is keyed by server and is dropped when the
 * server stops.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class ChallengeWaveCoordinator {

    /**
     * Planning callback for one wave. The returned list is copied, and an element that is null or
     * has a negative cost aborts planning with an exception. A plan with more entries than
     * `wave.maximumUnits()`, or whose total cost exceeds `budgetRemaining`, ends the session as
     * `BUDGET_EXHAUSTED`.
     */
    @FunctionalInterface public interface Factory {
        List<ChallengeDeploymentRuntime.Planned> plan(ServerLevel level, ChallengeArea area, ChallengeWaveSession.Wave wave, int budgetRemaining);
    }

    /**
     * `actor` is the player object seen at admission. Later ticks compare it by identity, so a new
     * player object with the same UUID no longer counts as the same actor.
     */
    private record Entry(ChallengeWaveSession session, ServerPlayer actor, int budget, Factory factory) {}
    /**
     * The outer map holds its server keys weakly and maps each server to its running entries,
     * keyed by session id. An inner map is removed once it is empty.
     */
    private static final Map<MinecraftServer, Map<UUID, Entry>> RUNNING = Collections.synchronizedMap(new WeakHashMap<>());
    private ChallengeWaveCoordinator() {}

    /**
     * Returns empty without side effects when any admission check fails. The budget must be
     * positive and no larger than the mind's infection points: a budget of 50 against 40 points is
     * refused.
     */
    public static Optional<ChallengeWaveSession> start(ServerPlayer actor, UUID mind, ChallengeArea area, ChallengeWaveSession.Limits limits, int budget, Factory factory) {
        if (!LegacyWaveChallengePolicy.acceptsNewSessions() || actor == null || limits == null || factory == null || budget <= 0
                || !HiveConfig.CHALLENGE_ENABLED.get() || ChallengeSourceAuthority.check(actor, mind) != ChallengeSourceAuthority.Status.ALLOWED
                || !ChallengeAreaRuntime.isLoaded(actor.serverLevel(), area)
                || !area.contains(actor.serverLevel().dimension().location().toString(), actor.getX(), actor.getY(), actor.getZ())) return Optional.empty();
        var server = actor.server; var hive = HiveWorldData.get(server.overworld()); if (budget > hive.getMindInfectionPoints(mind)) return Optional.empty();
        if (!ChallengeRecoveryRuntime.admissionAvailable(server, actor.getUUID(), mind, area)) return Optional.empty();
        var session = new ChallengeWaveSession(UUID.randomUUID(), actor.getUUID(), mind, actor.serverLevel().getGameTime(), limits);
        session.bindCombatArea(area);
        // The ledger is opened before the first checkpoint. If that checkpoint fails, the ledger
        // is closed again, so a refused session leaves no open expenses.
        if (!hive.openChallengeExpenses(server, mind, session.id(), actor.getUUID())) return Optional.empty();
        if (!ChallengeRecoveryRuntime.checkpoint(server, session, List.of())) { hive.closeChallengeExpenses(server, mind, session.id(), actor.getUUID()); return Optional.empty(); }
        // The session is registered only after both the ledger and the checkpoint succeed.
        RUNNING.computeIfAbsent(server, ignored -> new HashMap<>()).put(session.id(), new Entry(session, actor, budget, factory)); return Optional.of(session);
    }

    /**
     * Does nothing unless the session has ended and is still registered, so repeated calls send at
     * most one message. No message is sent when the original player object is gone or the end was
     * `EXIT` or `DISCONNECT`.
     */
    private static void complete(MinecraftServer server, Map<UUID,Entry> running, Entry entry) {
        var end = entry.session().end(); if (end == null || running.remove(entry.session().id()) == null) return;
        if (server.getPlayerList().getPlayer(entry.session().playerId()) != entry.actor() || end == ChallengeWaveSession.End.EXIT || end == ChallengeWaveSession.End.DISCONNECT) return;
        String key = end == ChallengeWaveSession.End.POLICY_DISABLED ? "spore_ai.challenge.status.DISABLED" : "spore_ai.challenge.end." + end.name();
        entry.actor().sendSystemMessage(Component.translatable(key));
    }

    /**
     * Stopping always runs the recovery account step, even when `session.stop` returns false
     * because the session had already ended.
     */
    private static void stop(MinecraftServer server, Entry entry, ChallengeWaveSession.End reason) { entry.session().stop(reason); ChallengeRecoveryRuntime.finishAccount(server, entry.session()); }

    @SubscribeEvent public static void tick(ServerTickEvent.Post event) { advance(event.getServer()); }

    static void advance(MinecraftServer server) {
        // Off the server thread this returns without touching any session.
        if (server == null || !server.isSameThread()) return; var running = RUNNING.get(server); if (running == null) return;
        // Iterates over a copy because `complete` removes entries from `running` during the loop.
        for (var entry : new ArrayList<>(running.values())) {
            var session = entry.session();
            if (session.end() != null) { complete(server, running, entry); continue; }
            if (!LegacyWaveChallengePolicy.acceptsNewSessions() || !HiveConfig.CHALLENGE_ENABLED.get()) { stop(server, entry, ChallengeWaveSession.End.POLICY_DISABLED); complete(server, running, entry); continue; }
            var actor = server.getPlayerList().getPlayer(session.playerId());
            if (actor != entry.actor()) { stop(server, entry, ChallengeWaveSession.End.DISCONNECT); complete(server, running, entry); continue; }
            if (ChallengeSourceAuthority.check(actor, session.mindId()) != ChallengeSourceAuthority.Status.ALLOWED) { stop(server, entry, ChallengeWaveSession.End.MIND_UNAVAILABLE); complete(server, running, entry); continue; }
            var level = actor.serverLevel(); var area = session.combatArea(); if (!ChallengeAreaRuntime.isLoaded(level, area) || !area.contains(level.dimension().location().toString(), actor.getX(), actor.getY(), actor.getZ())) {
                stop(server, entry, ChallengeWaveSession.End.AREA_UNAVAILABLE); complete(server, running, entry); continue;
            }
            var wave = session.poll(level.getGameTime());
            if (wave != null) try {
                var hive = HiveWorldData.get(server.overworld());
                var ledger = hive.readChallengeExpenses(server, session.mindId());
                // A ledger that is missing or belongs to another session or player stops the
                // session here. Its finishing and removal happen at the `end() != null` check
                // after the try block.
                if (ledger.isEmpty() || !ledger.get().sessionId().equals(session.id()) || !ledger.get().playerId().equals(session.playerId())) { stop(server, entry, ChallengeWaveSession.End.SERVER_STOP); continue; }
                // Committed spend sums every receipt not marked `REFUNDED`. With a budget of 100,
                // one spent receipt of 30 and one refunded receipt of 20, committed is 30 and
                // remaining is 70. Remaining is clamped at zero and never exceeds the int budget.
                long committed = ledger.get().receipts().values().stream().filter(r -> r.outcome() != ChallengeExpenseLedger.Outcome.REFUNDED).mapToLong(ChallengeExpenseLedger.Receipt::cost).sum();
                int remaining = (int) Math.max(0L, entry.budget() - committed);
                // `List.copyOf` throws on null elements. That exception is a `RuntimeException`
                // and is caught below.
                var plan = List.copyOf(entry.factory().plan(level, area, wave, remaining));
                // The total is summed as a long so large costs cannot overflow.
                long planned = 0; for (var item : plan) { if (item == null || item.cost() < 0) throw new IllegalArgumentException("invalid challenge plan"); planned += item.cost(); }
                if (plan.size() > wave.maximumUnits() || planned > remaining) { stop(server, entry, ChallengeWaveSession.End.BUDGET_EXHAUSTED); continue; }
                // An empty plan settles the ticket with no units, which counts as a cleared wave.
                // If that ends the session, the account is finished; otherwise the new state is
                // checkpointed, and a failed checkpoint stops the session.
                if (plan.isEmpty()) {
                    if (session.end() == null && session.settle(wave, List.of(), level.getGameTime())) {
                        if (session.end() != null) ChallengeRecoveryRuntime.finishAccount(server, session);
                        else if (!ChallengeRecoveryRuntime.checkpoint(server, session, List.of())) stop(server, entry, ChallengeWaveSession.End.SERVER_STOP);
                    }
                } else {
                    // Deployment handles settling for a non-empty plan. Any status other than
                    // `SETTLED` ends a still-running session as `SERVER_STOP`.
                    var deployed = ChallengeDeploymentRuntime.deployForPlayer(actor, session, wave, area, plan);
                    if (deployed.status() != ChallengeDeploymentRuntime.Status.SETTLED && session.end() == null) stop(server, entry, ChallengeWaveSession.End.SERVER_STOP);
                }
            } catch (RuntimeException failure) {
                LogUtils.getLogger().warn("SporeAI challenge wave planning stopped; existing receipts retained", failure);
                stop(server, entry, ChallengeWaveSession.End.SERVER_STOP);
            }
            // Catches every end reached during this tick, whether from polling, settling,
            // deployment or a stop, then accounts for it and deregisters it.
            if (session.end() != null) { ChallengeRecoveryRuntime.finishAccount(server, session); complete(server, running, entry); continue; }
            // Each tick, active units that are loaded mobs in the player's level are re-aimed at
            // the player. Ids that are not found there, or are not mobs, are skipped.
            for (var unit : session.activeUnits()) if (level.getEntity(unit) instanceof Mob mob) mob.setTarget(actor);
        }
        // A second pass completes any entry whose session ended during the pass above without
        // being completed then.
        for (var entry : new ArrayList<>(running.values())) if (entry.session().end() != null) complete(server, running, entry);
        if (running.isEmpty()) RUNNING.remove(server);
    }

    /**
     * Drops every entry for the stopping server without sending messages or calling `complete`.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { RUNNING.remove(event.getServer()); }
}
