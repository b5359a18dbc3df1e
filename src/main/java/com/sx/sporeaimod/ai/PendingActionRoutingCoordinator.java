/*
 * Carries an open action request into the routing of the player's next line. Without world
 * actions, or once it expired, the open request is dropped. Lines that are not the player's own
 * chat leave it waiting. A player line that calls it off (or declines a confirmation) drops it;
 * any other player line answers it, so the request is routed as an action again with the open
 * capability added, and the transaction stays until the model's reply settles it. A meta request
 * (metamorphosis question) is never turned into an action.
 */
package com.sx.sporeaimod.ai;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public final class PendingActionRoutingCoordinator {
    private static final List<String> CANCEL = List.of("算了", "不用了", "不要了", "取消", "别了", "cancel",
            "never mind", "nevermind", "forget it");
    private static final List<String> DECLINE = List.of("不要", "不行", "不了", "别", "no", "nope");

    private PendingActionRoutingCoordinator() {
    }

    public record Result(PromptRouteDecision decision, PendingActionTransaction nextTransaction) {
    }

    /** The decision depends on the player's line alone; the conversation text is not needed for it. */
    public static Result resolve(PromptRouteDecision baseDecision, PendingActionTransaction pending,
                                 boolean worldActionsAllowed, boolean playerChat, long now, String playerText,
                                 String conversationPrompt) {
        PromptRouteDecision base = baseDecision == null ? PromptRouteDecision.dialogue() : baseDecision;
        if (pending == null || !worldActionsAllowed || pending.isExpired(now)) return new Result(base, null);
        if (!playerChat) return new Result(base, pending);
        String text = playerText == null ? "" : playerText.trim().toLowerCase(Locale.ROOT);
        if (CANCEL.stream().anyMatch(text::contains)) return new Result(base, null);
        if (pending.stage() == PendingActionTransaction.Stage.AWAITING_CONFIRMATION
                && DECLINE.stream().anyMatch(text::startsWith)) {
            return new Result(base, null);
        }
        if (base.route() == AIRequestRoute.META) return new Result(base, pending);
        EnumSet<AIActionCapability> capabilities = EnumSet.of(pending.capability());
        capabilities.addAll(base.capabilities());
        return new Result(PromptRouteDecision.action(capabilities), pending);
    }
}
