/*
 * Whether war strategy goes to the provider at all, and whether one more call may be billed now.
 */
package com.sx.sporeaimod;

public final class WarStrategyProviderModeRules {
    private WarStrategyProviderModeRules() {
    }

    /** The war strategy setting is the only switch beside the AI mode the service checks itself. */
    public static boolean providerEnabled(boolean configured) {
        return configured;
    }

    /**
     * A player order and a mind never billed may always be billed; otherwise a full interval must
     * have passed since the last billed ask.
     */
    public static boolean mayBill(Long lastAsk, long now, long intervalTicks, WarStrategyTrigger trigger) {
        if (trigger == WarStrategyTrigger.PLAYER_ORDER || lastAsk == null) return true;
        long interval = Math.max(1L, intervalTicks);
        long due = lastAsk > Long.MAX_VALUE - interval ? Long.MAX_VALUE : lastAsk + interval;
        return now >= due;
    }
}
