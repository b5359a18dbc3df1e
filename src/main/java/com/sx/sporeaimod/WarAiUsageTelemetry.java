/*
 * Logs what the war strategy asks cost and why asks were held back, with running totals per mind
 * since the last clearAll. Every outcome of an admitted call is recorded once, as a completion or
 * as a refusal.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIUsageLogger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps running per-mind counts of war strategy asks that were suppressed, admitted, completed or
 * refused, plus their input and output token sums, and logs each event. recordAdmission counts an
 * ask and returns an Admission handle holding the mind, campaign, trigger and an input-token
 * estimate. updateAdmissionEstimate may revise that estimate. recordCompletion or recordRefusal
 * then takes the handle and a usage snapshot, bumps its counter and adds the tokens. Each Totals
 * is changed only while locked on itself.
 */
public final class WarAiUsageTelemetry {
    private static final Map<UUID, Totals> TOTALS = new ConcurrentHashMap<>();

    private WarAiUsageTelemetry() {
    }

    /**
     * Shared by suppressions, which never reach the provider, and by refusals of admitted calls.
     */
    public enum RefusalReason {
        BUDGET_EXHAUSTED,
        CAMPAIGN_CHANGED,
        FACTS_UNAVAILABLE,
        PERSONALITY_CHANGED,
        DECISION_FACTS_CHANGED,
        PROVIDER_FAILURE,
        RESPONSE_REJECTED,
        UNCHANGED
    }

    /** One admitted call; the input estimate may be updated from the calling thread. */
    public static final class Admission {
        private final UUID mindId;
        private final UUID campaignId;
        private final WarStrategyTrigger trigger;
        /**
         * Atomic so a revision made by updateAdmissionEstimate on one thread is read by completion
         * or refusal on another.
         */
        private final AtomicInteger estimatedInputTokens;

        private Admission(UUID mindId, UUID campaignId, WarStrategyTrigger trigger, int estimatedInputTokens) {
            this.mindId = mindId;
            this.campaignId = campaignId;
            this.trigger = trigger;
            // Negative estimates are stored as 0, so -5 becomes 0.
            this.estimatedInputTokens = new AtomicInteger(Math.max(0, estimatedInputTokens));
        }

        public int estimatedInputTokens() {
            return estimatedInputTokens.get();
        }
    }

    private static final class Totals {
        /**
         * These counters and sums change only inside synchronized (totals), which keeps one
         * event's counter and token sums moving together.
         */
        int admitted;
        int completed;
        int refused;
        int suppressed;
        long inputTokens;
        long outputTokens;
    }

    /**
     * Admissions issued before the clear still record later, into a fresh Totals made on demand,
     * so completed can then exceed admitted.
     */
    public static void clearAll() {
        TOTALS.clear();
    }

    /** An ask that never reached the provider. */
    public static void recordSuppression(UUID mindId, UUID campaignId, WarStrategyTrigger trigger,
                                         RefusalReason reason) {
        Totals totals = totals(mindId);
        synchronized (totals) {
            totals.suppressed++;
        }
        Sporeai.LOGGER.debug("[WarAI] suppressed mind={} campaign={} trigger={} reason={}",
                mindId, campaignId, trigger, reason);
    }

    public static Admission recordAdmission(UUID mindId, UUID campaignId, WarStrategyTrigger trigger,
                                            int estimatedInputTokens) {
        Totals totals = totals(mindId);
        synchronized (totals) {
            // Only the count moves here; tokens are added when the call completes or is refused.
            totals.admitted++;
        }
        return new Admission(mindId, campaignId, trigger, estimatedInputTokens);
    }

    public static void updateAdmissionEstimate(Admission admission, int estimatedInputTokens) {
        // A null handle is ignored; a negative estimate is stored as 0.
        if (admission != null) admission.estimatedInputTokens.set(Math.max(0, estimatedInputTokens));
    }

    public static void recordCompletion(Admission admission, AIUsageLogger.UsageSnapshot usage) {
        if (admission == null) return;
        Totals totals = totals(admission.mindId);
        synchronized (totals) {
            totals.completed++;
            // Added under the same lock as the counter.
            addTokens(totals, admission, usage);
        }
        Sporeai.LOGGER.info("[WarAI] plan from provider mind={} campaign={} trigger={} input={} output={} "
                        + "(mind totals: {} asked, {} planned, {} refused, {} in, {} out)",
                admission.mindId, admission.campaignId, admission.trigger,
                inputTokens(admission, usage), Math.max(0L, usage.completionTokens()),
                totals.admitted, totals.completed, totals.refused, totals.inputTokens, totals.outputTokens);
    }

    /** fallback tells whether a rule-made plan was adopted in place of the provider's. */
    public static void recordRefusal(Admission admission, AIUsageLogger.UsageSnapshot usage, RefusalReason reason,
                                     boolean fallback) {
        if (admission == null) return;
        Totals totals = totals(admission.mindId);
        synchronized (totals) {
            totals.refused++;
            // Refused calls still add their tokens, so the sums cover answers that were not used.
            addTokens(totals, admission, usage);
        }
        Sporeai.LOGGER.info("[WarAI] answer not used mind={} campaign={} trigger={} reason={} fallback={} "
                        + "input={} output={}",
                admission.mindId, admission.campaignId, admission.trigger, reason, fallback,
                inputTokens(admission, usage), Math.max(0L, usage.completionTokens()));
    }

    private static Totals totals(UUID mindId) {
        // A null mind id maps to one fixed key, so every mindless ask shares one Totals.
        // computeIfAbsent gives every caller the same instance to lock on.
        return TOTALS.computeIfAbsent(mindId == null ? new UUID(0L, 0L) : mindId, ignored -> new Totals());
    }

    private static void addTokens(Totals totals, Admission admission, AIUsageLogger.UsageSnapshot usage) {
        totals.inputTokens += inputTokens(admission, usage);
        // Negative completion counts add nothing.
        totals.outputTokens += Math.max(0L, usage.completionTokens());
    }

    private static long inputTokens(Admission admission, AIUsageLogger.UsageSnapshot usage) {
        // The snapshot reconciles its own input count against the latest estimate on the handle.
        return usage.reconciledInputTokens(admission.estimatedInputTokens());
    }
}
