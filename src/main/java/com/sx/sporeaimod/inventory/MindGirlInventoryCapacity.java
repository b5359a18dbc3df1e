/*
 * Pure rules for the size of a mind girl's inventory, counted in pages. A mind always has at
 * least one page and grows one page per upgrade up to the configured maximum.
 */
package com.sx.sporeaimod.inventory;

public final class MindGirlInventoryCapacity {
    private MindGirlInventoryCapacity() {}

    /** Stored page counts below 1 (a missing or damaged value) read as 1. */
    public static int storedPages(int pages) {
        return Math.max(1, pages);
    }

    /** One more page fits while the current count is below the configured maximum. */
    public static boolean canUpgrade(int currentPages, int configuredMaximumPages) {
        return storedPages(currentPages) < configuredMaximumPages;
    }
}
