/*
 * The start of a managed calamity womb as one all-or-nothing step against a Store: the mind must
 * be off cooldown, hold no womb and keep at least the larger of the minimum reserve and the
 * startup cost. The womb is claimed, the cost debited, the womb tagged and spawned; any failure
 * gives the cost back and releases the claim, and only a womb that entered the world starts the
 * cooldown.
 */
package com.sx.sporeaimod;

import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class CalamityCultivationTransaction {
    private CalamityCultivationTransaction() {
    }

    /** The mind-side state a womb start reads and changes. */
    public interface Store {
        int nutrients(UUID mindId);

        boolean cooldownReady(UUID mindId);

        boolean hasWomb(UUID mindId);

        boolean claimWomb(UUID mindId, UUID wombId);

        void releaseWomb(UUID mindId, UUID wombId);

        boolean debit(UUID mindId, int amount);

        void refund(UUID mindId, int amount);

        void startCooldown(UUID mindId);
    }

    public static boolean canStart(UUID mindId, int minimumNutrients, int cost, Store store) {
        if (mindId == null || store == null) return false;
        int required = Math.max(Math.max(0, minimumNutrients), Math.max(0, cost));
        return store.cooldownReady(mindId)
                && !store.hasWomb(mindId)
                && store.nutrients(mindId) >= required;
    }

    /**
     * tagStep marks the womb before spawnStep adds it to the world; spawnStep returns whether it
     * entered. An exception from either step still refunds and releases before it propagates.
     */
    public static boolean start(UUID mindId, UUID wombId, int minimumNutrients, int cost, Store store,
                                Runnable tagStep, BooleanSupplier spawnStep) {
        if (wombId == null || tagStep == null || spawnStep == null
                || !canStart(mindId, minimumNutrients, cost, store)) return false;
        if (!store.claimWomb(mindId, wombId)) return false;
        int price = Math.max(0, cost);
        boolean debited = false;
        boolean spawned = false;
        try {
            if (price > 0) {
                if (!store.debit(mindId, price)) return false;
                debited = true;
            }
            tagStep.run();
            spawned = spawnStep.getAsBoolean();
        } finally {
            if (!spawned) {
                if (debited) store.refund(mindId, price);
                store.releaseWomb(mindId, wombId);
            }
        }
        if (!spawned) return false;
        store.startCooldown(mindId);
        return true;
    }
}
