/*
 * The running server's memory of war strategy asks (last ask and last billed fingerprint per mind
 * and campaign) and the rules built on it: when a new decision is due, when a retained plan may be
 * reused without a call, and which plan an answer finally gives.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WarStrategyRuntimeRules {
    private static final Map<WarStrategyRequestKey, Long> LAST_ASK = new HashMap<>();
    private static final Map<WarStrategyRequestKey, WarStrategyDecisionFingerprint> LAST_BILLED = new HashMap<>();

    private WarStrategyRuntimeRules() {
    }

    public enum Source {
        PROVIDER,
        FALLBACK,
        RETAINED
    }

    /** proposed is the provider's parsed plan, null when it gave none or it was not parsed. */
    public record Attempt(WarStrategyRequest request, WarStrategyFactRules.Snapshot snapshot,
                          WarStrategyPlan proposed, MindPersonalityProfile personality, long intervalTicks) {
    }

    /** plan is null when nothing can be adopted or retained. */
    public record Decision(WarStrategyPlan plan, Source source) {
    }

    public static synchronized void clearAll() {
        LAST_ASK.clear();
        LAST_BILLED.clear();
    }

    public static synchronized void clearCampaign(UUID campaignId) {
        if (campaignId == null) return;
        LAST_ASK.keySet().removeIf(key -> campaignId.equals(key.campaignId()));
        LAST_BILLED.keySet().removeIf(key -> campaignId.equals(key.campaignId()));
    }

    public static synchronized void clearMind(UUID mindId) {
        if (mindId == null) return;
        LAST_ASK.keySet().removeIf(key -> mindId.equals(key.mindId()));
        LAST_BILLED.keySet().removeIf(key -> mindId.equals(key.mindId()));
    }

    /**
     * A player order and a game event are always due. The timer is due once a full interval has
     * passed since both the last adopted plan and the last ask (or with neither on record).
     */
    public static boolean isDue(WarStrategyPlan lastAccepted, UUID campaignId, UUID mindId, long now,
                                long intervalTicks, WarStrategyTrigger trigger) {
        return now >= nextEligibleTick(lastAccepted, campaignId, mindId, now, intervalTicks, trigger);
    }

    /** The first tick isDue holds; now when it holds already. */
    public static synchronized long nextEligibleTick(WarStrategyPlan lastAccepted, UUID campaignId, UUID mindId,
                                                     long now, long intervalTicks, WarStrategyTrigger trigger) {
        if (trigger != WarStrategyTrigger.AUTONOMOUS_EXPIRY) return now;
        long last = Long.MIN_VALUE;
        if (lastAccepted != null) last = lastAccepted.decidedTick();
        Long asked = LAST_ASK.get(new WarStrategyRequestKey(campaignId, mindId));
        if (asked != null) last = Math.max(last, asked);
        if (last == Long.MIN_VALUE) return now;
        long interval = Math.max(1L, intervalTicks);
        long due = last > Long.MAX_VALUE - interval ? Long.MAX_VALUE : last + interval;
        return Math.max(now, due);
    }

    /** The request is asked when a decision is due for it. */
    public static boolean shouldAskFor(List<WarStrategyRequest> queue, WarStrategyRequest request, long now,
                                       long intervalTicks, WarStrategyPlan lastAccepted) {
        return request != null && isDue(lastAccepted, request.campaignId(), request.mindId(), now, intervalTicks,
                request.trigger());
    }

    public static synchronized void noteAsk(UUID campaignId, UUID mindId, WarStrategyTrigger trigger, long tick) {
        if (campaignId == null || mindId == null) return;
        LAST_ASK.merge(new WarStrategyRequestKey(campaignId, mindId), tick, Math::max);
    }

    public static synchronized void noteBilledFingerprint(WarStrategyDecisionFingerprint fingerprint) {
        if (fingerprint == null || fingerprint.campaignId() == null || fingerprint.mindId() == null) return;
        LAST_BILLED.put(new WarStrategyRequestKey(fingerprint.campaignId(), fingerprint.mindId()), fingerprint);
    }

    /**
     * No call is needed when the facts are the ones last billed for this mind and campaign and the
     * retained plan is still legal with its targets still candidates.
     */
    public static synchronized boolean shouldReuse(WarStrategyDecisionFingerprint fingerprint,
                                                   WarStrategyPlan retained, WarStrategySnapshotContext legality) {
        if (fingerprint == null || retained == null || legality == null) return false;
        WarStrategyRequestKey key = new WarStrategyRequestKey(legality.campaignId(), legality.mindId());
        return fingerprint.equals(LAST_BILLED.get(key)) && legal(retained, legality.legalActions(),
                legality.candidateTargetIds());
    }

    /**
     * The provider's plan when it is legal; else the retained plan while it is legal and younger
     * than one interval; else a plan made by rule from the snapshot and personality; else the
     * retained plan as it is (possibly null).
     */
    public static Decision decide(Attempt attempt, List<UUID> candidateTargetIds, WarStrategyPlan lastAccepted) {
        WarStrategyFactRules.Snapshot snapshot = attempt.snapshot();
        List<UUID> candidates = candidateTargetIds == null ? List.of() : candidateTargetIds;
        if (attempt.proposed() != null && legal(attempt.proposed(), snapshot.legalActions(), candidates)) {
            return new Decision(attempt.proposed(), Source.PROVIDER);
        }
        long now = attempt.request().tick();
        if (lastAccepted != null && legal(lastAccepted, snapshot.legalActions(), candidates)
                && now - lastAccepted.decidedTick() < Math.max(1L, attempt.intervalTicks())) {
            return new Decision(lastAccepted, Source.RETAINED);
        }
        WarStrategyAction fallback = fallbackAction(snapshot, candidates, attempt.personality());
        if (fallback != null) {
            List<UUID> targets = fallback.needsTarget() ? List.of(candidates.getFirst()) : List.of();
            return new Decision(new WarStrategyPlan(snapshot.campaignId(), snapshot.mindId(), fallback, targets,
                    now, attempt.request().trigger()), Source.FALLBACK);
        }
        return new Decision(lastAccepted, Source.RETAINED);
    }

    private static boolean legal(WarStrategyPlan plan, List<WarStrategyAction> legalActions, List<UUID> candidates) {
        if (plan.action() == null || !legalActions.contains(plan.action())) return false;
        if (!candidates.containsAll(plan.targetIds())) return false;
        return !plan.action().needsTarget() || !plan.targetIds().isEmpty();
    }

    /**
     * By rule: a legal action a player order mandates; else accept a standing surrender; else the
     * last stand when legal; else a dominant personality (70+) attacks, a gentle one (75+) seeks a
     * truce; else defend, else hold.
     */
    private static WarStrategyAction fallbackAction(WarStrategyFactRules.Snapshot snapshot, List<UUID> candidates,
                                                    MindPersonalityProfile personality) {
        List<WarStrategyAction> legal = snapshot.legalActions();
        WarStrategyAction current = snapshot.currentAction();
        if (current != null && legal.contains(current) && (!current.needsTarget() || !candidates.isEmpty())) {
            return current;
        }
        if (legal.contains(WarStrategyAction.ACCEPT_SURRENDER)) return WarStrategyAction.ACCEPT_SURRENDER;
        if (legal.contains(WarStrategyAction.LAST_STAND)) return WarStrategyAction.LAST_STAND;
        if (personality != null && personality.dominant() >= 70
                && legal.contains(WarStrategyAction.ATTACK) && !candidates.isEmpty()) {
            return WarStrategyAction.ATTACK;
        }
        if (personality != null && personality.gentle() >= 75 && legal.contains(WarStrategyAction.SEEK_TRUCE)) {
            return WarStrategyAction.SEEK_TRUCE;
        }
        if (legal.contains(WarStrategyAction.DEFEND)) return WarStrategyAction.DEFEND;
        return legal.contains(WarStrategyAction.HOLD) ? WarStrategyAction.HOLD : null;
    }
}
