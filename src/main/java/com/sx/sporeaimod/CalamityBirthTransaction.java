/*
 * Charges the rest of a managed womb's biomass when its calamity is born: every unit of the
 * target biomass not yet paid for is debited before the lineage step and the spawn. A child that
 * does not enter the world gives the debit back.
 */
package com.sx.sporeaimod;

import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class CalamityBirthTransaction {
    private CalamityBirthTransaction() {
    }

    public interface Store {
        boolean debit(UUID mindId, int amount);

        void refund(UUID mindId, int amount);

        void recordPaid(int biomass);
    }

    /**
     * Returns whether the child entered the world. An exception from a step refunds before it
     * propagates; the paid biomass is recorded only for a birth that happened.
     */
    public static boolean attempt(UUID mindId, int paid, int targetBiomass, int price, Store store,
                                  Runnable lineageStep, BooleanSupplier spawnStep) {
        if (mindId == null || store == null || lineageStep == null || spawnStep == null) return false;
        int alreadyPaid = Math.max(0, paid);
        long owed = (long) Math.max(0, targetBiomass - alreadyPaid) * Math.max(0, price);
        if (owed > Integer.MAX_VALUE) return false;
        int amount = (int) owed;
        if (amount > 0 && !store.debit(mindId, amount)) return false;
        boolean born = false;
        try {
            lineageStep.run();
            born = spawnStep.getAsBoolean();
        } finally {
            if (!born && amount > 0) store.refund(mindId, amount);
        }
        if (born) store.recordPaid(Math.max(alreadyPaid, targetBiomass));
        return born;
    }
}
