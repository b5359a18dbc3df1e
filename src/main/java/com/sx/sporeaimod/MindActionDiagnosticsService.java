/*
 * Binds the shared diagnostic ledger to one running server: server start opens a ledger session
 * and server stop closes it. Every recording, snapshot and query first checks that the player
 * belongs to that server and that the call is on its thread. Feedback paths record through
 * emitted, observed and settled, which drop an entry silently on any runtime failure. Network
 * handlers call acquireNetworkRequest and then query. All entry points lock the class, so owner,
 * session and request budget always change together.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Thin authenticated adapter over the pure ledger. */
@EventBusSubscriber(modid = "spore_ai")
public final class MindActionDiagnosticsService {
    /**
     * The server whose session is open; null between a stop and the next start.
     */
    private static net.minecraft.server.MinecraftServer owner;
    /**
     * Ledger session id for owner, or -1 when none is open; query compares each client's expected
     * session against it.
     */
    private static long session = -1;
    private static final MindActionDiagnosticRequestBudget REQUESTS =
            new MindActionDiagnosticRequestBudget(1024);

    private MindActionDiagnosticsService() {}

    @SubscribeEvent
    public static synchronized void started(ServerStartedEvent event) {
        // A repeated start event for the same server keeps the existing session and budget.
        if (owner == event.getServer()) return;
        owner = event.getServer();
        REQUESTS.clear();
        session = MindActionDiagnosticLedger.SERVER.startSession();
    }

    @SubscribeEvent
    public static synchronized void stopping(ServerStoppingEvent event) {
        // Stop events from a server other than the one that opened the session are ignored.
        if (owner != event.getServer()) return;
        owner = null; session = -1; REQUESTS.clear();
        MindActionDiagnosticLedger.SERVER.stopSession();
    }

    private static boolean live(ServerPlayer player) {
        // The instance must still be the one in the player list, so a stale player object left
        // over from before a relog is refused.
        return owner != null && player != null && player.server == owner
                && owner.isSameThread()
                && owner.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    public enum NetworkDecision { ALLOWED, BUSY, UNAVAILABLE }

    /** Rate-limits diagnostic network requests per online player. */
    public static synchronized NetworkDecision acquireNetworkRequest(ServerPlayer player) {
        if (!live(player)) return NetworkDecision.UNAVAILABLE;
        return REQUESTS.tryAcquire(player.getUUID(), owner.overworld().getGameTime())
                ? NetworkDecision.ALLOWED : NetworkDecision.BUSY;
    }

    @SubscribeEvent
    public static synchronized void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && owner != null && player.server == owner) {
            ServerPlayer current = owner.getPlayerList().getPlayer(player.getUUID());
            // The budget is cleared only when no newer instance of this player is online, so a
            // late logout of an old connection cannot reset a live player's budget.
            if (current == null || current == player) REQUESTS.remove(player.getUUID());
        }
    }

    private static boolean visible(MindActionFeedbackRules.Outcome outcome) {
        // Failed verdicts are hidden only when the failure-reason setting exists and is off; every
        // other stage is always visible.
        return outcome.stage() != MindActionFeedbackRules.Stage.FAILED || HiveConfig.SHOW_FAILURE_REASON == null || HiveConfig.SHOW_FAILURE_REASON.get();
    }

    static synchronized void emitted(ServerPlayer player, UUID mind,
                                     MindActionFeedbackRules.Outcome outcome, int charged) {
        emitted(player, mind, null, outcome, charged);
    }

    /** Records an emitted verdict under the given task id; debit and refund are unknown (-1). */
    static synchronized void emitted(ServerPlayer player, UUID mind, UUID taskId,
                                     MindActionFeedbackRules.Outcome outcome, int charged) {
        try {
            if (!live(player) || !visible(outcome)) return;
            // Each emitted verdict gets a fresh receipt id, so repeated emissions for one task
            // stay separate entries. The game time is clamped to zero or more.
            MindActionDiagnosticLedger.SERVER.record(session, UUID.randomUUID(), taskId, player.getUUID(), mind,
                    Math.max(0L, owner.overworld().getGameTime()), outcome,
                    new MindActionDiagnosticLedger.Settlement(-1, charged, -1));
        } catch (RuntimeException ignored) {}
    }

    /** Records an observed verdict with its own fresh receipt id and the given settlement. */
    static synchronized void observed(ServerPlayer player, UUID mind,
                                      MindActionFeedbackRules.Outcome outcome,
                                      MindActionDiagnosticLedger.Settlement settlement) {
        try {
            if (!live(player) || !visible(outcome)) return;
            UUID receipt = UUID.randomUUID();
            // The fresh id serves as both the receipt id and the task id, so the entry is linked
            // to no other task.
            MindActionDiagnosticLedger.SERVER.record(session, receipt, receipt, player.getUUID(), mind,
                    Math.max(0L, owner.overworld().getGameTime()), outcome, settlement);
        } catch (RuntimeException ignored) {}
    }

    public static synchronized List<MindActionDiagnosticLedger.Entry> snapshot(ServerPlayer player, UUID mind) {
        if (!live(player)) return List.of();
        return MindActionDiagnosticLedger.SERVER.snapshot(player.getUUID(), mind).stream()
                .filter(entry -> visible(entry.outcome())).toList();
    }

    public record QueryResult(long session, MindActionDiagnosticViewRules.Page page) {}

    /** Captures the session under the same lock which authorizes and queries. */
    public static synchronized QueryResult query(ServerPlayer player, UUID mind,
                                                 MindActionFeedbackRules.Kind kind,
                                                 long expectedSession, long upperSequence,
                                                 long beforeSequence) {
        if (!live(player)) return null;
        // A client without a session (-1) may only ask for a first page. Otherwise its session
        // must match the open one, so cursors from an earlier server run are rejected.
        if (expectedSession == -1) {
            if (upperSequence != 0 || beforeSequence != 0) return null;
        } else if (expectedSession != session) return null;
        // A cursor without a pinned upper bound is refused, because the bound is what keeps later
        // pages stable.
        if (beforeSequence > 0 && upperSequence == 0) return null;
        return new QueryResult(session, MindActionDiagnosticViewRules.page(
                snapshot(player, mind), kind, upperSequence, beforeSequence));
    }

    /** Records a settled payment only for a live, online player. */
    static synchronized void paid(ServerPlayer player, UUID mind,
                                  MindActionFeedbackRules.Outcome outcome,
                                  ActionNutrientPayment payment) {
        if (!live(player)) return;
        settled(player, mind, outcome, payment);
    }

    /** Records the payment's settlement receipt if it is visible and settled for this player and mind. */
    static synchronized void settled(ServerPlayer player, UUID mind,
                                     MindActionFeedbackRules.Outcome outcome,
                                     ActionNutrientPayment payment) {
        try {
            // Repeats the liveness checks except the player-list lookup, so a direct call can
            // record a settlement for a player object that is no longer the listed instance.
            if (owner == null || player == null || player.server != owner
                    || !owner.isSameThread() || !visible(outcome)
                    || !payment.settledFor(player, mind)) return;
            // The entry is recorded under the payment's own session and diagnostic id, the id
            // serving as both receipt and task id, rather than under the current session.
            MindActionDiagnosticLedger.SERVER.record(payment.diagnosticSession(),
                    payment.diagnosticId(), payment.diagnosticId(), player.getUUID(), mind,
                    Math.max(0L, owner.overworld().getGameTime()), outcome, payment.diagnosticSettlement());
        } catch (RuntimeException ignored) {}
    }
}
