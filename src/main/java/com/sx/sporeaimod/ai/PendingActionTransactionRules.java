/*
 * Decides, after a model reply to an action request, whether the requested action stays open for
 * the player's next line. A reply that carried an action payload closes it. A reply without one
 * keeps the request open only when it asks the player something: asking to confirm gives
 * AWAITING_CONFIRMATION, any other question AWAITING_PARAMETERS. The open action is the first of
 * the request's capabilities that a later line can complete; ceasefire and mechanical requests
 * are settled elsewhere and never stay open here.
 */
package com.sx.sporeaimod.ai;

import java.util.List;
import java.util.Locale;

public final class PendingActionTransactionRules {
    private static final List<String> QUESTION_MARKS = List.of("？", "?", "吗", "什么", "哪", "几", "多少",
            "which", "what", "how many");
    private static final List<String> CONFIRMATION = List.of("确定", "确认", "要不要", "是否", "真的要",
            "confirm", "are you sure", "sure?");

    private PendingActionTransactionRules() {
    }

    /** The transaction to keep after this reply, or null when nothing stays open. */
    public static PendingActionTransaction afterModelResponse(PromptRouteDecision decision, boolean actionPayloadPresent,
                                                              String response, long now) {
        if (decision == null || decision.route() != AIRequestRoute.ACTION || actionPayloadPresent) return null;
        AIActionCapability capability = decision.capabilities().stream()
                .filter(c -> c != AIActionCapability.CEASEFIRE && c != AIActionCapability.MECHANICAL)
                .findFirst().orElse(null);
        String text = response == null ? "" : response.toLowerCase(Locale.ROOT);
        if (capability == null || QUESTION_MARKS.stream().noneMatch(text::contains)) return null;
        PendingActionTransaction.Stage stage = CONFIRMATION.stream().anyMatch(text::contains)
                ? PendingActionTransaction.Stage.AWAITING_CONFIRMATION
                : PendingActionTransaction.Stage.AWAITING_PARAMETERS;
        return PendingActionTransaction.open(capability, stage, now, response);
    }
}
