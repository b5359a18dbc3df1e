/*
 * Why a mind's war strategy is asked again. PLAYER_ORDER skips coalescing and the billing spacing;
 * AUTONOMOUS_EXPIRY is due only when the decision interval has run out.
 */
package com.sx.sporeaimod;

public enum WarStrategyTrigger {
    AUTONOMOUS_EXPIRY(1),
    PLAYER_ORDER(3);

    private final int rank;

    WarStrategyTrigger(int rank) {
        this.rank = rank;
    }

    /** When two requests of one mind meet (pending event, queue), the higher rank is kept. */
    public int rank() {
        return rank;
    }
}
