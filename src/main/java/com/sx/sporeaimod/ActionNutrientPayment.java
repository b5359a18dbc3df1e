/*
 * Takes nutrient points from a player for a mind action and records how many came from the mind
 * pool and how many from the player's private points. begin checks that the mind is the player's
 * active one, reads both balances, deducts through HivemindAIController, and measures the actual
 * split from the before/after difference. delivered records what was used. close settles the
 * receipt once, credits the refund, and stores a diagnostic settlement. As an AutoCloseable it can
 * refund from try-with-resources, and repeated close calls do nothing.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class ActionNutrientPayment implements AutoCloseable {
    private final HiveWorldData data;
    private final UUID mindId;
    private final UUID playerId;
    private final ActionNutrientReceipt receipt;
    private final ServerPlayer actor;
    private final UUID diagnosticId = UUID.randomUUID();
    /**
     * Ledger session taken at construction and returned unchanged by diagnosticSession.
     */
    private final long diagnosticSession = MindActionDiagnosticLedger.SERVER.captureSession();
    /**
     * Total actually taken from both sources.
     */
    private final int debited;
    private boolean closed;
    /**
     * Stays null until close has built it.
     */
    private MindActionDiagnosticLedger.Settlement settlement;

    private ActionNutrientPayment(HiveWorldData data, UUID mindId,
                                  UUID playerId, int mindDebit, int privateDebit,
                                  ServerPlayer actor) {
        this.data = data;
        this.mindId = mindId;
        this.playerId = playerId;
        this.actor = actor;
        this.debited = Math.toIntExact(
                (long) mindDebit + privateDebit
        );
        // The constructor runs after the deduction. If that left the mind balance negative,
        // charges are counted against private points first.
        this.receipt = new ActionNutrientReceipt(
                mindDebit, privateDebit,
                data.getMindInfectionPoints(mindId) < 0
        );
    }

    /**
     * Returns null, and creates no payment, for a null player or mind, a negative amount, a mind
     * other than the active one, or a failed deduction.
     */
    public static ActionNutrientPayment begin(ServerPlayer player, UUID mindId,
                                              int amount, boolean allowOverdraft) {
        if (player == null || mindId == null || amount < 0
                || !mindId.equals(MindIdentityManager.resolveActiveMind(player))) {
            return null;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        UUID playerId = player.getUUID();
        int mindBefore = data.getMindInfectionPoints(mindId);
        int privateBefore = data.getPlayerPoints(playerId);
        if (!HivemindAIController.tryDeductPoints(player, amount, allowOverdraft)) {
            return null;
        }
        // The split is measured rather than assumed. Example: mind 50→30 and private 10→0 give
        // mindDebit 20 and privateDebit 10. toIntExact throws if a difference overflows an int.
        return new ActionNutrientPayment(
                data, mindId, playerId,
                Math.toIntExact((long) mindBefore - data.getMindInfectionPoints(mindId)),
                Math.toIntExact((long) privateBefore - data.getPlayerPoints(playerId)),
                player
        );
    }

    public void delivered(int amount) {
        receipt.delivered(amount);
    }

    public int charged() {
        return receipt.charged();
    }

    public MindActionDiagnosticLedger.Settlement diagnosticSettlement() {
        // Before close, the credited amount is reported as -1.
        return settlement != null ? settlement
                : new MindActionDiagnosticLedger.Settlement(
                debited, charged(), -1L
        );
    }

    boolean settledFor(ServerPlayer player, UUID mind) {
        // True only after close, for the same player object by reference, and for the same mind.
        return closed && player == actor && mindId.equals(mind);
    }

    UUID diagnosticId() {
        return diagnosticId;
    }

    long diagnosticSession() {
        return diagnosticSession;
    }

    void observeSettlement(MindActionFeedbackRules.Outcome outcome) {
        MindActionDiagnosticsService.settled(
                actor, mindId, outcome, this
        );
    }

    @Override
    public void close() {
        if (closed) return;
        // The flag is set before settling, so even if a later step throws, no second close refunds
        // again.
        closed = true;
        ActionNutrientReceipt.Refund refund = receipt.settle();
        // The balances are read just before crediting, so the credited amount counts only what
        // actually landed, which can be less than the refund when a balance caps at
        // Integer.MAX_VALUE.
        int mindBefore = data.getMindInfectionPoints(mindId);
        int privateBefore = data.getPlayerPoints(playerId);
        if (refund.mind() > 0) {
            data.setMindInfectionPoints(mindId, (int) Math.min(
                    Integer.MAX_VALUE,
                    (long) data.getMindInfectionPoints(mindId) + refund.mind()
            ));
        }
        if (refund.privatePoints() > 0) {
            data.setPlayerPoints(playerId, (int) Math.min(
                    Integer.MAX_VALUE,
                    (long) data.getPlayerPoints(playerId) + refund.privatePoints()
            ));
        }
        try {
            long credited = ((long) data.getMindInfectionPoints(mindId) - mindBefore)
                    + ((long) data.getPlayerPoints(playerId) - privateBefore);
            settlement = new MindActionDiagnosticLedger.Settlement(
                    debited, charged(), credited
            );
        } catch (RuntimeException ignored) {
            // The refund stays applied even if the diagnostic summary could not be built.
        }
    }
}
