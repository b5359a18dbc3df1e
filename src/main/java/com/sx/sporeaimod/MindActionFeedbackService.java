/*
 * Turns action verdicts into localized chat messages and forwards each shown verdict to the
 * diagnostics recorder. Every send path first drops failed verdicts when the failure-reason
 * setting is off. It then sends a red system message for a failure or a gray one otherwise, and
 * records the verdict through emitted, observed or paid in MindActionDiagnosticsService. Helper
 * methods build the detail components: nutrient shortfalls, inserted counts, settled charges, and
 * the reason an action lacked authority.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.PendingActionTransaction;
import com.sx.sporeaimod.ai.PromptRouteDecision;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server translation and visibility boundary for typed action verdicts. */
public final class MindActionFeedbackService {
    private MindActionFeedbackService() {}

    public static Component message(MinecraftServer server, UUID mind,
                                    MindActionFeedbackRules.Outcome result, Component detail) {
        // A null mind shows a fixed placeholder name and a dash instead of a short id. The kind
        // and stage become translation keys taken from their lowercased enum names.
        Object name = mind == null ? Component.translatable("spore_ai.action_feedback.no_mind")
                : HiveWorldData.get(server.overworld()).getMindName(mind);
        String shortId = mind == null ? "—" : MindIdentityManager.shortId(mind);
        return Component.translatable("spore_ai.action_feedback.message", name, shortId,
                Component.translatable("spore_ai.action_feedback.kind."
                        + result.kind().name().toLowerCase(Locale.ROOT)),
                Component.translatable("spore_ai.action_feedback.stage."
                        + result.stage().name().toLowerCase(Locale.ROOT)),
                detail);
    }

    public static void send(ServerPlayer player, UUID mind,
                            MindActionFeedbackRules.Outcome result, Component detail) {
        // A charge of -1 is recorded as an unknown charge.
        send(player, mind, result, detail, -1);
    }

    private static void send(ServerPlayer player, UUID mind,
                             MindActionFeedbackRules.Outcome result, Component detail, int charged) {
        send(player, mind, null, result, detail, charged);
    }

    /** Sends a verdict recorded under the given task id. */
    public static void sendTask(ServerPlayer player, UUID mind, UUID taskId,
                                MindActionFeedbackRules.Outcome result, Component detail) {
        send(player, mind, Objects.requireNonNull(taskId), result, detail, -1);
    }

    private static void send(ServerPlayer player, UUID mind, UUID taskId,
                             MindActionFeedbackRules.Outcome result, Component detail, int charged) {
        // Hidden failures are neither shown nor recorded, which matches the diagnostics filter
        // that would drop them anyway.
        if (result.stage() == MindActionFeedbackRules.Stage.FAILED
                && HiveConfig.SHOW_FAILURE_REASON != null && !HiveConfig.SHOW_FAILURE_REASON.get()) return;
        // copy() keeps the style change off the component that message returns.
        player.sendSystemMessage(message(player.server, mind, result, detail).copy().withStyle(result.stage()
                == MindActionFeedbackRules.Stage.FAILED ? ChatFormatting.RED : ChatFormatting.GRAY));
        // Recording happens after sending, and the recorder swallows its own runtime failures, so
        // a diagnostic fault never interrupts feedback.
        MindActionDiagnosticsService.emitted(player, mind, taskId, result, charged);
    }

    /** Sends an observed verdict and records it with the given settlement, unless failure text is hidden. */
    public static void observed(ServerPlayer player, UUID mind,
                                MindActionFeedbackRules.Outcome result, Component detail,
                                MindActionDiagnosticLedger.Settlement settlement) {
        if (result.stage() == MindActionFeedbackRules.Stage.FAILED
                && HiveConfig.SHOW_FAILURE_REASON != null && !HiveConfig.SHOW_FAILURE_REASON.get()) return;
        player.sendSystemMessage(message(player.server, mind, result, detail).copy().withStyle(result.stage()
                == MindActionFeedbackRules.Stage.FAILED ? ChatFormatting.RED : ChatFormatting.GRAY));
        // Unlike send, this records the caller's settlement under a fresh receipt id.
        MindActionDiagnosticsService.observed(player, mind, result, settlement);
    }

    public static void insufficient(ServerPlayer player, UUID mind,
                                    MindActionFeedbackRules.Kind kind, int required) {
        // A nutrient rejection shows the required amount against the mind's and the player's
        // current points.
        send(player, mind, MindActionFeedbackRules.rejected(kind, "nutrients"), nutrientDetail(player, mind, required));
    }

    public static Component nutrientDetail(ServerPlayer player, UUID mind, int required) {
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        return Component.translatable("spore_ai.action_feedback.nutrients", required,
                mind == null ? 0 : hive.getMindInfectionPoints(mind), hive.getPlayerPoints(player.getUUID()));
    }

    public static Component inserted(MindActionFeedbackRules.Outcome result, Component unit) {
        // Shows completed over requested, for example 2 of 3 for a partial spawn.
        return Component.translatable("spore_ai.action_feedback.inserted", result.actual(), result.requested(), unit);
    }

    public static Component settled(Component detail, int amount) {
        return Component.translatable("spore_ai.action_feedback.settled", detail, amount);
    }

    public static void completed(ServerPlayer player, UUID mind, MindActionFeedbackRules.Kind kind,
                                 int requested, int actual, Component detail, int charged) {
        // The charged amount appears in the text and is recorded as the entry's charge.
        send(player, mind, MindActionFeedbackRules.spawned(kind, requested, actual), settled(detail, charged), charged);
    }

    public static void completed(ServerPlayer player, UUID mind, MindActionFeedbackRules.Kind kind,
                                 int requested, int actual, Component detail, ActionNutrientPayment payment) {
        // The payment decides whether and when the spawn verdict is shown; see paid.
        paid(player, mind, MindActionFeedbackRules.spawned(kind, requested, actual), detail, payment);
    }

    /** Sends the settled verdict with the charged amount once the payment is settled for this player and mind. */
    public static void paid(ServerPlayer player, UUID mind, MindActionFeedbackRules.Outcome result,
                            Component detail, ActionNutrientPayment payment) {
        // Without a payment, the verdict goes out as an ordinary send with an unknown charge.
        if (payment == null) { send(player, mind, result, detail); return; }
        // Nothing is shown or recorded until the payment is settled for this player and mind, so
        // an unsettled charge never appears as final.
        if (!payment.settledFor(player, mind)) return;
        if (result.stage() == MindActionFeedbackRules.Stage.FAILED
                && HiveConfig.SHOW_FAILURE_REASON != null && !HiveConfig.SHOW_FAILURE_REASON.get()) return;
        player.sendSystemMessage(message(player.server, mind, result, settled(detail, payment.charged())).copy()
                .withStyle(result.stage() == MindActionFeedbackRules.Stage.FAILED
                        ? ChatFormatting.RED : ChatFormatting.GRAY));
        // paid rechecks liveness before recording the payment's own settlement.
        MindActionDiagnosticsService.paid(player, mind, result, payment);
    }

    public static void failed(ServerPlayer player, UUID mind, MindActionFeedbackRules.Kind kind,
                              String reason, Component detail) {
        // rejected throws unless the reason is non-blank and matches the reason pattern.
        send(player, mind, MindActionFeedbackRules.rejected(kind, reason), detail);
    }

    public static Component authorityDetail(ServerPlayer player, UUID mind) {
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(player.server.overworld());
        // Reasons are checked in a fixed priority and the first match picks the translation key:
        // changed active mind, archived, permanent death, recovery, hibernation until a later
        // tick, dormancy, then the generic authority fallback.
        String reason = !Objects.equals(mind, MindIdentityManager.resolveActiveMind(player)) ? "active_changed"
                : multi.isArchived(mind) ? "archived"
                : hive.isPermanentlyDead(mind) ? "permanent_death"
                : hive.isNativeRecoveryActive(mind) ? "recovering"
                : player.serverLevel().getGameTime() < hive.getHibernationUntil(mind) ? "hibernating"
                : hive.isMindGirlDormant(mind) ? "dormant" : "authority";
        return Component.translatable("spore_ai.action_feedback." + reason);
    }

    /** Reports a missing action or a pending clarification for a chat response. */
    public static void response(ServerPlayer player, UUID mind, PromptRouteDecision decision,
                                boolean playerChat, boolean actionsAllowed, boolean payloadPresent,
                                PendingActionTransaction before, PendingActionTransaction after, long now) {
        MindActionFeedbackRules.responseFeedback(decision, playerChat, actionsAllowed,
                payloadPresent, before, after, now).ifPresent(result -> {
            // A waiting verdict names the pending transaction's stage. after is non-null here,
            // because responseFeedback returns waiting only when after exists, and a rejection
            // means after was null.
            String key = result.stage() == MindActionFeedbackRules.Stage.WAITING
                    ? ("clarification." + after.stage().name().toLowerCase(Locale.ROOT))
                    : "missing_action";
            send(player, mind, result, Component.translatable("spore_ai.action_feedback." + key));
        });
    }
}
