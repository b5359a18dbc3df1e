/*
 * Produces the strategic war theater tuning, either from HiveConfig and the active gameplay preset
 * or from fixed defaults. Every path goes through the Tuning compact constructor, which clamps
 * each numeric field into a fixed inclusive range and replaces a null damage mode or NaN victory
 * share. Callers therefore get in-range values no matter what the config holds.
 */
package com.sx.sporeaimod;

public final class WarTheaterConfig {
    /**
     * Used by defaults and as the fallback when the victory share is NaN.
     */
    private static final double DEFAULT_TERRITORIAL_VICTORY_SHARE = 0.70;

    private WarTheaterConfig() {}

    /**
     * Fronts, units per front and block damage come from the preset, the rest from HiveConfig. The
     * damage mode is mapped by constant name, so valueOf throws IllegalArgumentException if the
     * preset's name has no WarBlockDamageMode match.
     */
    public static Tuning snapshot() {
        GameplayPresetRules.Settings preset = GameplayPresetConfig.snapshot();
        return new Tuning(
                HiveConfig.ENABLE_STRATEGIC_WAR_THEATER.get(),
                HiveConfig.ENABLE_BACKGROUND_WAR_SIMULATION.get(),
                HiveConfig.BACKGROUND_WAR_INTERVAL_SECONDS.get(),
                HiveConfig.BACKGROUND_WAR_MAX_CAMPAIGNS_PER_TICK.get(),
                WarBlockDamageMode.valueOf(preset.blockDamage().name()),
                HiveConfig.WAR_SUPPLY_LINK_DISTANCE.get(),
                HiveConfig.WAR_NODE_CAPTURE_SECONDS.get(),
                preset.activeFronts(),
                preset.unitsPerFront(),
                HiveConfig.WAR_AI_EVENT_COALESCE_SECONDS.get(),
                HiveConfig.WAR_STRATEGY_DECISION_INTERVAL_SECONDS.get(),
                HiveConfig.WAR_AI_QUIET_BACKOFF_MAX_SECONDS.get(),
                HiveConfig.WAR_STALEMATE_MINUTES.get(),
                HiveConfig.WAR_TERRITORIAL_VICTORY_SHARE.get(),
                HiveConfig.WAR_TERRITORIAL_VICTORY_HOLD_MINUTES.get());
    }

    /**
     * Values in record order: 60 s interval, 2 campaigns per tick, 256 link distance, 60 s
     * capture, 3 fronts, 24 units per side, 5 s coalesce, 300 s decision interval, 1,800 s
     * backoff, 20 stalemate minutes, 0.70 share, 5 hold minutes. All already lie inside the clamp
     * ranges.
     */
    static Tuning defaults() {
        return new Tuning(true, true, 60, 2, WarBlockDamageMode.ENEMY_WAR_ASSETS_ONLY, 256,
                60, 3, 24, 5, 300, 1_800, 20, DEFAULT_TERRITORIAL_VICTORY_SHARE, 5);
    }

    public record Tuning(
            boolean enabled,
            boolean backgroundSimulationEnabled,
            int backgroundIntervalSeconds,
            int backgroundMaxCampaignsPerTick,
            WarBlockDamageMode blockDamageMode,
            int supplyLinkDistance,
            int nodeCaptureSeconds,
            int maxActiveFrontsPerCampaign,
            int maxLoadedUnitsPerSidePerFront,
            int warAiEventCoalesceSeconds,
            int strategyDecisionIntervalSeconds,
            int warAiQuietBackoffMaxSeconds,
            int stalemateMinutes,
            double territorialVictoryShare,
            int territorialVictoryHoldMinutes) {
        /**
         * Bounds are inclusive, so an interval of 0 becomes 5 and 10,000 becomes 3,600.
         */
        public Tuning {
            backgroundIntervalSeconds = clamp(backgroundIntervalSeconds, 5, 3_600);
            backgroundMaxCampaignsPerTick = clamp(backgroundMaxCampaignsPerTick, 1, 64);
            blockDamageMode = blockDamageMode == null ? WarBlockDamageMode.ENEMY_WAR_ASSETS_ONLY : blockDamageMode;
            supplyLinkDistance = clamp(supplyLinkDistance, 16, 2_048);
            nodeCaptureSeconds = clamp(nodeCaptureSeconds, 5, 3_600);
            maxActiveFrontsPerCampaign = clamp(maxActiveFrontsPerCampaign, 1, 16);
            maxLoadedUnitsPerSidePerFront = clamp(maxLoadedUnitsPerSidePerFront, 1, 128);
            warAiEventCoalesceSeconds = clamp(warAiEventCoalesceSeconds, 0, 60);
            strategyDecisionIntervalSeconds = clamp(strategyDecisionIntervalSeconds, 10, 3_600);
            warAiQuietBackoffMaxSeconds = clamp(warAiQuietBackoffMaxSeconds, 10, 7_200);
            stalemateMinutes = clamp(stalemateMinutes, 1, 1_440);
            // NaN needs its own check because Math.min and Math.max return NaN for a NaN input, so
            // clamp would pass it through; infinities do clamp, to 0.50 or 1.0.
            territorialVictoryShare = Double.isNaN(territorialVictoryShare)
                    ? DEFAULT_TERRITORIAL_VICTORY_SHARE : clamp(territorialVictoryShare, 0.50, 1.0);
            territorialVictoryHoldMinutes = clamp(territorialVictoryHoldMinutes, 1, 1_440);
        }

        /**
         * Shorter form without the coalesce and quiet-backoff settings; it fills them with 5 and
         * 1,800 seconds, the same values defaults uses.
         */
        public Tuning(boolean enabled,
                      boolean backgroundSimulationEnabled,
                      int backgroundIntervalSeconds,
                      int backgroundMaxCampaignsPerTick,
                      WarBlockDamageMode blockDamageMode,
                      int supplyLinkDistance,
                      int nodeCaptureSeconds,
                      int maxActiveFrontsPerCampaign,
                      int maxLoadedUnitsPerSidePerFront,
                      int strategyDecisionIntervalSeconds,
                      int stalemateMinutes,
                      double territorialVictoryShare,
                      int territorialVictoryHoldMinutes) {
            this(enabled, backgroundSimulationEnabled, backgroundIntervalSeconds,
                    backgroundMaxCampaignsPerTick, blockDamageMode, supplyLinkDistance,
                    nodeCaptureSeconds, maxActiveFrontsPerCampaign, maxLoadedUnitsPerSidePerFront,
                    5, strategyDecisionIntervalSeconds, 1_800, stalemateMinutes,
                    territorialVictoryShare, territorialVictoryHoldMinutes);
        }

        private static int clamp(int value, int minimum, int maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }

        private static double clamp(double value, double minimum, double maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }
    }
}
