/*
 * Pure rules for the one managed calamity womb a mind may hold, kept as a lease in the mind's
 * lifecycle compound. A womb that loads again renews its own lease; another womb cannot take it
 * until the holder is released.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class CalamityWombLease {
    private static final String WOMB = "ManagedCalamityWomb";

    private CalamityWombLease() {}

    /** The womb holding the lease, or null for a null compound or no lease. */
    public static UUID read(CompoundTag lifecycle) {
        return lifecycle != null && lifecycle.hasUUID(WOMB) ? lifecycle.getUUID(WOMB) : null;
    }

    /** Takes a free lease, or confirms the womb that already holds it; refuses any other womb. */
    public static boolean claim(CompoundTag lifecycle, UUID womb) {
        if (lifecycle == null || womb == null) return false;
        UUID holder = read(lifecycle);
        if (holder == null) {
            lifecycle.putUUID(WOMB, womb);
            return true;
        }
        return holder.equals(womb);
    }

    /**
     * Returns whether a lease was removed. With onlyHolder the lease goes only when the given
     * womb holds it; without, any lease is dropped.
     */
    public static boolean release(CompoundTag lifecycle, UUID womb, boolean onlyHolder) {
        UUID holder = read(lifecycle);
        if (holder == null || (onlyHolder && !holder.equals(womb))) return false;
        lifecycle.remove(WOMB);
        return true;
    }
}
