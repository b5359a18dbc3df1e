/*
 * Charges a managed womb's mind for each unit of biomass the womb grows. The womb's clock only
 * runs while the mind could pay for the next unit, and a growth step is written only after the
 * new biomass beyond what was already paid has been debited; the paid amount is recorded after the
 * write, and a failed write gives the debit back.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class CalamityGrowthTransaction {
    private CalamityGrowthTransaction() {
    }

    public interface Store {
        int nutrients(UUID mindId);

        boolean debit(UUID mindId, int amount);

        void refund(UUID mindId, int amount);

        /** The biomass paid for so far, kept on the womb. */
        void recordPaid(int biomass);
    }

    /** True while the mind holds at least the price of one more unit of biomass. */
    public static boolean canAdvance(UUID mindId, int price, Store store) {
        return mindId != null && store != null && store.nutrients(mindId) >= Math.max(0, price);
    }

    /** Runs advance only while canAdvance holds; otherwise the clock stays where it is. */
    public static void advanceClock(UUID mindId, int price, Store store, Runnable advance) {
        if (advance != null && canAdvance(mindId, price, store)) advance.run();
    }

    /**
     * Growth to biomass costs price for every unit above paidBiomass. Growth that adds nothing to
     * pay for is written at once. Returns false, writing nothing, when the debit is refused.
     */
    public static boolean attempt(UUID mindId, int paidBiomass, int biomass, int price, Store store,
                                  Runnable writeBiomass) {
        if (mindId == null || store == null || writeBiomass == null) return false;
        int paid = Math.max(0, paidBiomass);
        long owed = (long) Math.max(0, biomass - paid) * Math.max(0, price);
        if (owed > Integer.MAX_VALUE) return false;
        if (owed == 0L) {
            writeBiomass.run();
            return true;
        }
        int amount = (int) owed;
        if (!store.debit(mindId, amount)) return false;
        boolean written = false;
        try {
            writeBiomass.run();
            written = true;
        } finally {
            if (!written) store.refund(mindId, amount);
        }
        store.recordPaid(biomass);
        return true;
    }
}
