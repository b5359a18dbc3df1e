/*
 * Tracks a debit split between mind and private points, adds up delivered usage, and computes a
 * one-time refund of the unused part per source.
 */
package com.sx.sporeaimod;

public final class ActionNutrientReceipt {
    private final int mindDebit;
    private final int privateDebit;
    /**
     * Chooses which source charges are counted against first.
     */
    private final boolean privateFirst;
    private int charged;
    private boolean settled;

    public record Refund(int mind, int privatePoints) {
        public int total() {
            return mind + privatePoints;
        }
    }

    public ActionNutrientReceipt(int mindDebit, int privateDebit) {
        this(mindDebit, privateDebit, false);
    }

    public ActionNutrientReceipt(int mindDebit, int privateDebit, boolean privateFirst) {
        if (mindDebit < 0 || privateDebit < 0
                || (long) mindDebit + privateDebit > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("invalid debit receipt");
        }
        this.mindDebit = mindDebit;
        this.privateDebit = privateDebit;
        this.privateFirst = privateFirst;
    }

    public void delivered(int amount) {
        if (settled) throw new IllegalStateException("already settled");
        // Total deliveries may not exceed the total debit. With 20+10 reserved, charged 25 plus 6
        // throws.
        if (amount < 0 || (long) charged + amount > (long) mindDebit + privateDebit) {
            throw new IllegalArgumentException("delivery exceeds reservation");
        }
        charged += amount;
    }

    public int charged() {
        return charged;
    }

    public Refund settle() {
        // A second call refunds nothing, so settling twice cannot pay back twice.
        if (settled) return new Refund(0, 0);
        settled = true;
        // Example: mind 20, private 10, charged 25. By default privateCharged is 5, giving a
        // refund of mind 0 and private 5; with privateFirst it is 10, giving mind 5 and private 0.
        int privateCharged = privateFirst
                ? Math.min(charged, privateDebit)
                : Math.max(0, charged - mindDebit);
        return new Refund(
                mindDebit - (charged - privateCharged),
                privateDebit - privateCharged
        );
    }
}
