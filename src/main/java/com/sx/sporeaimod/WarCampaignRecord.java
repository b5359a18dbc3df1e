/*
 * A war between one unordered pair of minds, stored with the smaller UUID first. Each side's war
 * exhaustion runs from 0 to MAX_EXHAUSTION; the escalation phase follows from the time since
 * startedAt (see phase).
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

public record WarCampaignRecord(UUID firstMindId, UUID secondMindId, long startedAt,
        double firstExhaustion, double secondExhaustion) {
    public static final double MAX_EXHAUSTION = 100.0;

    public WarCampaignRecord {
        firstExhaustion = clampExhaustion(firstExhaustion);
        secondExhaustion = clampExhaustion(secondExhaustion);
    }

    public WarCampaignRecord(UUID firstMindId, UUID secondMindId, long startedAt) {
        this(firstMindId, secondMindId, startedAt, 0.0, 0.0);
    }

    /** The side's exhaustion; 0 for a mind that is not one of the two sides. */
    public double exhaustion(UUID mindId) {
        if (mindId == null) return 0.0;
        if (mindId.equals(firstMindId)) return firstExhaustion;
        return mindId.equals(secondMindId) ? secondExhaustion : 0.0;
    }

    /**
     * The phase reached at now: each phase lasts its minimum seconds from WarTuning (60, 120, 180
     * and 240 by default, one after the other) and CALAMITY also needs the calamity minimum total
     * (600 s by default) since the start. Without escalation (or tuning) the war stays in
     * MOBILIZATION. Promotion pressure is not counted: nothing records it yet.
     */
    public WarPhase phase(WarTuning tuning, long now) {
        if (tuning == null || !tuning.campaignEscalationEnabled()) return WarPhase.MOBILIZATION;
        long elapsedSeconds = Math.max(0L, now - startedAt) / 20L;
        long reached = 0L;
        WarPhase[] phases = WarPhase.values();
        List<Integer> minimums = tuning.phaseMinimumSeconds();
        for (int i = 0; i < phases.length - 1; i++) {
            reached += i < minimums.size() ? Math.max(0, minimums.get(i)) : 0;
            boolean calamityNext = phases[i + 1] == WarPhase.CALAMITY;
            long needed = calamityNext ? Math.max(reached, tuning.calamityMinimumTotalSeconds()) : reached;
            if (elapsedSeconds < needed) return phases[i];
        }
        return WarPhase.CALAMITY;
    }

    private static double clampExhaustion(double value) {
        return Double.isNaN(value) ? 0.0 : Math.max(0.0, Math.min(MAX_EXHAUSTION, value));
    }
}
