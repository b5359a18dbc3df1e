/*
 * Chooses the new units a pursuit spawns. Each free slot takes the affordable candidate that best
 * answers the player's condition: fast units for a sprinting or distant player, ranged or aquatic
 * ones for a player in water, armoured or higher-tier ones against heavy armour or high health,
 * cheap fast ones to finish a weakened player, and a ranged unit when the pack has none. Units
 * already in the pack or planned lower the score of the same id, so the pack stays mixed. A normal
 * pursuit spends at most half the mind's nutrients, a provocation all of them. The seed only
 * breaks near-ties, so one tick, mind and player always give the same plan.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class ProtoPursuitCompositionPolicy {
    private ProtoPursuitCompositionPolicy() {
    }

    public enum Trigger {
        NORMAL,
        PROVOCATION
    }

    public record PlayerSnapshot(float health, float maxHealth, float absorption, int armor, boolean sprinting,
                                 double horizontalSpeed, boolean inWater, boolean recentlyHurt,
                                 double distanceToProto) {
    }

    public record Candidate(String id, int cost, SporeUnitCatalog.UnitProfile profile) {
    }

    public record ExistingUnit(String id, SporeUnitCatalog.UnitProfile profile) {
    }

    public static ProtoPursuitPlan plan(UUID mindId, PlayerSnapshot player, int nutrients, List<Candidate> candidates,
                                        List<ExistingUnit> existing, int freeSlots, Trigger trigger, long seed) {
        if (mindId == null || player == null || candidates == null || candidates.isEmpty() || freeSlots <= 0) {
            return ProtoPursuitPlan.empty();
        }
        long budget = Math.max(0, nutrients);
        if (trigger != Trigger.PROVOCATION) budget /= 2;
        Map<String, Integer> inPack = new HashMap<>();
        boolean packHasRanged = false;
        if (existing != null) {
            for (ExistingUnit unit : existing) {
                if (unit == null || unit.id() == null) continue;
                inPack.merge(unit.id(), 1, Integer::sum);
                packHasRanged |= unit.profile() != null && unit.profile().ranged();
            }
        }
        Random random = new Random(seed);
        List<ProtoPursuitPlan.PlannedUnit> planned = new ArrayList<>();
        for (int slot = 0; slot < freeSlots; slot++) {
            Candidate best = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (Candidate candidate : candidates) {
                if (!usable(candidate) || candidate.cost() > budget) continue;
                double score = score(candidate, player, packHasRanged, inPack.getOrDefault(candidate.id(), 0))
                        + random.nextDouble() * 0.25;
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            if (best == null) break;
            planned.add(new ProtoPursuitPlan.PlannedUnit(best.id(), best.cost()));
            budget -= best.cost();
            inPack.merge(best.id(), 1, Integer::sum);
            packHasRanged |= best.profile().ranged();
        }
        return new ProtoPursuitPlan(planned);
    }

    private static boolean usable(Candidate candidate) {
        return candidate != null && candidate.id() != null && candidate.cost() > 0 && candidate.profile() != null
                && candidate.profile().role() != SporeUnitCatalog.Role.CALAMITY;
    }

    private static double score(Candidate candidate, PlayerSnapshot player, boolean packHasRanged, int sameInPack) {
        SporeUnitCatalog.UnitProfile profile = candidate.profile();
        double maxHealth = Math.max(1.0, player.maxHealth());
        double vitality = (Math.max(0.0, player.health()) + Math.max(0.0, player.absorption())) / maxHealth;
        boolean fleeing = player.sprinting() || player.horizontalSpeed() > 0.2 || player.distanceToProto() > 24.0;
        double score = profile.tier();
        if (fleeing && profile.fast()) score += 3.0;
        if (player.inWater()) score += profile.aquatic() ? 4.0 : profile.ranged() ? 2.0 : -1.0;
        if (player.armor() >= 15 || vitality > 1.2) score += (profile.armored() ? 2.0 : 0.0) + profile.tier() * 0.5;
        if (vitality < 0.4 || player.recentlyHurt()) score += profile.fast() ? 2.0 : 0.0;
        if (!packHasRanged && profile.ranged()) score += 1.5;
        score -= sameInPack * 1.5;
        // Cheaper units win among otherwise equal ones.
        return score - candidate.cost() / 100.0;
    }
}
