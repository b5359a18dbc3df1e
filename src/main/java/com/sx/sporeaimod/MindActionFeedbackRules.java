/*
 * Builds and validates the typed verdicts that feedback and diagnostics record for one action:
 * kind, stage, requested and completed counts, and a reason code. Each factory maps raw facts,
 * such as spawn counts, placement receipts or conversation state, to a stage. The Outcome
 * constructor enforces the shared invariants, so a malformed verdict fails at creation. Nothing
 * here holds state or touches server objects.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.PendingActionTransaction;
import com.sx.sporeaimod.ai.PromptRouteDecision;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Pure decisions for one action verdict. */
public final class MindActionFeedbackRules {
    public enum Kind {
        ITEM, SUMMON, DISPATCH, BUFF, ENCHANT, ENCHANTER, SACRIFICE, HUNT,
        ASSASSINATE, RECALL, SCOUT, CALAMITY, CEASEFIRE, MECHANICAL, ACTION
    }
    public enum Stage { WAITING, ACCEPTED, RUNNING, SUCCEEDED, PARTIAL, FAILED, CANCELLED }
    public record Outcome(Kind kind, Stage stage, int requested, int actual, String reason) {
        public Outcome {
            Objects.requireNonNull(kind); Objects.requireNonNull(stage);
            // Invariant: 0 <= actual <= requested, and the reason is a code of at most 48
            // lowercase letters and underscores, possibly empty.
            if (requested < 0 || actual < 0 || actual > requested || reason == null || !reason.matches("[a-z_]{0,48}"))
                throw new IllegalArgumentException("invalid action outcome");
        }
    }

    private MindActionFeedbackRules() {}

    public static Outcome spawned(Kind kind, int requested, int actual) {
        // DISPATCH is refused here; its verdicts come from acceptedDispatch, dispatchProgress and
        // endedDispatch. Example: requested 3 with actual 0 is FAILED with spawn_failed, actual 2
        // is PARTIAL, and actual 3 is SUCCEEDED.
        if (kind == Kind.DISPATCH || requested < 1 || actual < 0 || actual > requested)
            throw new IllegalArgumentException("invalid spawn facts");
        return new Outcome(kind, actual == 0 ? Stage.FAILED
                : actual == requested ? Stage.SUCCEEDED : Stage.PARTIAL,
                requested, actual, actual == 0 ? "spawn_failed" : "");
    }
    public static Outcome rejected(Kind kind, String reason) {
        // The Outcome constructor also requires the reason to match its pattern, so free text
        // throws.
        if (reason == null || reason.isBlank()) throw new IllegalArgumentException("missing rejection reason");
        return new Outcome(kind, Stage.FAILED, 0, 0, reason);
    }
    public static Outcome acceptedDispatch(int requested) {
        if (requested < 1) throw new IllegalArgumentException("missing dispatch count");
        return new Outcome(Kind.DISPATCH, Stage.ACCEPTED, requested, 0, "");
    }

    /** The action is recognized but its parameters are still missing. */
    public static Outcome waiting(Kind kind) {
        return new Outcome(kind, Stage.WAITING, 0, 0, "missing_parameters");
    }

    public static Optional<Kind> forCapability(AIActionCapability capability) {
        if (capability == null) return Optional.empty();
        // A capability with no verdict kind maps to empty, which callers turn into generic ACTION
        // or into no verdict.
        return Optional.ofNullable(switch (capability) {
            case ITEM -> Kind.ITEM;
            case SUMMON -> Kind.SUMMON;
            case BUFF -> Kind.BUFF;
            case ENCHANT -> Kind.ENCHANT;
            case CALAMITY -> Kind.CALAMITY;
            case ASSASSINATE -> Kind.ASSASSINATE;
            case CATCH_ANIMAL -> Kind.HUNT;
            case RECALL -> Kind.RECALL;
            case CEASEFIRE -> Kind.CEASEFIRE;
            case MECHANICAL -> Kind.MECHANICAL;
            default -> null;
        });
    }

    /** Accepted with one requested unit and nothing completed yet. */
    public static Outcome accepted(Kind kind) {
        return new Outcome(kind, Stage.ACCEPTED, 1, 0, "");
    }

    /** A calamity that is still cultivating stays running rather than succeeded. */
    public static Outcome calamity(boolean success, boolean cultivating) {
        // Example: success while not cultivating gives SUCCEEDED with actual 1. Success while
        // cultivating gives RUNNING, actual 0, reason cultivating. Failure gives FAILED with
        // spawn_failed.
        return new Outcome(Kind.CALAMITY, !success ? Stage.FAILED
                : cultivating ? Stage.RUNNING : Stage.SUCCEEDED, 1,
                success && !cultivating ? 1 : 0,
                !success ? "spawn_failed" : cultivating ? "cultivating" : "");
    }

    /** Rejects a player's action request when authority or the body is unavailable. */
    public static Optional<Outcome> blocked(PromptRouteDecision decision, boolean playerChat,
                                            boolean authority, boolean bodyReady) {
        // Only player chat routed as an action can be blocked. Ceasefire and mechanical requests
        // never are, and nothing is blocked when authority and body are both ready.
        if (!playerChat || decision == null || decision.route() != AIRequestRoute.ACTION
                || decision.capabilities().contains(AIActionCapability.CEASEFIRE)
                || decision.capabilities().contains(AIActionCapability.MECHANICAL)
                || (authority && bodyReady)) return Optional.empty();
        // A single capability names the kind; several capabilities, or an unmapped one, fall back
        // to ACTION. Missing authority is reported before an unready body.
        Kind kind = decision.capabilities().size() == 1
                ? forCapability(decision.capabilities().iterator().next()).orElse(Kind.ACTION)
                : Kind.ACTION;
        return Optional.of(rejected(kind, !authority ? "authority" : "body_unavailable"));
    }

    /** Maps one placement receipt to its progress or terminal verdict. */
    public static Outcome dispatchProgress(int requested, int actual) {
        if (requested < 1 || actual < 0 || actual > requested)
            throw new IllegalArgumentException("invalid placement receipt");
        // Example: requested 4 with actual 0 stays ACCEPTED, actual 1 to 3 is RUNNING, and actual
        // 4 is SUCCEEDED; a receipt never yields FAILED.
        return new Outcome(Kind.DISPATCH, actual == 0 ? Stage.ACCEPTED
                : actual == requested ? Stage.SUCCEEDED : Stage.RUNNING,
                requested, actual, "");
    }

    /** Converts the actual conversation transition into one immediate verdict. */
    public static Optional<Outcome> responseFeedback(PromptRouteDecision decision,
            boolean playerChat, boolean actionsAllowed, boolean payloadPresent,
            PendingActionTransaction before, PendingActionTransaction after, long now) {
        // Only a player chat reply that may act, carried no payload and was routed to exactly one
        // capability is judged.
        if (!playerChat || !actionsAllowed || payloadPresent || decision == null
                || decision.route() != AIRequestRoute.ACTION || decision.capabilities().size() != 1) return Optional.empty();
        AIActionCapability capability = decision.capabilities().iterator().next();
        if (capability == AIActionCapability.CEASEFIRE || capability == AIActionCapability.MECHANICAL) return Optional.empty();
        Kind kind = forCapability(capability).orElse(null);
        if (kind == null) return Optional.empty();
        if (after == null) return Optional.of(rejected(kind, "missing_action"));
        if (after.capability() != capability || after.isExpired(now)) return Optional.empty();
        // Waiting is reported only on a transition: a new, revived, re-typed or re-staged pending
        // transaction. An unchanged one stays silent, so repeated replies do not repeat the
        // notice.
        boolean changed = before == null || before.isExpired(now)
                || before.capability() != after.capability() || before.stage() != after.stage();
        return changed ? Optional.of(waiting(kind)) : Optional.empty();
    }

    /** Player cancellations and retreat orders end as cancelled; other endings are partial or failed by progress. */
    public static Outcome endedDispatch(String reason, int actual) {
        Objects.requireNonNull(reason);
        Stage stage = reason.equals("PLAYER_CANCELLED") || reason.equals("RETREAT_ORDER")
                ? Stage.CANCELLED : actual > 0 ? Stage.PARTIAL : Stage.FAILED;
        // Both counts are the completed amount, since no requested count is passed in. The reason
        // is lowercased to meet the Outcome pattern, so it may contain only letters and
        // underscores.
        return new Outcome(Kind.DISPATCH, stage, actual, actual, reason.toLowerCase(Locale.ROOT));
    }
}
