/*
 * Turns what the world knows about one mind's war into the snapshot its strategy is decided on: the
 * legal actions, the candidate targets (enemy nodes facing the mind's supplied nodes, nearest
 * first) and the facts shown to the model.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class WarStrategyFactRules {
    /** At most this many candidate targets are offered, to keep the prompt short. */
    public static final int MAX_CANDIDATE_TARGETS = 8;

    private WarStrategyFactRules() {
    }

    /** Order-independent: (a, b) and (b, a) give the same campaign id. */
    public static UUID campaignIdFor(UUID a, UUID b) {
        boolean ordered = a.compareTo(b) <= 0;
        UUID first = ordered ? a : b;
        UUID second = ordered ? b : a;
        return UUID.nameUUIDFromBytes(("spore_ai:war_campaign:" + first + ":" + second)
                .getBytes(StandardCharsets.UTF_8));
    }

    public record Facts(WarCampaignRecord campaign, UUID mindId, double exhaustion, List<UUID> suppliedNodeIds,
                        List<WarTheaterData.Front> fronts, List<WarTheaterData.Observation> observations,
                        int mindNutrients, WarTuning tuning, MindPersonalityProfile personality,
                        WarStrategyAction cachedPlanAction, WarStrategyAction forbiddenAction,
                        boolean recoveryDefended, boolean calamityAvailable, boolean truceLegal,
                        boolean surrenderLegal, boolean lastStandLegal, long now, long observationFreshnessTicks) {
    }

    /**
     * The decision basis of one mind in one campaign. militaryTier counts the nutrient tiers of
     * the war tuning the mind's nutrients reach (0 to 5); currentAction is the action of the
     * stored plan or the one a player order mandates.
     */
    public record Snapshot(UUID campaignId, UUID mindId, UUID opponentId, List<WarStrategyAction> legalActions,
                           List<UUID> suppliedNodeIds, List<WarTheaterData.Front> fronts,
                           List<WarTheaterData.Observation> observations, int nutrients, int militaryTier,
                           double exhaustion, double opponentExhaustion, WarStrategyAction currentAction,
                           WarStrategyAction forbiddenAction, boolean recoveryDefended, boolean coreRaidOfferable) {
        public Snapshot {
            legalActions = List.copyOf(legalActions);
            suppliedNodeIds = List.copyOf(suppliedNodeIds);
            fronts = List.copyOf(fronts);
            observations = List.copyOf(observations);
        }
    }

    public record Assembled(List<UUID> candidateTargetIds, Snapshot snapshot) {
        public Assembled {
            candidateTargetIds = List.copyOf(candidateTargetIds);
        }
    }

    /** Empty when there are no facts or the mind is not a side of the campaign. */
    public static Optional<Assembled> assemble(Facts facts, boolean coreRaidOfferable) {
        if (facts == null || facts.campaign() == null || facts.mindId() == null) return Optional.empty();
        WarCampaignRecord campaign = facts.campaign();
        UUID mindId = facts.mindId();
        UUID opponentId = mindId.equals(campaign.firstMindId()) ? campaign.secondMindId()
                : mindId.equals(campaign.secondMindId()) ? campaign.firstMindId() : null;
        if (opponentId == null) return Optional.empty();
        List<UUID> supplied = facts.suppliedNodeIds() == null ? List.of() : facts.suppliedNodeIds();

        List<WarTheaterData.Front> fronts = new ArrayList<>();
        Set<UUID> targets = new LinkedHashSet<>();
        for (WarTheaterData.Front front : facts.fronts() == null ? List.<WarTheaterData.Front>of() : facts.fronts()) {
            if (front == null || front.nodeOf(mindId) == null || front.nodeOf(opponentId) == null) continue;
            if (!supplied.contains(front.nodeOf(mindId))) continue;
            fronts.add(front);
            if (targets.size() < MAX_CANDIDATE_TARGETS) targets.add(front.nodeOf(opponentId));
        }
        List<WarTheaterData.Observation> fresh = new ArrayList<>();
        for (WarTheaterData.Observation seen : facts.observations() == null
                ? List.<WarTheaterData.Observation>of() : facts.observations()) {
            if (seen != null && mindId.equals(seen.observerMindId()) && opponentId.equals(seen.subjectMindId())
                    && facts.now() - seen.tick() <= facts.observationFreshnessTicks()) {
                fresh.add(seen);
            }
        }

        EnumSet<WarStrategyAction> legal = EnumSet.of(WarStrategyAction.HOLD, WarStrategyAction.RETREAT);
        boolean offensive = !facts.recoveryDefended();
        if (!supplied.isEmpty()) legal.add(WarStrategyAction.DEFEND);
        if (offensive && !supplied.isEmpty() && !targets.isEmpty()) legal.add(WarStrategyAction.ATTACK);
        if (offensive && coreRaidOfferable) legal.add(WarStrategyAction.RAID_CORE);
        if (offensive && facts.calamityAvailable()) legal.add(WarStrategyAction.COMMIT_CALAMITY);
        if (facts.lastStandLegal()) legal.add(WarStrategyAction.LAST_STAND);
        if (facts.truceLegal()) legal.add(WarStrategyAction.SEEK_TRUCE);
        if (facts.surrenderLegal()) legal.add(WarStrategyAction.ACCEPT_SURRENDER);
        if (facts.forbiddenAction() != null) legal.remove(facts.forbiddenAction());

        Snapshot snapshot = new Snapshot(campaignIdFor(campaign.firstMindId(), campaign.secondMindId()), mindId,
                opponentId, List.copyOf(legal), supplied, fronts, fresh, facts.mindNutrients(),
                militaryTier(facts.tuning(), facts.mindNutrients()), facts.exhaustion(),
                campaign.exhaustion(opponentId), facts.cachedPlanAction(), facts.forbiddenAction(),
                facts.recoveryDefended(), coreRaidOfferable);
        return Optional.of(new Assembled(List.copyOf(targets), snapshot));
    }

    private static int militaryTier(WarTuning tuning, int nutrients) {
        if (tuning == null) return 0;
        int tier = 0;
        for (Integer threshold : tuning.militaryNutrientThresholds()) {
            if (threshold != null && nutrients >= threshold) tier++;
        }
        return tier;
    }
}
