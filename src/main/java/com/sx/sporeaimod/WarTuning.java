/*
 * Holds campaign escalation and war pressure settings and turns raw config values into a
 * consistent record. fromConfig reads HiveConfig and the gameplay preset, and defaults supplies
 * fixed values; both pass through normalized. That method turns negatives and non-finite numbers
 * into zero, makes the promotion and nutrient tier thresholds non-decreasing, and caps each
 * regression threshold below the promotion threshold it pairs with. The compact constructor then
 * makes every list immutable and strips blank unit IDs, so a WarTuning built directly gets those
 * list guarantees but none of the numeric ones.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists are positional: phaseMinimumSeconds and promotionPressure run mobilization, skirmish,
 * battle, escalation, while regressionPressure runs the other way, calamity, escalation, battle,
 * skirmish; militaryNutrientThresholds holds tiers 1 to 5.
 */
public record WarTuning(
        boolean campaignEscalationEnabled,
        List<Integer> phaseMinimumSeconds,
        List<Double> promotionPressure,
        int calamityMinimumTotalSeconds,
        int idleDecayDelaySeconds,
        double pressureDecayPerMinute,
        boolean phaseRegressionEnabled,
        int regressionCooldownSeconds,
        List<Double> regressionPressure,
        double unitAttackPressure,
        double unitKillPressure,
        double mindGirlAttackPressure,
        double coreAttackPressure,
        double coreDestroyedPressure,
        int deploymentIntervalSeconds,
        int deploymentMaxBatch,
        List<Integer> militaryNutrientThresholds,
        boolean warCalamitiesEnabled,
        double breakTrucePenaltyMultiplier,
        boolean advancedCustomUnitTiersEnabled,
        List<String> customTier1Units,
        List<String> customTier2Units,
        List<String> customTier3Units,
        List<String> customTier4Units,
        List<String> customTier5Units) {
    /**
     * A null list becomes empty. List.copyOf gives an unmodifiable copy and throws
     * NullPointerException on any null element.
     */
    public WarTuning {
        phaseMinimumSeconds = List.copyOf(phaseMinimumSeconds == null ? List.of() : phaseMinimumSeconds);
        promotionPressure = List.copyOf(promotionPressure == null ? List.of() : promotionPressure);
        regressionPressure = List.copyOf(regressionPressure == null ? List.of() : regressionPressure);
        militaryNutrientThresholds = List.copyOf(militaryNutrientThresholds == null ? List.of() : militaryNutrientThresholds);
        // Tier unit lists keep only non-blank entries, trimmed, so " a " becomes "a" and empty or
        // null entries are dropped.
        customTier1Units = cleanList(customTier1Units);
        customTier2Units = cleanList(customTier2Units);
        customTier3Units = cleanList(customTier3Units);
        customTier4Units = cleanList(customTier4Units);
        customTier5Units = cleanList(customTier5Units);
    }

    /**
     * Arguments follow normalized's order. Phase minimums are 60/120/180/240 s and promotions
     * 10/35/80/150. Regression runs 120/60/25/5 from calamity down to skirmish. Pressures are 1
     * per unit attack, 5 per kill, 12 per mindGirl attack, 15 per core attack and 40 per core
     * destroyed. Deployment runs every 30 s in batches of 4, and nutrient tiers are
     * 20/50/100/200/400, with no custom tier units.
     */
    public static WarTuning defaults() {
        return normalized(true, 60, 120, 180, 240,
                10d, 35d, 80d, 150d, 600,
                300, 10d, true, 120,
                120d, 60d, 25d, 5d, 1d,
                5d, 12d, 15d, 40d,
                30, 4, 20, 50, 100, 200, 400,
                true, 2d, false,
                List.of(), List.of(), List.of(), List.of(), List.of());
    }

    /**
     * Deployment interval, batch size and whether war calamities are enabled come from the preset,
     * the rest from HiveConfig. Regression values are passed highest phase first to match
     * normalized's parameters.
     */
    public static WarTuning fromConfig() {
        GameplayPresetRules.Settings preset = GameplayPresetConfig.snapshot();
        return normalized(HiveConfig.ENABLE_WAR_CAMPAIGN_ESCALATION.get(),
                HiveConfig.WAR_MOBILIZATION_MIN_SECONDS.get(),
                HiveConfig.WAR_SKIRMISH_MIN_SECONDS.get(),
                HiveConfig.WAR_BATTLE_MIN_SECONDS.get(),
                HiveConfig.WAR_ESCALATION_MIN_SECONDS.get(),
                HiveConfig.WAR_MOBILIZATION_PROMOTION_PRESSURE.get(),
                HiveConfig.WAR_SKIRMISH_PROMOTION_PRESSURE.get(),
                HiveConfig.WAR_BATTLE_PROMOTION_PRESSURE.get(),
                HiveConfig.WAR_ESCALATION_PROMOTION_PRESSURE.get(),
                HiveConfig.WAR_CALAMITY_MIN_TOTAL_SECONDS.get(),
                HiveConfig.WAR_IDLE_DECAY_DELAY_SECONDS.get(),
                HiveConfig.WAR_PRESSURE_DECAY_PER_MINUTE.get(),
                HiveConfig.ENABLE_WAR_PHASE_REGRESSION.get(),
                HiveConfig.WAR_REGRESSION_COOLDOWN_SECONDS.get(),
                HiveConfig.WAR_REGRESSION_CALAMITY_PRESSURE.get(),
                HiveConfig.WAR_REGRESSION_ESCALATION_PRESSURE.get(),
                HiveConfig.WAR_REGRESSION_BATTLE_PRESSURE.get(),
                HiveConfig.WAR_REGRESSION_SKIRMISH_PRESSURE.get(),
                HiveConfig.WAR_PRESSURE_UNIT_ATTACK.get(),
                HiveConfig.WAR_PRESSURE_UNIT_KILL.get(),
                HiveConfig.WAR_PRESSURE_MIND_GIRL_ATTACK.get(),
                HiveConfig.WAR_PRESSURE_CORE_ATTACK.get(),
                HiveConfig.WAR_PRESSURE_CORE_DESTROYED.get(),
                preset.deploymentIntervalSeconds(),
                preset.deploymentBatch(),
                HiveConfig.WAR_NUTRIENT_TIER_1.get(),
                HiveConfig.WAR_NUTRIENT_TIER_2.get(),
                HiveConfig.WAR_NUTRIENT_TIER_3.get(),
                HiveConfig.WAR_NUTRIENT_TIER_4.get(),
                HiveConfig.WAR_NUTRIENT_TIER_5.get(),
                preset.autonomousCalamities(),
                HiveConfig.BREAK_TRUCE_PENALTY_MULTIPLIER.get(),
                HiveConfig.ENABLE_ADVANCED_WAR_UNIT_TIERS.get(),
                strings(HiveConfig.WAR_TIER_1_UNITS.get()),
                strings(HiveConfig.WAR_TIER_2_UNITS.get()),
                strings(HiveConfig.WAR_TIER_3_UNITS.get()),
                strings(HiveConfig.WAR_TIER_4_UNITS.get()),
                strings(HiveConfig.WAR_TIER_5_UNITS.get()));
    }

    /**
     * Promotion thresholds are normalized first because that list bounds the regression
     * thresholds. Other numeric fields only lose negative or non-finite values, with no upper cap.
     * Custom tier lists pass through unchanged and are cleaned by the constructor.
     */
    public static WarTuning normalized(boolean campaignEscalationEnabled,
                                       int mobilizationMinSeconds,
                                       int skirmishMinSeconds,
                                       int battleMinSeconds,
                                       int escalationMinSeconds,
                                       double mobilizationPromotionPressure,
                                       double skirmishPromotionPressure,
                                       double battlePromotionPressure,
                                       double escalationPromotionPressure,
                                       int calamityMinimumTotalSeconds,
                                       int idleDecayDelaySeconds,
                                       double pressureDecayPerMinute,
                                       boolean phaseRegressionEnabled,
                                       int regressionCooldownSeconds,
                                       double regressionCalamityPressure,
                                       double regressionEscalationPressure,
                                       double regressionBattlePressure,
                                       double regressionSkirmishPressure,
                                       double unitAttackPressure,
                                       double unitKillPressure,
                                       double mindGirlAttackPressure,
                                       double coreAttackPressure,
                                       double coreDestroyedPressure,
                                       int deploymentIntervalSeconds,
                                       int deploymentMaxBatch,
                                       int nutrientTier1,
                                       int nutrientTier2,
                                       int nutrientTier3,
                                       int nutrientTier4,
                                       int nutrientTier5,
                                       boolean warCalamitiesEnabled,
                                       double breakTrucePenaltyMultiplier,
                                       boolean advancedCustomUnitTiersEnabled,
                                       List<String> customTier1Units,
                                       List<String> customTier2Units,
                                       List<String> customTier3Units,
                                       List<String> customTier4Units,
                                       List<String> customTier5Units) {
        List<Double> promotions = normalizePromotionThresholds(
                mobilizationPromotionPressure, skirmishPromotionPressure,
                battlePromotionPressure, escalationPromotionPressure);
        return new WarTuning(campaignEscalationEnabled,
                List.of(nonNegative(mobilizationMinSeconds), nonNegative(skirmishMinSeconds),
                        nonNegative(battleMinSeconds), nonNegative(escalationMinSeconds)),
                promotions,
                nonNegative(calamityMinimumTotalSeconds),
                nonNegative(idleDecayDelaySeconds),
                nonNegative(pressureDecayPerMinute),
                phaseRegressionEnabled,
                nonNegative(regressionCooldownSeconds),
                normalizeRegressionThresholds(promotions,
                        regressionCalamityPressure, regressionEscalationPressure,
                        regressionBattlePressure, regressionSkirmishPressure),
                nonNegative(unitAttackPressure),
                nonNegative(unitKillPressure),
                nonNegative(mindGirlAttackPressure),
                nonNegative(coreAttackPressure),
                nonNegative(coreDestroyedPressure),
                nonNegative(deploymentIntervalSeconds),
                nonNegative(deploymentMaxBatch),
                normalizeMilitaryThresholds(nutrientTier1, nutrientTier2, nutrientTier3, nutrientTier4, nutrientTier5),
                warCalamitiesEnabled,
                nonNegative(breakTrucePenaltyMultiplier),
                advancedCustomUnitTiersEnabled,
                customTier1Units,
                customTier2Units,
                customTier3Units,
                customTier4Units,
                customTier5Units);
    }

    /**
     * Each tier is clamped to zero and then raised to at least the previous tier, so (20, 10, 100,
     * -5, 400) becomes (20, 20, 100, 100, 400).
     */
    public static List<Integer> normalizeMilitaryThresholds(
            int tier1, int tier2, int tier3, int tier4, int tier5) {
        int t1 = nonNegative(tier1);
        int t2 = Math.max(t1, nonNegative(tier2));
        int t3 = Math.max(t2, nonNegative(tier3));
        int t4 = Math.max(t3, nonNegative(tier4));
        int t5 = Math.max(t4, nonNegative(tier5));
        return List.of(t1, t2, t3, t4, t5);
    }

    public static List<Double> normalizePromotionThresholds(
            double mobilization,
            double skirmish,
            double battle,
            double escalation) {
        // NaN or infinite inputs count as 0, so (NaN, 35, 20, 150) becomes (0, 35, 35, 150).
        double out = nonNegative(mobilization);
        double sk = Math.max(out, nonNegative(skirmish));
        double bt = Math.max(sk, nonNegative(battle));
        double es = Math.max(bt, nonNegative(escalation));
        return List.of(out, sk, bt, es);
    }

    public static List<Double> normalizeRegressionThresholds(
            List<Double> promotionPressure,
            double calamityRegression,
            double escalationRegression,
            double battleRegression,
            double skirmishRegression) {
        // A null list, or one shorter than four, counts as all zeros, which makes every regression
        // threshold 0.
        List<Double> p = promotionPressure != null && promotionPressure.size() >= 4
                ? promotionPressure
                : List.of(0d, 0d, 0d, 0d);
        // Regression pairs with promotion in reverse. Calamity is bounded by the escalation
        // promotion p(3), escalation by battle p(2), battle by skirmish p(1) and skirmish by
        // mobilization p(0). With defaults [10, 35, 80, 150] and requests 120/60/25/5 nothing is
        // capped. A calamity request of 200 would become the largest double below 150.
        return List.of(
                below(p.get(3), calamityRegression),
                below(p.get(2), escalationRegression),
                below(p.get(1), battleRegression),
                below(p.get(0), skirmishRegression));
    }

    /**
     * Limits the request to strictly less than the boundary using Math.nextDown, so a request
     * equal to the boundary ends just under it. A boundary of zero or less forces 0, since no
     * non-negative value lies below it.
     */
    private static double below(double boundary, double requested) {
        double b = nonNegative(boundary);
        double r = nonNegative(requested);
        if (b <= 0d) return 0d;
        return Math.min(r, Math.nextDown(b));
    }

    private static int nonNegative(int value) {
        return Math.max(0, value);
    }

    /**
     * Infinities and NaN both map to 0 rather than being clamped, so positive infinity never
     * becomes a huge threshold.
     */
    private static double nonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0d, value) : 0d;
    }

    /**
     * Copies the config list into an ArrayList before cleaning; null or empty input yields an
     * empty list.
     */
    private static List<String> strings(List<? extends String> source) {
        return source == null || source.isEmpty() ? List.of() : cleanList(new ArrayList<>(source));
    }

    /**
     * Stream.toList returns an unmodifiable list. Cleaning again in the constructor changes
     * nothing, because trimmed non-blank values stay as they are.
     */
    private static List<String> cleanList(List<String> source) {
        return source == null || source.isEmpty() ? List.of() : source.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(String::trim)
                .toList();
    }
}
