/*
 * Per-mind cadence of war strategy asks: coalescing of events into one pending event, the tick
 * before which a request may not be admitted, and the backoff that grows after unchanged or failed
 * decisions (doubling from one decision interval up to the quiet maximum) and is cleared by a
 * decision the provider made.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public final class WarAiCadenceRules {
    private WarAiCadenceRules() {
    }

    /** At most one per mind; readyAt is the first tick it may be submitted. */
    public record PendingEvent(UUID mindId, UUID campaignId, WarStrategyRequest request, long readyAt) {
    }

    /** No new ask (bar a player order) before notBefore; delayTicks is the last wait given. */
    public record Backoff(long notBefore, long delayTicks) {
    }

    public enum SuccessorAction {
        DISPATCH,
        DEFER,
        DROP
    }

    /**
     * Adds a request to the mind's pending event. A new event waits coalesceTicks from the
     * request's tick; an existing one keeps its ready tick, so later events ride along with the
     * first and a deferred event stays deferred. The request of the higher-ranked trigger is kept,
     * the newer one on a tie.
     */
    public static PendingEvent offer(PendingEvent existing, WarStrategyRequest request, long coalesceTicks) {
        if (request == null) return existing;
        if (existing == null) {
            return new PendingEvent(request.mindId(), request.campaignId(), request,
                    saturatedAdd(request.tick(), Math.max(0L, coalesceTicks)));
        }
        WarStrategyRequest kept = preferred(existing.request(), request);
        return new PendingEvent(kept.mindId(), kept.campaignId(), kept, existing.readyAt());
    }

    public static PendingEvent deferUntil(WarStrategyRequest request, long notBefore) {
        return new PendingEvent(request.mindId(), request.campaignId(), request, notBefore);
    }

    /** The preferred request of the two, ready at the later of both ready ticks. */
    public static PendingEvent mergePending(PendingEvent existing, PendingEvent deferred) {
        if (existing == null) return deferred;
        if (deferred == null) return existing;
        WarStrategyRequest kept = preferred(existing.request(), deferred.request());
        return new PendingEvent(kept.mindId(), kept.campaignId(), kept,
                Math.max(existing.readyAt(), deferred.readyAt()));
    }

    public static boolean ready(PendingEvent pending, long now) {
        return pending != null && now >= pending.readyAt();
    }

    /** Runs the fact assembly only once the admission tick is reached; empty otherwise or on null. */
    public static Optional<WarStrategyFactRules.Assembled> afterAdmission(
            long now, long notBefore, Supplier<WarStrategyFactRules.Assembled> assembly) {
        if (now < notBefore || assembly == null) return Optional.empty();
        return Optional.ofNullable(assembly.get());
    }

    /** The same request, stamped now with the current candidate targets; its key is unchanged. */
    public static WarStrategyRequest refreshFacts(WarStrategyRequest request, long now, List<UUID> targetIds) {
        return new WarStrategyRequest(request.campaignId(), request.mindId(), request.trigger(), now, targetIds);
    }

    /**
     * The latest of the decision due tick, the billing due tick and (except for a player order)
     * the backoff's notBefore.
     */
    public static long admissionNotBefore(long now, Backoff backoff, long decisionDue, long billingDue,
                                          WarStrategyTrigger trigger) {
        long notBefore = Math.max(decisionDue, billingDue);
        if (trigger != WarStrategyTrigger.PLAYER_ORDER && backoff != null) {
            notBefore = Math.max(notBefore, backoff.notBefore());
        }
        return notBefore;
    }

    public static Backoff afterSuccess(Backoff backoff) {
        return null;
    }

    /** A reused, unchanged decision: the mind stays quiet for longer each time. */
    public static Backoff afterUnchanged(Backoff backoff, long now, long intervalTicks, long quietMaxTicks) {
        return grow(backoff, now, intervalTicks, quietMaxTicks);
    }

    /** A failed or replaced provider answer: retries space out the same way. */
    public static Backoff afterFailure(Backoff backoff, long now, long intervalTicks, long quietMaxTicks) {
        return grow(backoff, now, intervalTicks, quietMaxTicks);
    }

    public static boolean eligible(Backoff backoff, long now, WarStrategyTrigger trigger) {
        return trigger == WarStrategyTrigger.PLAYER_ORDER || backoff == null || now >= backoff.notBefore();
    }

    /**
     * What happens to a successor taken from the queue: dropped while the provider is off or when
     * an autonomous ask is no longer due (the tick asks again when it is), deferred while backoff
     * or billing hold it, else dispatched. A player order is only held by billing.
     */
    public static SuccessorAction successorAction(boolean providerEnabled, boolean cadenceEligible, boolean due,
                                                  boolean billingAllowed, WarStrategyTrigger trigger) {
        if (!providerEnabled) return SuccessorAction.DROP;
        if (trigger == WarStrategyTrigger.PLAYER_ORDER) {
            return billingAllowed ? SuccessorAction.DISPATCH : SuccessorAction.DEFER;
        }
        if (!due) return trigger == WarStrategyTrigger.AUTONOMOUS_EXPIRY ? SuccessorAction.DROP : SuccessorAction.DEFER;
        return cadenceEligible && billingAllowed ? SuccessorAction.DISPATCH : SuccessorAction.DEFER;
    }

    private static Backoff grow(Backoff backoff, long now, long intervalTicks, long quietMaxTicks) {
        long interval = Math.max(1L, intervalTicks);
        long cap = Math.max(interval, quietMaxTicks);
        long delay = interval;
        if (backoff != null) {
            // Doubling is capped before it is computed, so a huge delay cannot overflow.
            long doubled = backoff.delayTicks() > cap / 2 ? cap : backoff.delayTicks() * 2;
            delay = Math.max(interval, Math.min(cap, doubled));
        }
        return new Backoff(saturatedAdd(now, delay), delay);
    }

    private static WarStrategyRequest preferred(WarStrategyRequest older, WarStrategyRequest newer) {
        return older.trigger().rank() > newer.trigger().rank() ? older : newer;
    }

    private static long saturatedAdd(long a, long b) {
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }
}
