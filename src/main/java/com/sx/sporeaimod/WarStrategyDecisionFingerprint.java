/*
 * What a war decision depends on, without the clock: the snapshot's facts (legal actions, candidate
 * targets, supply, fronts, fresh observations, military tier, exhaustion in steps of 10, current
 * and forbidden action), the standing player order, the personality revision and the diplomatic
 * context. Two fingerprints are equal exactly when an ask would see the same facts.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

/**
 * Only the campaign and mind are exposed. The fact string is used just for equality and hashing,
 * so any value left out of it cannot trigger a new ask.
 */
public final class WarStrategyDecisionFingerprint {
    private final UUID campaignId;
    private final UUID mindId;
    private final long personalityRevision;
    private final String facts;

    private WarStrategyDecisionFingerprint(UUID campaignId, UUID mindId, long personalityRevision, String facts) {
        this.campaignId = campaignId;
        this.mindId = mindId;
        this.personalityRevision = personalityRevision;
        this.facts = facts;
    }

    /**
     * The parts are joined in a fixed order with "|". A change to any part, or to the order,
     * yields a different string and so an unequal fingerprint.
     */
    public static WarStrategyDecisionFingerprint create(WarStrategyFactRules.Assembled assembled,
                                                        WarPlayerOrderRules.Order order, long personalityRevision,
                                                        WarDiplomaticContext diplomacy) {
        WarStrategyFactRules.Snapshot snapshot = assembled.snapshot();
        StringJoiner facts = new StringJoiner("|");
        facts.add("legal=" + snapshot.legalActions());
        // The candidate targets come from the assembled result, not the snapshot, so a change in
        // the nearest-first order alone also counts.
        facts.add("targets=" + assembled.candidateTargetIds());
        facts.add("supplied=" + snapshot.suppliedNodeIds());
        StringJoiner fronts = new StringJoiner(",");
        for (WarTheaterData.Front front : snapshot.fronts()) {
            // Only the node pair of each front is kept. A front whose distance changes while its
            // nodes stay the same leaves the fingerprint unchanged.
            fronts.add(front.firstNodeId() + "-" + front.secondNodeId());
        }
        facts.add("fronts=" + fronts);
        StringJoiner seen = new StringJoiner(",");
        for (WarTheaterData.Observation observation : snapshot.observations()) {
            // Each observation is keyed by kind, packed position and tick. A new sighting changes
            // the fingerprint, and so does one dropping out of the freshness window in assemble.
            seen.add(observation.kind() + "@" + observation.pos().asLong() + "@" + observation.tick());
        }
        facts.add("seen=" + seen);
        facts.add("tier=" + snapshot.militaryTier());
        // Rounding down to steps of 10 means 30 and 39.9 both give 3. Only crossing a multiple of
        // 10, such as 40, changes the fingerprint.
        facts.add("exhaustion=" + (int) Math.floor(snapshot.exhaustion() / 10.0)
                + "/" + (int) Math.floor(snapshot.opponentExhaustion() / 10.0));
        facts.add("current=" + snapshot.currentAction());
        facts.add("forbidden=" + snapshot.forbiddenAction());
        facts.add("raid=" + snapshot.coreRaidOfferable());
        // The issue tick is part of the key, so a directive issued again later counts as new even
        // when the action is the same. The expiry tick is not included.
        facts.add("order=" + (order == null ? "none" : order.action() + "@" + order.issuedTick()));
        WarDiplomaticContext context = diplomacy == null ? WarDiplomaticContext.none() : diplomacy;
        // truceUntil is an absolute tick, so it stays the same as time passes. The event names are
        // appended in their list form.
        facts.add("relation=" + context.state() + "@" + context.truceUntil() + context.recentEvents());
        return new WarStrategyDecisionFingerprint(snapshot.campaignId(), snapshot.mindId(), personalityRevision,
                facts.toString());
    }

    public UUID campaignId() {
        return campaignId;
    }

    public UUID mindId() {
        return mindId;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof WarStrategyDecisionFingerprint that
                && personalityRevision == that.personalityRevision
                && Objects.equals(campaignId, that.campaignId)
                && Objects.equals(mindId, that.mindId)
                && facts.equals(that.facts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(campaignId, mindId, personalityRevision, facts);
    }

    @Override
    public String toString() {
        // The fact string is left out of the text.
        return "WarStrategyDecisionFingerprint[" + campaignId + "/" + mindId + " r" + personalityRevision + "]";
    }
}
