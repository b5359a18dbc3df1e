/*
 * Pure rules for crediting a mind with nutrients when its units kill another mind's units. Each
 * victim pays once, and the nutrients a mind absorbs are capped per time window. The window and
 * its running total live in the killer mind's lifecycle compound, the paid mark in the victim's
 * persistent data.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class MindConflictAbsorptionRules {
    private static final String VICTIM_PAID = "spore_ai_conflict_absorbed";
    private static final String WINDOW_START = "ConflictAbsorbWindowStart";
    private static final String WINDOW_GRANTED = "ConflictAbsorbGranted";

    private MindConflictAbsorptionRules() {}

    /**
     * A kill counts only between units of two different minds that are in conflict, while the
     * killer's mind is known, not archived, not permanently dead, and the death was not canceled.
     */
    public static boolean eligible(UUID sourceMind, UUID victimMind, MindRelationState relation,
            boolean sourceUnit, boolean victimUnit, boolean sourceKnown, boolean sourceArchived,
            boolean sourcePermanentlyDead, boolean canceled) {
        return sourceMind != null && victimMind != null && !sourceMind.equals(victimMind)
                && relation == MindRelationState.CONFLICT && sourceUnit && victimUnit
                && sourceKnown && !sourceArchived && !sourcePermanentlyDead && !canceled;
    }

    /**
     * Returns the nutrients granted for this kill: the reward cut to what the cap leaves in the
     * current window and to what the balance can take before it overflows an int. A window opens
     * at the first grant after the previous one ran out (windowSeconds * 20 ticks) or when the
     * clock went backwards. Example: reward 5, cap 12 gives 5, 5, 2, then 0 until the window ends.
     * Only a positive grant with commit set writes: the victim is marked paid and the window
     * total raised; an already paid victim gets 0.
     */
    public static int claim(CompoundTag victim, CompoundTag lifecycle, boolean commit, long now,
            int reward, int cap, int windowSeconds, int balance) {
        if (victim == null || lifecycle == null || reward <= 0 || cap <= 0) return 0;
        if (victim.getBoolean(VICTIM_PAID)) return 0;
        long windowTicks = Math.max(1, windowSeconds) * 20L;
        boolean open = lifecycle.contains(WINDOW_START);
        long start = lifecycle.getLong(WINDOW_START);
        if (!open || now < start || now - start >= windowTicks) {
            start = now;
            open = false;
        }
        int used = open ? Math.max(0, lifecycle.getInt(WINDOW_GRANTED)) : 0;
        long headroom = (long) Integer.MAX_VALUE - balance;
        int granted = (int) Math.max(0L, Math.min(Math.min(reward, (long) cap - used), headroom));
        if (granted <= 0 || !commit) return granted;
        victim.putBoolean(VICTIM_PAID, true);
        lifecycle.putLong(WINDOW_START, start);
        lifecycle.putInt(WINDOW_GRANTED, used + granted);
        return granted;
    }
}
